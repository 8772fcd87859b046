/*
 * Keeps, in memory, the users, claims and settings parsed from a JSON data file, and every record
 * the app creates afterwards. Most calls first resolve a Session through session() from the keys
 * the app sends, then go through claim(), which allows a user session only the claims permits()
 * accepts and a customer session only its own claim ids. Problems are thrown as Failure with an
 * HTTP status. New records take their ids from one shared counter that starts at 1000. A file
 * upload is registered by newUpload() or updateProfile() under a uuid, and uploadComplete()
 * accepts it only when the uploading bucket holds an object under the record's key whose MD5
 * matches the checksum the app gave. documentsAt() must run before any download address is built,
 * because documentUrl() prefixes documentsAddress, which is null until then.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Supplier;

import localserver.LocalServer.Failure;

/**
 * What the stand-in for the company's server (see LocalServer) knows: the users and claims of its data file
 * with their customers, contacts and notes, and everything the app sends it afterwards (sessions
 * made by self-service links and by the links mailed to users, notes, demonstrations, photo, video and
 * attachment records, upload states, WebRTC sessions, new and edited claims, assignment steps,
 * shares). Kept in memory for the life of the server. Dates go out in the form
 * the client's Gson reads.
 */
class ServerData {
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final String[] CLIENT_DATE_FORMATS = {DATE_FORMAT, "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"};
    private static final long LINK_LIFETIME = 7L * 24 * 60 * 60 * 1000;

    /** A self-service session: made when a link is sent, handed over when the link is opened. */
    static class Session {
        String linkCode;
        int id;
        String authKey;
        String authToken;
        String selfServiceKey;
        String selfServiceToken;
        long expiresAt;
        JsonObject customer;
        List<Integer> claimIds;
        String checkinToken;
        /** An enterprise user's session (from a link mailed to the user): the user; else null. */
        JsonObject user;
    }

    /** A photo, video, attachment or avatar record, waiting for its file to be uploaded. */
    private static class Upload {
        String type;
        String checksum;
        String key;
        JsonObject record;
    }

    private final SecureRandom random = new SecureRandom();
    private final Set<String> apiTokens = new HashSet<>();
    private final JsonObject settings;
    final Aws aws;
    private final Map<Integer, JsonObject> claims = new LinkedHashMap<>();
    private final Map<String, Session> links = new HashMap<>();
    private final Map<Integer, JsonObject> demonstrations = new HashMap<>();
    private final Map<Integer, JsonObject> remoteCounters = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<Integer, JsonObject> liveVideos = new HashMap<>();
    private final Map<String, byte[]> thumbnails = new HashMap<>();
    /** The HLS form and first frame of each uploaded video, by uuid. */
    private final Map<String, Hls> videos = new HashMap<>();
    private final Map<String, JsonObject> requests = new HashMap<>();
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final List<Session> userSessions = new ArrayList<>();
    private final Map<Integer, JsonObject> shares = new LinkedHashMap<>();
    private final Map<String, TicketLink> ticketLinks = new HashMap<>();
    /** Settings a claim has of its own, over the tenant's, by claim id. */
    private final Map<Integer, JsonObject> claimSettings = new HashMap<>();
    /** The files of the data file's documents (their file_text), by uuid; uploaded ones are in the uploading bucket. */
    private final Map<String, byte[]> documentFiles = new HashMap<>();
    /** Host and port of the TLS listener that serves the documents' files. */
    private String documentsAddress;
    private int nextId = 1000;

    ServerData(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        root.getAsJsonArray("api_tokens").forEach(token -> apiTokens.add(token.getAsString()));
        settings = root.getAsJsonObject("settings");
        aws = new Aws(settings);
        for (JsonElement user : root.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("id").getAsInt(), user.getAsJsonObject());
        }
        for (JsonElement element : root.getAsJsonArray("claims")) {
            JsonObject claim = element.getAsJsonObject();
            for (String list : new String[]{"photos", "videos", "attachments", "audios", "notes", "contacts"}) {
                if (!claim.has(list)) {
                    claim.add(list, new JsonArray());
                }
            }
            for (JsonElement document : claim.getAsJsonArray("attachments")) {
                JsonObject file = document.getAsJsonObject();
                documentFiles.put(file.get("uuid_hash").getAsString(), file.remove("file_text").getAsString().getBytes(StandardCharsets.UTF_8));
            }
            if (claim.has("settings")) {
                claimSettings.put(claim.get("id").getAsInt(), claim.remove("settings").getAsJsonObject());
            }
            claims.put(claim.get("id").getAsInt(), claim);
        }
    }

    /** The documents' files are served at this host and port: each document of the data file gets its download address. */
    void documentsAt(String address) {
        documentsAddress = address;
        for (JsonObject claim : claims.values()) {
            for (JsonElement document : claim.getAsJsonArray("attachments")) {
                JsonObject file = document.getAsJsonObject();
                file.getAsJsonObject("content").add("download", urlReady(documentUrl(file.get("uuid_hash").getAsString(),
                        "." + file.get("file_extension").getAsString()), true));
            }
        }
    }

    /** The download address goes without its scheme: the app puts "https://" in front of it. */
    private String documentUrl(String uuid, String extension) {
        return documentsAddress + "/content/attachments/" + uuid + extension;
    }

    /** A document's file: uploaded to the uploading bucket, or of the data file. */
    byte[] document(String uuid) {
        Upload upload = uploads.get(uuid);
        byte[] file = upload == null ? documentFiles.get(uuid) : aws.object(settings.get("uploading_bucket").getAsString(), upload.key);
        if (file == null) {
            throw new Failure(404, "No document " + uuid);
        }
        return file;
    }

    boolean isApiToken(String token) {
        return token != null && apiTokens.contains(token);
    }

    static String now() {
        return format(new Date());
    }

    private static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** A date as the client sent it, in the form the client reads back; now when absent. */
    private static String date(String value) {
        if (value == null || value.isEmpty()) {
            return now();
        }
        for (String pattern : CLIENT_DATE_FORMATS) {
            try {
                return format(new SimpleDateFormat(pattern, Locale.US).parse(value));
            } catch (ParseException e) {
                // try the next form
            }
        }
        throw new Failure(422, "Unreadable date: " + value);
    }

    private String newKey() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) {
            key.append(String.format("%02x", b));
        }
        return key.toString();
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String required(Map<String, String> form, String name) {
        String value = form.get(name);
        if (value == null || value.isEmpty()) {
            throw new Failure(422, name + " can't be blank");
        }
        return value;
    }

    /** The reply already given to this X-Request-Id, so a retried create makes no second record. */
    JsonObject once(String requestId, Supplier<JsonObject> create) {
        if (requestId != null && requests.containsKey(requestId)) {
            return requests.get(requestId);
        }
        JsonObject reply = create.get();
        if (requestId != null) {
            requests.put(requestId, reply);
        }
        return reply;
    }

    // ---- self-service sign-in -------------------------------------------------------------

    /** Claim ids whose customer has this e-mail, or this phone number in any punctuation. */
    private List<Integer> claimsOf(String emailOrPhone) {
        String input = emailOrPhone.trim();
        String digits = input.contains("@") ? "" : input.replaceAll("\\D", "");
        List<Integer> found = new ArrayList<>();
        for (Map.Entry<Integer, JsonObject> claim : claims.entrySet()) {
            JsonObject customer = claim.getValue().getAsJsonObject("customer");
            String email = text(customer, "email");
            String phone = text(customer, "phone");
            if (input.equalsIgnoreCase(email) || (!digits.isEmpty() && phone != null && digits.equals(phone.replaceAll("\\D", "")))) {
                found.add(claim.getKey());
            }
        }
        return found;
    }

    /** The sign-in service's answer: the environment that serves this customer. */
    JsonObject environment(String emailOrPhone, String base) {
        if (emailOrPhone == null || claimsOf(emailOrPhone).isEmpty()) {
            throw new Failure(400, "No account found for " + emailOrPhone);
        }
        JsonObject env = new JsonObject();
        env.addProperty("root_url", base);
        env.addProperty("work_url", base);
        JsonObject reply = new JsonObject();
        reply.add("env", env);
        return reply;
    }

    /** A new session and link for the customer's claims; null when nobody has that address. */
    Session sendDeepLink(String emailOrPhone) {
        List<Integer> found = claimsOf(emailOrPhone);
        if (found.isEmpty()) {
            return null;
        }
        JsonObject customer = claims.get(found.get(0)).getAsJsonObject("customer");
        return newSession(customer, found);
    }

    private Session newSession(JsonObject customer, List<Integer> claimIds) {
        Session session = new Session();
        session.linkCode = newKey();
        session.id = nextId++;
        String email = text(customer, "email");
        session.authKey = email != null ? email : text(customer, "phone");
        session.authToken = newKey();
        session.selfServiceKey = newKey();
        session.selfServiceToken = newKey();
        session.expiresAt = System.currentTimeMillis() + LINK_LIFETIME;
        session.customer = customer;
        session.claimIds = claimIds;
        links.put(session.linkCode, session);
        return session;
    }

    /** The deep link JSON (action self_service) that opens the session the link was sent for. */
    JsonObject resolveLink(String code, String base) {
        Session session = links.get(code);
        if (session == null) {
            throw new Failure(404, "Unknown link");
        }
        if (session.expiresAt < System.currentTimeMillis()) {
            throw new Failure(401, "The link has expired");
        }
        JsonObject link = new JsonObject();
        link.addProperty("action", "self_service");
        link.addProperty("auth_key", session.authKey);
        link.addProperty("auth_token", session.authToken);
        link.addProperty("auth_user_id", String.valueOf(session.customer.get("id").getAsInt()));
        link.add("env", environment(session.authKey, base).get("env"));
        link.addProperty("self_service_auth_id", session.id);
        link.addProperty("self_service_auth_key", session.selfServiceKey);
        link.addProperty("self_service_auth_token", session.selfServiceToken);
        link.addProperty("self_service_auth_expired_at", format(new Date(session.expiresAt)));
        link.add("tickets", tickets(session).get("tickets"));
        return link;
    }

    /** The session these keys belong to: the self-service pair, else the auth key and token. */
    Session session(String selfServiceKey, String selfServiceToken, String authKey, String authToken) {
        for (Session session : links.values()) {
            boolean selfService = session.selfServiceKey.equals(selfServiceKey) && session.selfServiceToken.equals(selfServiceToken);
            boolean auth = session.authKey.equals(authKey) && session.authToken.equals(authToken);
            if ((selfService || auth) && session.expiresAt >= System.currentTimeMillis()) {
                return session;
            }
        }
        for (Session session : userSessions) {
            if (session.authKey.equalsIgnoreCase(String.valueOf(authKey)) && session.authToken.equals(authToken)) {
                return session;
            }
        }
        throw new Failure(401, "You need to sign in before continuing.");
    }

    private JsonObject claim(Session session, int id) {
        JsonObject claim = claims.get(id);
        if (claim == null) {
            throw new Failure(404, "Claim " + id + " not found");
        }
        if (session.user != null ? !permits(session.user, claim) : !session.claimIds.contains(id)) {
            throw new Failure(403, "Claim " + id + " is not yours");
        }
        return claim;
    }

    /** The customer's link to one claim (the customer portal). */
    JsonObject customerPortal(Session session, int ticketId, JsonObject request, String base) {
        JsonObject claim = claim(session, ticketId);
        if (!"customer_portal".equals(text(request, "type"))) {
            throw new Failure(422, "Unknown deep link type " + text(request, "type"));
        }
        List<Integer> one = new ArrayList<>();
        one.add(ticketId);
        JsonObject reply = new JsonObject();
        reply.addProperty("url", base + "/l/" + newSession(session.customer, one).linkCode);
        reply.add("ticket", ticket(claim));
        return reply;
    }

    // ---- claims, settings, notes ----------------------------------------------------------

    private static JsonObject ticket(JsonObject claim) {
        JsonObject ticket = claim.deepCopy();
        for (String list : new String[]{"photos", "videos", "attachments", "audios", "notes", "contacts"}) {
            ticket.remove(list);
        }
        return ticket;
    }

    JsonObject tickets(Session session) {
        JsonArray tickets = new JsonArray();
        for (int id : session.claimIds) {
            tickets.add(ticket(claims.get(id)));
        }
        JsonObject reply = new JsonObject();
        reply.add("tickets", tickets);
        return reply;
    }

    /** The tenant's settings; for a claim's scope, with the claim's own settings over them. */
    JsonObject settings(Session session, String scopeType, String scopeId) {
        JsonObject reply = settings.deepCopy();
        if ("ticket".equals(scopeType)) {
            int id = Integer.parseInt(scopeId);
            claim(session, id);
            claimSettings.getOrDefault(id, new JsonObject()).entrySet().forEach(setting -> reply.add(setting.getKey(), setting.getValue()));
        }
        return reply;
    }

    /** The claim with its media, notes and contacts; remembers the device's check-in token. */
    JsonObject details(Session session, int id, String checkinToken) {
        JsonObject details = claim(session, id).deepCopy();
        if (checkinToken != null) {
            session.checkinToken = checkinToken;
        }
        details.addProperty("arrival_distance", settings.get("arrival_distance").getAsInt());
        if (session.user != null) {
            viewedBy(details, session.user);
        }
        return details;
    }

    /** One page (from 1) of the claim's notes, newest first. */
    JsonArray notes(Session session, int id, int page, int count) {
        List<JsonElement> all = new ArrayList<>(claim(session, id).getAsJsonArray("notes").asList());
        all.sort((a, b) -> text(b.getAsJsonObject(), "created_at").compareTo(text(a.getAsJsonObject(), "created_at")));
        JsonArray reply = new JsonArray();
        for (int i = (page - 1) * count; i < all.size() && reply.size() < count; i++) {
            reply.add(all.get(i));
        }
        return reply;
    }

    JsonObject createNote(Session session, int id, String content, String createdAt) {
        JsonObject claim = claim(session, id);
        if (content == null || content.trim().isEmpty()) {
            throw new Failure(422, "Content can't be blank");
        }
        JsonObject author = new JsonObject();
        JsonObject person = session.user != null ? session.user : session.customer;
        for (String field : new String[]{"id", "first_name", "last_name", "email", "phone"}) {
            if (person.has(field)) {
                author.add(field, person.get(field));
            }
        }
        JsonObject note = new JsonObject();
        note.addProperty("id", nextId++);
        note.addProperty("content", content);
        note.add("author", author);
        note.addProperty("created_at", date(createdAt));
        note.addProperty("updated_at", now());
        claim.getAsJsonArray("notes").add(note);
        claim.addProperty("updated_at", now());
        return note;
    }

    /** Notes written offline, each keeping the time it was written. */
    JsonArray createNotes(Session session, int id, JsonArray notes) {
        if (notes == null || notes.isEmpty()) {
            throw new Failure(422, "notes can't be blank");
        }
        for (JsonElement note : notes) {
            String content = text(note.getAsJsonObject(), "content");
            if (content == null || content.trim().isEmpty()) {
                throw new Failure(422, "Content can't be blank");
            }
        }
        JsonArray reply = new JsonArray();
        for (JsonElement note : notes) {
            reply.add(createNote(session, id, text(note.getAsJsonObject(), "content"), text(note.getAsJsonObject(), "created_at")));
        }
        return reply;
    }

    // ---- demonstrations and files ---------------------------------------------------------

    private JsonObject newDemonstration(Session session, JsonObject fields) {
        JsonElement ticketId = fields.get("ticket_id");
        if (ticketId == null || ticketId.isJsonNull()) {
            throw new Failure(422, "ticket_id can't be blank");
        }
        claim(session, ticketId.getAsInt());
        JsonObject demonstration = fields.deepCopy();
        int id = nextId++;
        demonstration.addProperty("id", id);
        demonstration.addProperty("code", String.format("%06d", id));
        demonstration.addProperty("uuid_hash", newKey());
        demonstration.addProperty("ticket_id", ticketId.getAsInt());
        demonstration.addProperty("tenant_id", settings.get("tenant_id").getAsInt());
        demonstration.addProperty("created_at", date(text(fields, "created_at")));
        demonstration.addProperty("updated_at", now());
        demonstrations.put(id, demonstration);
        JsonObject counters = new JsonObject();
        for (String counter : new String[]{"flashlight_on", "flashlight_off", "snapshoter_take", "gps_allow_request"}) {
            counters.addProperty(counter, 0L);
        }
        remoteCounters.put(id, counters);
        return demonstration;
    }

    JsonObject createDemonstration(Session session, Map<String, String> form) {
        JsonObject fields = new JsonObject();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (field.getKey().startsWith("demonstration[")) {
                fields.addProperty(field.getKey().substring(14, field.getKey().length() - 1), field.getValue());
            }
        }
        if (fields.has("ticket_id")) {
            fields.addProperty("ticket_id", Integer.parseInt(fields.get("ticket_id").getAsString()));
        }
        return newDemonstration(session, fields);
    }

    private JsonObject demonstration(Session session, int id) {
        JsonObject demonstration = demonstrations.get(id);
        if (demonstration == null) {
            throw new Failure(404, "Demonstration " + id + " not found");
        }
        claim(session, demonstration.get("ticket_id").getAsInt());
        return demonstration;
    }

    private static JsonObject urlReady(String url, boolean ready) {
        JsonObject object = new JsonObject();
        object.addProperty("url", url);
        object.addProperty("ready", ready);
        return object;
    }

    /** Records a file the app is about to upload; the reply carries the storage key to upload it under. */
    private JsonObject newUpload(String type, String checksum, JsonObject record, String key) {
        String uuid = newKey();
        int id = nextId++;
        record.addProperty("id", id);
        record.addProperty("uuid_hash", uuid);
        record.addProperty("updated_at", now());
        record.getAsJsonObject("content").addProperty("id", id);
        Upload upload = new Upload();
        upload.type = type;
        upload.checksum = checksum;
        upload.key = "uploads/" + type.toLowerCase(Locale.US) + "s/" + uuid + key;
        upload.record = record;
        uploads.put(uuid, upload);

        JsonObject reply = new JsonObject();
        reply.addProperty("id", id);
        reply.addProperty("uuid_hash", uuid);
        reply.addProperty("uploading_key", upload.key);
        reply.addProperty("uploading_policy", "");
        reply.addProperty("uploading_signature", "");
        return reply;
    }

    JsonObject createPhoto(Session session, Map<String, String> parts, byte[] thumbnail, String base) {
        JsonObject demonstration = null;
        for (JsonObject candidate : demonstrations.values()) {
            if (candidate.get("uuid_hash").getAsString().equals(parts.get("demonstration_uuid_hash"))) {
                demonstration = candidate;
            }
        }
        if (demonstration == null) {
            throw new Failure(404, "Demonstration " + parts.get("demonstration_uuid_hash") + " not found");
        }
        JsonObject claim = claim(session, demonstration.get("ticket_id").getAsInt());
        JsonObject photo = new JsonObject();
        photo.addProperty("title", parts.get("photo[title]"));
        photo.addProperty("position", parts.get("photo[position]"));
        photo.addProperty("latitude", parts.get("photo[latitude]"));
        photo.addProperty("longitude", parts.get("photo[longitude]"));
        photo.addProperty("type", "photo");
        photo.addProperty("created_at", date(parts.get("photo[created_at]")));
        photo.addProperty("taken_at", date(parts.get("photo[created_at]")));
        if (parts.get("photo[measurements_metadata]") != null) {
            // the AR screen's planes and points (JSON), sent URL-encoded
            String measurements = URLDecoder.decode(parts.get("photo[measurements_metadata]"), StandardCharsets.UTF_8);
            photo.addProperty("measurements_metadata", measurements);
            System.out.println("LocalServer: photo measurements_metadata " + measurements);
        }
        JsonObject content = new JsonObject();
        content.addProperty("content_type", "image/jpeg");
        photo.add("content", content);
        JsonObject reply = newUpload("Photo", required(parts, "photo[file_checksum]"), photo, ".jpg");
        String uuid = reply.get("uuid_hash").getAsString();
        JsonObject view = new JsonObject();
        if (thumbnail != null) {
            thumbnails.put(uuid, thumbnail);
            for (String size : new String[]{"origin", "large", "medium", "small", "mobile_small"}) {
                view.add(size, urlReady(base + "/content/photos/" + uuid + ".jpg", true));
            }
        }
        content.add("view", view);
        content.add("download", urlReady(base + "/content/photos/" + uuid + ".jpg", false));
        claim.getAsJsonArray("photos").add(photo);
        return reply;
    }

    byte[] thumbnail(String uuid) {
        byte[] thumbnail = thumbnails.get(uuid);
        if (thumbnail == null) {
            throw new Failure(404, "No picture " + uuid);
        }
        return thumbnail;
    }

    private JsonObject newVideo(JsonObject claim, int demonstrationId, String state, Map<String, String> form) {
        JsonObject video = new JsonObject();
        video.addProperty("demonstration_id", demonstrationId);
        video.addProperty("state", state);
        video.addProperty("upload_progress", 0);
        video.addProperty("latitude", form.get("video[latitude]"));
        video.addProperty("longitude", form.get("video[longitude]"));
        if (form.get("video[duration]") != null) {
            video.addProperty("duration", Integer.parseInt(form.get("video[duration]")));
        }
        video.addProperty("file_checksum", form.get("video[file_checksum]"));
        video.addProperty("created_at", date(form.get("video[created_at]")));
        video.addProperty("taken_at", date(form.get("video[created_at]")));
        JsonObject content = new JsonObject();
        content.addProperty("content_type", "video/mp4");
        JsonObject view = new JsonObject();
        view.add("video_first_frame", urlReady(null, false));
        content.add("view", view);
        JsonObject playback = new JsonObject();
        playback.addProperty("ready", false);
        content.add("playback", playback);
        video.add("content", content);
        claim.getAsJsonArray("videos").add(video);
        return video;
    }

    JsonObject createVideo(Session session, int demonstrationId, Map<String, String> form) {
        JsonObject demonstration = demonstration(session, demonstrationId);
        JsonObject video = newVideo(claims.get(demonstration.get("ticket_id").getAsInt()), demonstrationId, "uploading", form);
        JsonObject reply = newUpload("Video", required(form, "video[file_checksum]"), video, ".mp4");
        reply.addProperty("demonstration_id", demonstrationId);
        reply.addProperty("state", "uploading");
        for (String field : new String[]{"width", "height", "avg_fps", "video_bitrate", "audio_bitrate", "audio_channels", "file_size"}) {
            if (form.get("video[" + field + "]") != null) {
                reply.addProperty(field, Long.parseLong(form.get("video[" + field + "]")));
            }
        }
        reply.addProperty("file_checksum", form.get("video[file_checksum]"));
        reply.addProperty("created_at", video.get("created_at").getAsString());
        return reply;
    }

    JsonObject createAttachment(Session session, int ticketId, Map<String, String> form) {
        JsonObject claim = claim(session, ticketId);
        String mimeType = form.getOrDefault("mime_type", "application/octet-stream");
        JsonObject attachment = new JsonObject();
        attachment.addProperty("title", form.get("attachment[title]"));
        attachment.addProperty("file_extension", form.get("file_type"));
        attachment.addProperty("mime_type", mimeType);
        attachment.addProperty("taken_at", date(form.get("attachment[taken_at]")));
        attachment.addProperty("created_at", date(form.get("attachment[created_at]")));
        JsonObject content = new JsonObject();
        // the kind the app sorts the claim's files by: a picture or video file goes with the media, the rest are documents
        content.addProperty("content_type", mimeType.startsWith("image/") ? "image" : mimeType.startsWith("video/") ? "video" : mimeType);
        attachment.add("content", content);
        String extension = form.get("file_type") == null ? "" : "." + form.get("file_type");
        JsonObject reply = newUpload("Attachment", required(form, "file_checksum"), attachment, extension);
        content.add("download", urlReady(documentUrl(reply.get("uuid_hash").getAsString(), extension), false));
        if (mimeType.startsWith("image/")) {
            // shown with the claim's photos: its sizes are the file itself
            JsonObject view = new JsonObject();
            for (String size : new String[]{"origin", "large", "medium", "small", "mobile_small"}) {
                view.add(size, urlReady("https://" + documentUrl(reply.get("uuid_hash").getAsString(), extension), true));
            }
            content.add("view", view);
        }
        JsonObject uploading = new JsonObject();
        uploading.addProperty("uuid_hash", reply.get("uuid_hash").getAsString());
        reply.add("uploading", uploading);
        claim.getAsJsonArray("attachments").add(attachment);
        return reply;
    }

    private Upload upload(String uuid) {
        Upload upload = uploads.get(uuid);
        if (upload == null) {
            throw new Failure(400, "File " + uuid + " is not known");
        }
        return upload;
    }

    JsonObject uploadProgress(Map<String, String> form) {
        Upload upload = upload(required(form, "uuid_hash"));
        upload.record.addProperty("upload_progress", (int) Double.parseDouble(required(form, "percent")));
        return new JsonObject();
    }

    /**
     * The app's word that the file is stored: a 400 when the record or its checksum does not match,
     * or the uploading bucket holds no such file under the record's key. A video then gets its HLS
     * form and first frame, served from this address (base).
     */
    JsonObject uploadComplete(Map<String, String> form, String base) {
        Upload upload = upload(required(form, "uuid_hash"));
        String type = form.get("upload_type");
        String checksum = form.get("checksum");
        if ((type != null && !type.equalsIgnoreCase(upload.type)) || (checksum != null && !checksum.equalsIgnoreCase(upload.checksum))) {
            throw new Failure(400, "The file does not match its record");
        }
        byte[] stored = aws.object(settings.get("uploading_bucket").getAsString(), upload.key);
        if (stored == null || !Aws.md5(stored).equalsIgnoreCase(upload.checksum)) {
            throw new Failure(400, "The file is not in the uploading bucket");
        }
        JsonObject content = upload.record.getAsJsonObject("content");
        upload.record.addProperty("upload_progress", 100);
        upload.record.addProperty("updated_at", now());
        if (content.has("download")) {
            content.getAsJsonObject("download").addProperty("ready", true);
        }
        if ("Video".equals(upload.type)) {
            upload.record.addProperty("state", "uploaded");
            makeHls(upload.record, stored, base);
        }
        if ("Avatar".equals(upload.type)) {
            users.get(upload.record.get("user_id").getAsInt()).add("image_avatar", content.get("download"));
        }
        return new JsonObject();
    }

    /** The video's HLS playlist and first frame, at base/content/videos/{uuid}/; a file that can't be read stays not ready. */
    private void makeHls(JsonObject video, byte[] file, String base) {
        String uuid = video.get("uuid_hash").getAsString();
        Hls hls;
        try {
            hls = new Hls(file);
        } catch (IOException | RuntimeException e) {
            System.out.println("LocalServer: video " + uuid + " not made into HLS: " + e);
            return;
        }
        videos.put(uuid, hls);
        String address = base + "/content/videos/" + uuid + "/";
        JsonObject content = video.getAsJsonObject("content");
        content.getAsJsonObject("playback").addProperty("ready", true);
        content.getAsJsonObject("playback").addProperty("hls_url", address + Hls.PLAYLIST);
        content.getAsJsonObject("view").add("video_first_frame", urlReady(address + Hls.FIRST_FRAME, true));
        video.addProperty("duration", (int) Math.round(hls.duration));
    }

    /** A file of an uploaded video's HLS form: the playlist, a segment or the first frame. */
    byte[] videoFile(String uuid, String name) {
        Hls hls = videos.get(uuid);
        byte[] file = hls == null ? null : hls.files.get(name);
        if (file == null) {
            throw new Failure(404, "No file " + name + " of video " + uuid);
        }
        return file;
    }

    JsonObject syncError(JsonObject request) {
        System.out.println("LocalServer: sync error report " + request);
        return new JsonObject();
    }

    // ---- enterprise users: their sessions (from the links mailed to them), profile -----------

    /** A link to one claim, mailed when the claim is assigned (assignment_accept) or shared (ticket_view). */
    private static class TicketLink {
        String action;
        int ticketId;
        long expiresAt;
        /** The session the link signs its recipient in with, when the recipient is a user; else null. */
        Session session;
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject user : users.values()) {
            if (text(user, "email").equalsIgnoreCase(String.valueOf(email).trim())) {
                return user;
            }
        }
        return null;
    }

    /** The user as others see it. */
    private static JsonObject profile(JsonObject user) {
        return user.deepCopy();
    }

    private static JsonObject user(Session session) {
        if (session.user == null) {
            throw new Failure(403, "Only users of the tenant may do this");
        }
        return session.user;
    }

    private Session newUserSession(JsonObject user) {
        Session session = new Session();
        session.id = nextId++;
        session.authKey = text(user, "email");
        session.authToken = newKey();
        session.user = user;
        session.claimIds = new ArrayList<>();
        userSessions.add(session);
        return session;
    }

    JsonObject userProfile(Session session, int id) {
        user(session);
        JsonObject user = users.get(id);
        if (user == null) {
            throw new Failure(404, "User " + id + " not found");
        }
        return profile(user);
    }

    /**
     * The user's own profile changes; a new avatar gets an upload slot named by its uuid (the app puts the
     * file into the uploading bucket under the uuid itself), and once uploaded it is the user's picture,
     * served with the documents' files.
     */
    JsonObject updateProfile(Session session, int id, Map<String, String> form) {
        JsonObject user = user(session);
        if (user.get("id").getAsInt() != id) {
            throw new Failure(403, "Profile of another user");
        }
        if (form.get("user[first_name]") != null) {
            user.addProperty("first_name", form.get("user[first_name]"));
        }
        JsonObject reply = profile(user);
        if (form.get("user[photo[file_name]]") != null) {
            required(form, "user[photo[file_size]]");
            Upload upload = new Upload();
            upload.type = "Avatar";
            upload.checksum = required(form, "user[photo[file_checksum]]]");
            upload.key = newKey();
            upload.record = new JsonObject();
            upload.record.addProperty("user_id", id);
            upload.record.add("content", new JsonObject());
            upload.record.getAsJsonObject("content").add("download", urlReady(documentUrl(upload.key, ".jpg"), false));
            uploads.put(upload.key, upload);
            JsonObject uploading = new JsonObject();
            uploading.addProperty("uuid_hash", upload.key);
            reply.add("uploading", uploading);
        }
        return reply;
    }

    // ---- enterprise claims: list, search, workflow, create and edit, shares ---------------

    /** A user may see the claims they own, are assigned, are a contact of, or were shared. */
    private boolean permits(JsonObject user, JsonObject claim) {
        int id = user.get("id").getAsInt();
        if (claim.has("owner_id") && claim.get("owner_id").getAsInt() == id || assignee(claim) == id) {
            return true;
        }
        for (JsonElement contact : claim.getAsJsonArray("contacts")) {
            JsonObject profile = contact.getAsJsonObject().getAsJsonObject("user_profile");
            if (profile != null && profile.get("id").getAsInt() == id) {
                return true;
            }
        }
        for (JsonObject share : shares.values()) {
            if (share.get("ticket_id").getAsInt() == claim.get("id").getAsInt()
                    && text(share, "recipient_email").equalsIgnoreCase(text(user, "email"))) {
                return true;
            }
        }
        return false;
    }

    private static int assignee(JsonObject claim) {
        JsonElement assignee = claim.get("assignee_id");
        return assignee == null || assignee.isJsonNull() ? -1 : assignee.getAsInt();
    }

    /** The assignment as this user sees it: offered to them (is_assigned) or accepted (assigned_to_me). */
    private static JsonObject viewedBy(JsonObject ticket, JsonObject user) {
        boolean mine = assignee(ticket) == user.get("id").getAsInt();
        boolean accepted = text(ticket, "accepted_assignment_at") != null;
        ticket.addProperty("is_assigned", mine && !accepted);
        ticket.addProperty("assigned_to_me", mine && accepted);
        return ticket;
    }

    private JsonObject userTicket(Session session, JsonObject claim) {
        return viewedBy(ticket(claim), session.user);
    }

    /** Miles between two points. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * One page (from 1) of the user's claims: newest first, or, with an origin, those within the
     * radius nearest first; only the accepted assignments with assigned_to_me.
     */
    JsonArray userTickets(Session session, Map<String, String> query, List<String> origin) {
        JsonObject user = user(session);
        boolean assignedToMe = "true".equals(query.get("assigned_to_me"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject claim : claims.values()) {
            if (permits(user, claim) && (!assignedToMe || viewedBy(ticket(claim), user).get("assigned_to_me").getAsBoolean())) {
                found.add(claim);
            }
        }
        if (origin.size() == 2) {
            double lat = Double.parseDouble(origin.get(0));
            double lng = Double.parseDouble(origin.get(1));
            double within = Double.parseDouble(query.getOrDefault("q[within]", "50"));
            found.removeIf(claim -> !claim.has("latitude") || claim.get("latitude").isJsonNull()
                    || distance(lat, lng, claim.get("latitude").getAsDouble(), claim.get("longitude").getAsDouble()) > within);
            found.sort((a, b) -> Double.compare(distance(lat, lng, a.get("latitude").getAsDouble(), a.get("longitude").getAsDouble()),
                    distance(lat, lng, b.get("latitude").getAsDouble(), b.get("longitude").getAsDouble())));
        } else {
            found.sort((a, b) -> text(b, "created_at").compareTo(text(a, "created_at")));
        }
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int count = Integer.parseInt(query.getOrDefault("count", "25"));
        JsonArray reply = new JsonArray();
        for (int i = (page - 1) * count; i < found.size() && reply.size() < count; i++) {
            reply.add(userTicket(session, found.get(i)));
        }
        return reply;
    }

    /** The user's claims whose number, reference, name, customer or address holds the words. */
    JsonArray searchTickets(Session session, String search) {
        JsonObject user = user(session);
        String words = String.valueOf(search).trim().toLowerCase(Locale.US);
        JsonArray reply = new JsonArray();
        for (JsonObject claim : claims.values()) {
            JsonObject customer = claim.getAsJsonObject("customer");
            String text = String.join(" ", String.valueOf(text(claim, "display_name")), String.valueOf(text(claim, "claim_number")),
                    String.valueOf(text(claim, "reference_uid")), String.valueOf(text(claim, "full_address")),
                    String.valueOf(text(customer, "first_name")) + " " + text(customer, "last_name"),
                    String.valueOf(text(customer, "address"))).toLowerCase(Locale.US);
            if (!words.isEmpty() && permits(user, claim) && text.contains(words)) {
                reply.add(userTicket(session, claim));
            }
        }
        return reply;
    }

    JsonObject userTicket(Session session, int id) {
        user(session);
        return userTicket(session, claim(session, id));
    }

    private JsonObject assignedClaim(Session session, int id) {
        JsonObject claim = claim(session, id);
        if (assignee(claim) != user(session).get("id").getAsInt()) {
            throw new Failure(422, "Claim " + id + " is not assigned to you");
        }
        return claim;
    }

    private JsonObject step(Session session, JsonObject claim, String field, String date, int status, String statusText) {
        claim.addProperty(field, date(date));
        claim.addProperty("status", status);
        claim.addProperty("status_text", statusText);
        claim.addProperty("updated_at", now());
        return userTicket(session, claim);
    }

    JsonObject acceptAssignment(Session session, int id) {
        JsonObject claim = assignedClaim(session, id);
        if (text(claim, "accepted_assignment_at") != null) {
            throw new Failure(422, "The assignment is already accepted");
        }
        // assigned to the user from now: unexpired for the settings' assignment_time
        claim.addProperty("assigned_at", now());
        return step(session, claim, "accepted_assignment_at", null, 250, "Assigned");
    }

    JsonObject confirmArrival(Session session, int id, JsonObject arrival) {
        JsonObject claim = assignedClaim(session, id);
        if (text(claim, "accepted_assignment_at") == null) {
            throw new Failure(422, "Accept the assignment first");
        }
        if (arrival.has("latitude")) {
            claim.add("arrival_latitude", arrival.get("latitude"));
            claim.add("arrival_longitude", arrival.get("longitude"));
        }
        return step(session, claim, "arrival_confirmed_at", text(arrival, "date"), 200, "In progress");
    }

    JsonObject completeInspection(Session session, int id, String date) {
        JsonObject claim = assignedClaim(session, id);
        if (text(claim, "arrival_confirmed_at") == null) {
            throw new Failure(422, "Confirm the arrival first");
        }
        return step(session, claim, "inspection_completed_at", date, 200, "In progress");
    }

    JsonObject completeJob(Session session, int id, String date) {
        JsonObject claim = assignedClaim(session, id);
        if (text(claim, "inspection_completed_at") == null) {
            throw new Failure(422, "Complete the inspection first");
        }
        return step(session, claim, "job_completed_at", date, 300, "Closed");
    }

    /** The form fields ticket[a][b] as JSON: {"a":{"b":...}}. */
    static JsonObject ticketFields(Map<String, String> form) {
        JsonObject ticket = new JsonObject();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (!field.getKey().startsWith("ticket[")) {
                continue;
            }
            String[] names = field.getKey().substring(7, field.getKey().length() - 1).split("\\]\\[");
            JsonObject into = ticket;
            for (int i = 0; i < names.length - 1; i++) {
                if (!into.has(names[i])) {
                    into.add(names[i], new JsonObject());
                }
                into = into.getAsJsonObject(names[i]);
            }
            into.addProperty(names[names.length - 1], field.getValue());
        }
        return ticket;
    }

    /** Sets what the app may change on a claim: reference, location, customer, capture mode, custom fields. */
    private void edit(JsonObject claim, JsonObject fields) {
        if (fields.has("reference_uid")) {
            claim.add("reference_uid", fields.get("reference_uid"));
            claim.add("claim_number", fields.get("reference_uid"));
        }
        for (String field : new String[]{"latitude", "longitude"}) {
            if (fields.has(field) && !fields.get(field).isJsonNull()) {
                claim.addProperty(field, fields.get(field).getAsDouble());
            }
        }
        for (String field : new String[]{"video_capture", "source_tag_id"}) {
            if (fields.has(field)) {
                claim.add(field, fields.get(field));
            }
        }
        if (fields.has("custom_fields") && fields.get("custom_fields").isJsonObject()) {
            claim.add("custom_fields", fields.get("custom_fields"));
        }
        JsonObject customer = fields.getAsJsonObject("customer_attributes");
        if (customer != null) {
            customer.entrySet().forEach(field -> claim.getAsJsonObject("customer").add(field.getKey(), field.getValue()));
        }
        JsonObject c = claim.getAsJsonObject("customer");
        String reference = text(claim, "reference_uid");
        claim.addProperty("display_name", text(settings, "ticket_label") + " #"
                + (reference == null || reference.isEmpty() ? claim.get("id").getAsString() : reference));
        claim.addProperty("full_address", String.join(", ", String.valueOf(text(c, "address")), String.valueOf(text(c, "city")),
                String.valueOf(text(c, "state")) + " " + String.valueOf(text(c, "zip"))));
        claim.addProperty("updated_at", now());
    }

    /** A new claim owned by the user, with a new customer. */
    JsonObject createTicket(Session session, JsonObject fields) {
        JsonObject user = user(session);
        JsonObject customerFields = fields.getAsJsonObject("customer_attributes");
        if (customerFields == null || text(customerFields, "first_name") == null || text(customerFields, "last_name") == null) {
            throw new Failure(422, "Customer name can't be blank");
        }
        JsonObject claim = new JsonObject();
        int id = nextId++;
        claim.addProperty("id", id);
        JsonObject customer = new JsonObject();
        customer.addProperty("id", nextId++);
        claim.add("customer", customer);
        claim.add("customer_id", customer.get("id"));
        claim.addProperty("status", 100);
        claim.addProperty("status_text", "Open");
        claim.addProperty("video_capture", "both");
        claim.addProperty("sliders_workflow", "disabled");
        claim.addProperty("assigned_to_me", false);
        claim.addProperty("is_assigned", false);
        claim.add("owner_id", user.get("id"));
        claim.addProperty("created_at", now());
        claim.addProperty("gallery_in_self_service", true);
        claim.addProperty("do_not_serve_closed_tickets", false);
        claim.addProperty("attachment_max_size", 0);
        claim.addProperty("is_measurements_enabled", false);
        claim.addProperty("is_notes_disabled", false);
        claim.add("client_assistance", new JsonArray());
        claim.add("custom_fields", new JsonObject());
        JsonObject owner = new JsonObject();
        for (String field : new String[]{"id", "first_name", "last_name", "email", "phone"}) {
            owner.add(field, user.get(field));
        }
        claim.add("point_of_contact", owner);
        for (String list : new String[]{"photos", "videos", "attachments", "audios", "notes", "contacts"}) {
            claim.add(list, new JsonArray());
        }
        edit(claim, fields);
        claims.put(id, claim);
        return userTicket(session, claim);
    }

    JsonObject updateTicket(Session session, int id, JsonObject fields) {
        user(session);
        edit(claim(session, id), fields);
        return details(session, id, null);
    }

    private JsonArray sharesOf(int ticketId) {
        JsonArray reply = new JsonArray();
        for (JsonObject share : shares.values()) {
            if (share.get("ticket_id").getAsInt() == ticketId) {
                reply.add(share);
            }
        }
        return reply;
    }

    JsonArray ticketShares(Session session, int ticketId) {
        user(session);
        claim(session, ticketId);
        return sharesOf(ticketId);
    }

    /**
     * Shares the claim with each address; returns the links to mail, one an address: a user of the
     * tenant is signed in by theirs. Nothing is shared when an address is not one.
     */
    Map<String, String> shareTicket(Session session, int ticketId, List<String> emails, String message, String base) {
        user(session);
        claim(session, ticketId);
        if (emails.isEmpty()) {
            throw new Failure(422, "emails can't be blank");
        }
        for (String email : emails) {
            if (!email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Failure(422, email + " is not an e-mail address");
            }
        }
        Map<String, String> mails = new LinkedHashMap<>();
        for (String email : emails) {
            JsonObject share = new JsonObject();
            share.addProperty("id", nextId++);
            share.addProperty("ticket_id", ticketId);
            share.addProperty("recipient_email", email.trim());
            share.addProperty("message", message);
            share.addProperty("created_at", now());
            JsonObject recipient = userByEmail(email);
            if (recipient != null) {
                share.add("user", profile(recipient));
            }
            shares.put(share.get("id").getAsInt(), share);

            mails.put(email.trim(), ticketLink("ticket_view", ticketId, recipient, base));
        }
        return mails;
    }

    /** A new link to the claim, signing the user in when there is one; returns its address. */
    private String ticketLink(String action, int ticketId, JsonObject user, String base) {
        TicketLink link = new TicketLink();
        link.action = action;
        link.ticketId = ticketId;
        link.expiresAt = System.currentTimeMillis() + LINK_LIFETIME;
        link.session = user == null ? null : newUserSession(user);
        String code = newKey();
        ticketLinks.put(code, link);
        return base + "/l/" + code;
    }

    /**
     * The assignments of the data file that wait for their assignee: the link to accept each, by
     * the assignee's address, as the server mails them when a claim is assigned.
     */
    Map<String, String> assignmentLinks(String base) {
        Map<String, String> mails = new LinkedHashMap<>();
        for (JsonObject claim : claims.values()) {
            JsonObject assignee = users.get(assignee(claim));
            if (assignee != null && text(claim, "accepted_assignment_at") == null) {
                mails.put(text(assignee, "email"), ticketLink("assignment_accept", claim.get("id").getAsInt(), assignee, base));
            }
        }
        return mails;
    }

    JsonObject deleteShare(Session session, int shareId) {
        user(session);
        JsonObject share = shares.get(shareId);
        if (share == null) {
            throw new Failure(404, "Share " + shareId + " not found");
        }
        claim(session, share.get("ticket_id").getAsInt());
        return shares.remove(shareId);
    }

    boolean isTicketLink(String code) {
        return ticketLinks.containsKey(code);
    }

    /** The deep link JSON of an assigned or shared claim, signing a user recipient in. */
    JsonObject resolveTicketLink(String code, String base) {
        TicketLink link = ticketLinks.get(code);
        if (link.expiresAt < System.currentTimeMillis()) {
            throw new Failure(401, "The link has expired");
        }
        JsonObject claim = claims.get(link.ticketId);
        JsonObject reply = new JsonObject();
        reply.addProperty("action", link.action);
        if (link.session != null) {
            reply.addProperty("auth_key", link.session.authKey);
            reply.addProperty("auth_token", link.session.authToken);
            reply.addProperty("auth_user_id", link.session.user.get("id").getAsString());
        }
        JsonObject env = new JsonObject();
        env.addProperty("root_url", base);
        env.addProperty("work_url", base);
        reply.add("env", env);
        for (String field : new String[]{"id", "created_at", "updated_at", "reference_uid", "status", "latitude", "longitude", "status_text"}) {
            if (claim.has(field)) {
                reply.add(field, claim.get(field));
            }
        }
        reply.addProperty("is_assigned", link.session != null && viewedBy(ticket(claim), link.session.user).get("is_assigned").getAsBoolean());
        reply.add("Customer", claim.get("customer"));
        return reply;
    }

    // ---- WebRTC ---------------------------------------------------------------------------

    JsonObject tokbox() {
        JsonObject tokbox = new JsonObject();
        tokbox.addProperty("api_key", "local");
        tokbox.addProperty("session_id", "local-session-" + newKey());
        tokbox.addProperty("token", "T1==" + newKey());
        tokbox.addProperty("video_token", "T1==" + newKey());
        return tokbox;
    }

    /** A live session: its demonstration, the live video on the claim, and the tokens to join it. */
    JsonObject createWebRTCSession(Session session, JsonObject request) {
        if (!request.has("demonstration")) {
            throw new Failure(422, "demonstration can't be blank");
        }
        JsonObject demonstration = newDemonstration(session, request.getAsJsonObject("demonstration"));
        int demonstrationId = demonstration.get("id").getAsInt();
        JsonObject video = newVideo(claims.get(demonstration.get("ticket_id").getAsInt()), demonstrationId, "live", new HashMap<>());
        if (request.has("video")) {
            request.getAsJsonObject("video").entrySet().forEach(field -> video.add(field.getKey(), field.getValue()));
        }
        int id = nextId++;
        video.addProperty("id", id);
        video.addProperty("uuid_hash", newKey());
        video.getAsJsonObject("content").addProperty("id", id);
        liveVideos.put(id, video);
        JsonObject reply = new JsonObject();
        reply.add("video", video);
        reply.add("tokbox", tokbox());
        reply.add("demonstration", demonstration);
        return reply;
    }

    JsonObject stopVideo(Session session, int videoId, String stopReason) {
        JsonObject video = liveVideos.get(videoId);
        if (video == null) {
            throw new Failure(404, "Video " + videoId + " not found");
        }
        demonstration(session, video.get("demonstration_id").getAsInt());
        video.addProperty("state", "stopped");
        video.addProperty("stop_reason", stopReason);
        video.addProperty("updated_at", now());
        return new JsonObject();
    }

    /**
     * Stores the device's remote-control state; answers the agent's request counters (they stay at
     * 0: no agent's console joins this server).
     */
    JsonObject remoteActivation(Session session, JsonObject request) {
        int demonstrationId = request.get("demonstration_id").getAsInt();
        JsonObject demonstration = demonstration(session, demonstrationId);
        demonstration.add("remote_activation", request.get("remote_activation"));
        JsonObject state = new JsonObject();
        state.add("state", remoteCounters.get(demonstrationId).deepCopy());
        JsonObject reply = new JsonObject();
        reply.add("remote_activation", state);
        return reply;
    }
}
