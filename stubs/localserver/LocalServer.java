/*
 * Every request on either listener first goes to the Aws instance of ServerData, so Cognito
 * Identity, S3 and the API share these loopback ports, where Cognito and S3 are served from their
 * own AWS hosts. Only the requests that Aws declines by returning null reach route.
 */
package localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the company's server: the API hosts that com.zalrotia.sdk.APIServerConfiguration
 * names and the sign-in service's environment look-up of restmodule.net.rest.RestAuthService.
 * Serves, on loopback, the endpoints of IRestApi that the app's jobs call, checks the API token
 * and session headers that HTTPHeaderRequest sends, and answers errors in the shape that
 * Rest.toRestError reads. No mail or SMS leaves the machine: each link it sends (self-service
 * links, and the links to a claim mailed to its assignee or to those it is shared with) is
 * printed and appended to an outbox file, as is each mail its MailServer receives. The app is
 * pointed at it by -Dzalrotia.server=URL.
 * A second, TLS listener (certificate localhost.p12 of this folder; port -Dlocalserver.httpsPort,
 * else the next one) serves the claims' document files at the download addresses the claims give,
 * which the app fetches with "https://" in front.
 *
 * Run: mvn -q compile exec:java@server [-Dlocalserver.port=PORT], or java localserver.LocalServer
 * [PORT [DATA_FILE [OUTBOX_FILE]]].
 */
public class LocalServer {
    public static final int DEFAULT_PORT = 8080;
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final HttpsServer https;
    private final ServerData data;
    private final Path outbox;
    private final MailServer mailServer;

    /** A failed request: the status and the error body the client parses. */
    public static class Failure extends RuntimeException {
        final int status;

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }

        JsonObject body() {
            JsonObject body = new JsonObject();
            body.addProperty("error", getMessage());
            if (status == 400) {
                JsonObject details = new JsonObject();
                details.addProperty("title", getMessage());
                details.addProperty("message", getMessage());
                body.add("error_details", details);
            } else if (status == 422) {
                body.add("errors", gson.toJsonTree(new String[]{getMessage()}));
            }
            return body;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/localserver/claims.json");
        Path outbox = Paths.get(args.length > 2 ? args[2] : "target/localserver-outbox.txt");
        LocalServer server = start(port, dataFile, outbox);
        System.out.println("LocalServer: listening on http://localhost:" + server.port()
                + " and https://localhost:" + server.https.getAddress().getPort()
                + " (data " + dataFile + ", outbox " + outbox + ")");
        System.out.println("LocalServer: SMTP with implicit TLS on localhost:" + server.smtpPort());
    }

    /** Port 0 takes a free port. */
    public static LocalServer start(int port, Path dataFile, Path outbox) throws IOException {
        return new LocalServer(port, new ServerData(Files.readString(dataFile)), outbox);
    }

    private LocalServer(int port, ServerData data, Path outbox) throws IOException {
        this.data = data;
        this.outbox = outbox;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        https = documentServer(Integer.getInteger("localserver.httpsPort", port == 0 ? 0 : port + 1));
        // -Dlocalserver.smtp.port: the mail server's port (a free one when not given)
        mailServer = new MailServer(Integer.getInteger("localserver.smtp.port", 0), this::mail);
        for (Map.Entry<String, String> link : data.assignmentLinks("http://localhost:" + port()).entrySet()) {
            mail(link.getKey(), link.getValue());
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int smtpPort() {
        return mailServer.port();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        mailServer.stop();
    }

    /** The TLS listener of the document files, with the certificate of stubs/localserver/localhost.p12. */
    private HttpsServer documentServer(int port) throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get("stubs/localserver/localhost.p12"))) {
            char[] password = "localserver".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", this::handle);
            server.start();
            data.documentsAt("localhost:" + server.getAddress().getPort());
            return server;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        String type = "application/json; charset=utf-8";
        Aws.Reply aws = data.aws.serve(exchange);
        if (aws != null) {
            System.out.println("LocalServer: AWS " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + aws.status);
            aws.headers.forEach(exchange.getResponseHeaders()::set);
            exchange.getResponseHeaders().set("Content-Type", aws.type);
            exchange.sendResponseHeaders(aws.status, aws.body.length == 0 ? -1 : aws.body.length);
            exchange.getResponseBody().write(aws.body);
            exchange.close();
            return;
        }
        try {
            Object result = route(new Call(exchange));
            if (result instanceof byte[]) {
                reply = (byte[]) result;
                String guessed = URLConnection.guessContentTypeFromName(exchange.getRequestURI().getPath());
                type = guessed != null ? guessed : "application/octet-stream";
            } else {
                reply = gson.toJson((JsonElement) result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure failure) {
            status = failure.status;
            reply = gson.toJson(failure.body()).getBytes(StandardCharsets.UTF_8);
        } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
            Failure failure = new Failure(400, "Malformed request: " + e.getMessage());
            status = failure.status;
            reply = gson.toJson(failure.body()).getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("LocalServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private Object route(Call c) throws IOException {
        Matcher m;
        if ((m = c.match("GET", "/content/photos/([\\w-]+)\\.jpg")) != null) {
            return data.thumbnail(m.group(1));
        }
        if ((m = c.match("GET", "/content/videos/(\\w+)/([\\w.]+)")) != null) {
            return data.videoFile(m.group(1), m.group(2));
        }
        if ((m = c.match("GET", "/content/attachments/(\\w+)(\\.\\w+)?")) != null) {
            return data.document(m.group(1));
        }
        boolean apiToken = data.isApiToken(c.header("Zalrotia-Api-Token"));
        if ((m = c.match("GET", "/l/(\\w+)")) != null) {
            // The link as sent: opened without the API token (RestDeepLink.getActionByOpenURI's
            // first hop) it names its API address; with the token it is resolved at once.
            if (!apiToken) {
                JsonObject uri = new JsonObject();
                uri.addProperty("url", c.base() + "/api/self_service/deep_links/" + m.group(1));
                return uri;
            }
            return data.isTicketLink(m.group(1)) ? data.resolveTicketLink(m.group(1), c.base()) : data.resolveLink(m.group(1), c.base());
        }
        if (!apiToken) {
            throw new Failure(401, "Invalid API token");
        }
        if (c.match("GET", "/(production|staging)/env/customers") != null) {
            return data.environment(c.query.get("email_or_phone"), c.base());
        }
        if ((m = c.match("GET", "/api/self_service/deep_links/(\\w+)")) != null) {
            return data.isTicketLink(m.group(1)) ? data.resolveTicketLink(m.group(1), c.base()) : data.resolveLink(m.group(1), c.base());
        }
        if (c.match("POST", "/api/self_service/send_deeplink") != null) {
            return sendDeepLink(c);
        }
        if (c.match("POST", "/api/uploads/sync_error") != null) {
            return data.syncError(c.json());
        }
        if (c.match("PUT", "/api/uploads") != null) {
            return data.uploadProgress(c.form());
        }
        if (c.match("POST", "/api/uploads/complete") != null) {
            return data.uploadComplete(c.form(), c.base());
        }

        ServerData.Session s = data.session(
                c.first("Self-Service-Auth-Key", "self_service_auth_key"),
                c.first("Self-Service-Auth-Token", "self_service_auth_token"),
                c.header("Zalrotia-Auth-Key"), c.header("Zalrotia-Auth-Token"));
        if (c.match("GET", "/api/settings") != null) {
            return data.settings(s, c.query.get("scope[object_type]"), c.query.get("scope[object_id]"));
        }
        if (c.match("GET", "/api/self_service/tickets") != null) {
            return data.tickets(s);
        }
        if ((m = c.match("GET", "/api/tickets/(\\d+)/details")) != null) {
            return data.details(s, Integer.parseInt(m.group(1)), c.query.get("checkin[token]"));
        }
        if ((m = c.match("GET", "/api/tickets/(\\d+)/notes")) != null) {
            return data.notes(s, Integer.parseInt(m.group(1)),
                    Integer.parseInt(c.query.getOrDefault("page", "1")), Integer.parseInt(c.query.getOrDefault("count", "25")));
        }
        if ((m = c.match("POST", "/api/tickets/(\\d+)/notes")) != null) {
            return data.createNote(s, Integer.parseInt(m.group(1)), c.form().get("note[content]"), null);
        }
        if ((m = c.match("POST", "/api/tickets/(\\d+)/notes/bulk")) != null) {
            return data.createNotes(s, Integer.parseInt(m.group(1)), c.json().getAsJsonArray("notes"));
        }
        if ((m = c.match("POST", "/api/tickets/(\\d+)/deep_link")) != null) {
            return data.customerPortal(s, Integer.parseInt(m.group(1)), c.json(), c.base());
        }
        if (c.match("POST", "/api/demonstrations") != null) {
            return data.once(c.header("X-Request-Id"), () -> data.createDemonstration(s, c.form()));
        }
        if ((m = c.match("POST", "/api/demonstrations/(\\d+)/videos")) != null) {
            int demonstrationId = Integer.parseInt(m.group(1));
            return data.once(c.header("X-Request-Id"), () -> data.createVideo(s, demonstrationId, c.form()));
        }
        if (c.match("POST", "/api/photos/?") != null) {
            Map<String, String> parts = c.multipart();
            return data.once(c.header("X-Request-Id"), () -> data.createPhoto(s, parts, c.thumbnail, c.base()));
        }
        if ((m = c.match("POST", "/api/tickets/(\\d+)/attachments")) != null) {
            int ticketId = Integer.parseInt(m.group(1));
            return data.once(c.header("X-Request-Id"), () -> data.createAttachment(s, ticketId, c.form()));
        }
        if (c.match("GET", "/api/webrtc/precall-test") != null) {
            return data.tokbox();
        }
        if (c.match("POST", "/api/webrtc/sessions") != null) {
            return data.createWebRTCSession(s, c.json());
        }
        if (c.match("DELETE", "/api/webrtc/sessions") != null) {
            return data.stopVideo(s, Integer.parseInt(c.query.get("video_id")), c.query.get("stop_reason"));
        }
        if (c.match("PUT", "/api/webrtc/remote_activation") != null) {
            return data.remoteActivation(s, c.json());
        }
        if ((m = c.match("GET", "/api/users/(\\d+)")) != null) {
            return data.userProfile(s, Integer.parseInt(m.group(1)));
        }
        if ((m = c.match("PUT", "/api/users/(\\d+)")) != null) {
            return data.updateProfile(s, Integer.parseInt(m.group(1)), c.form());
        }
        if (c.match("GET", "/api/tickets") != null) {
            return data.userTickets(s, c.query, Call.all(c.exchange.getRequestURI().getRawQuery(), "q[origin][]"));
        }
        if (c.match("GET", "/api/tickets/search") != null) {
            return data.searchTickets(s, c.query.get("search"));
        }
        if ((m = c.match("GET", "/api/tickets/(\\d+)")) != null) {
            return data.userTicket(s, Integer.parseInt(m.group(1)));
        }
        if ((m = c.match("POST", "/api/tickets/(\\d+)/assignment/accept")) != null) {
            return data.acceptAssignment(s, Integer.parseInt(m.group(1)));
        }
        if ((m = c.match("PUT", "/api/tickets/(\\d+)/arrival")) != null) {
            return data.confirmArrival(s, Integer.parseInt(m.group(1)), c.json());
        }
        if ((m = c.match("PUT", "/api/tickets/(\\d+)/complete_inspection")) != null) {
            return data.completeInspection(s, Integer.parseInt(m.group(1)), c.form().get("date"));
        }
        if ((m = c.match("PUT", "/api/tickets/(\\d+)/complete_job")) != null) {
            return data.completeJob(s, Integer.parseInt(m.group(1)), c.form().get("job_completed_at"));
        }
        if (c.match("POST", "/api/tickets") != null) {
            // the form of the new-claim screen, or the JSON body of an offline claim's sync
            JsonObject fields = String.valueOf(c.header("Content-Type")).contains("json")
                    ? c.json().getAsJsonObject("ticket") : ServerData.ticketFields(c.form());
            return data.once(c.header("X-Request-Id"), () -> data.createTicket(s, fields));
        }
        if ((m = c.match("PUT", "/api/tickets/(\\d+)")) != null) {
            return data.updateTicket(s, Integer.parseInt(m.group(1)), c.json().getAsJsonObject("ticket"));
        }
        if ((m = c.match("GET", "/api/tickets/(\\d+)/shares")) != null) {
            return data.ticketShares(s, Integer.parseInt(m.group(1)));
        }
        if ((m = c.match("POST", "/api/tickets/(\\d+)/shares")) != null) {
            int ticketId = Integer.parseInt(m.group(1));
            String body = new String(c.body, StandardCharsets.UTF_8);
            Map<String, String> links = data.shareTicket(s, ticketId, Call.all(body, "emails[]"), c.form().get("message"), c.base());
            for (Map.Entry<String, String> link : links.entrySet()) {
                mail(link.getKey(), link.getValue());
            }
            return data.ticketShares(s, ticketId);
        }
        if ((m = c.match("DELETE", "/api/shares/(\\d+)")) != null) {
            return data.deleteShare(s, Integer.parseInt(m.group(1)));
        }
        throw new Failure(404, "No route for " + c.method + " " + c.path);
    }

    /** Sends a mail: printed and appended to the outbox. */
    private void mail(String to, String text) throws IOException {
        String line = ServerData.now() + " to " + to + ": " + text;
        System.out.println("LocalServer: sent " + line);
        if (outbox.getParent() != null) {
            Files.createDirectories(outbox.getParent());
        }
        Files.writeString(outbox, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private JsonObject sendDeepLink(Call c) throws IOException {
        String to = c.form().get("customer[email_or_phone]");
        if (to == null || to.trim().isEmpty()) {
            throw new Failure(422, "customer[email_or_phone] is missing");
        }
        ServerData.Session session = data.sendDeepLink(to);
        if (session != null) {
            mail(to, c.base() + "/l/" + session.linkCode);
        }
        JsonObject count = new JsonObject();
        count.addProperty("tickets_count", session == null ? 0 : session.claimIds.size());
        count.addProperty("self_service_enabled", true);
        return count;
    }

    /** One request: its method, path, query, headers and body, read as the client sent them. */
    private static class Call {
        final HttpExchange exchange;
        final String method;
        final String path;
        final Map<String, String> query;
        final byte[] body;
        byte[] thumbnail;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = params(exchange.getRequestURI().getRawQuery());
            body = exchange.getRequestBody().readAllBytes();
        }

        Matcher match(String method, String regex) {
            Matcher m = Pattern.compile(regex).matcher(path);
            return this.method.equals(method) && m.matches() ? m : null;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The header, else the query parameter of the same meaning. */
        String first(String header, String queryName) {
            String value = header(header);
            return value != null ? value : query.get(queryName);
        }

        /** The server as the client addressed it, so the links it hands out reach it again. */
        String base() {
            String host = header("Host");
            return "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
        }

        Map<String, String> form() {
            return params(new String(body, StandardCharsets.UTF_8));
        }

        JsonObject json() {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }

        /** The text parts of a multipart/form-data body; the part photo[thumbnail] is kept as bytes. */
        Map<String, String> multipart() {
            Map<String, String> parts = new HashMap<>();
            String contentType = String.valueOf(header("Content-Type"));
            byte[] boundary = ("--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, boundary, 0);
            while (at >= 0) {
                int start = at + boundary.length;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = headersEnd < 0 ? -1 : indexOf(body, boundary, headersEnd);
                if (next < 0) {
                    break;
                }
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1));
                byte[] value = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                if (name.find()) {
                    if (name.group(1).equals("photo[thumbnail]")) {
                        thumbnail = value;
                    } else {
                        parts.put(name.group(1), new String(value, StandardCharsets.UTF_8));
                    }
                }
                at = next;
            }
            return parts;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        /** Every value of a repeated parameter (emails[]=a&emails[]=b), in order. */
        static List<String> all(String raw, String name) {
            List<String> values = new ArrayList<>();
            for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                    values.add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            return values;
        }

        private static Map<String, String> params(String raw) {
            Map<String, String> out = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) {
                return out;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                out.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            return out;
        }
    }
}
