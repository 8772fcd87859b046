package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
 * What the stand-in for the company's server (see LocalServer) knows: the claims of its data file
 * with their customers, contacts and notes, and everything the app sends it afterwards (sessions
 * made by self-service links, notes, demonstrations, photo, video and attachment records, upload
 * states, WebRTC sessions). Kept in memory for the life of the server. Dates go out in the form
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
    }

    /** A photo, video or attachment record, waiting for its file to be uploaded. */
    private static class Upload {
        String type;
        String checksum;
        JsonObject record;
    }

    private final SecureRandom random = new SecureRandom();
    private final Set<String> apiTokens = new HashSet<>();
    private final JsonObject settings;
    private final Map<Integer, JsonObject> claims = new LinkedHashMap<>();
    private final Map<String, Session> links = new HashMap<>();
    private final Map<Integer, JsonObject> demonstrations = new HashMap<>();
    private final Map<Integer, JsonObject> remoteCounters = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<Integer, JsonObject> liveVideos = new HashMap<>();
    private final Map<String, byte[]> thumbnails = new HashMap<>();
    private final Map<String, JsonObject> requests = new HashMap<>();
    /** Settings a claim has of its own, over the tenant's, by claim id. */
    private final Map<Integer, JsonObject> claimSettings = new HashMap<>();
    private int nextId = 1000;

    ServerData(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        root.getAsJsonArray("api_tokens").forEach(token -> apiTokens.add(token.getAsString()));
        settings = root.getAsJsonObject("settings");
        for (JsonElement element : root.getAsJsonArray("claims")) {
            JsonObject claim = element.getAsJsonObject();
            for (String list : new String[]{"photos", "videos", "attachments", "audios", "notes", "contacts"}) {
                if (!claim.has(list)) {
                    claim.add(list, new JsonArray());
                }
            }
            if (claim.has("settings")) {
                claimSettings.put(claim.get("id").getAsInt(), claim.remove("settings").getAsJsonObject());
            }
            claims.put(claim.get("id").getAsInt(), claim);
        }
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
        throw new Failure(401, "You need to sign in before continuing.");
    }

    private JsonObject claim(Session session, int id) {
        JsonObject claim = claims.get(id);
        if (claim == null) {
            throw new Failure(404, "Claim " + id + " not found");
        }
        if (!session.claimIds.contains(id)) {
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
        for (String field : new String[]{"id", "first_name", "last_name", "email", "phone"}) {
            if (session.customer.has(field)) {
                author.add(field, session.customer.get(field));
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
        upload.record = record;
        uploads.put(uuid, upload);

        JsonObject reply = new JsonObject();
        reply.addProperty("id", id);
        reply.addProperty("uuid_hash", uuid);
        reply.addProperty("uploading_key", "uploads/" + type.toLowerCase(Locale.US) + "s/" + uuid + key);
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

    JsonObject createAttachment(Session session, int ticketId, Map<String, String> form, String base) {
        JsonObject claim = claim(session, ticketId);
        String mimeType = form.getOrDefault("mime_type", "application/octet-stream");
        JsonObject attachment = new JsonObject();
        attachment.addProperty("title", form.get("attachment[title]"));
        attachment.addProperty("file_extension", form.get("file_type"));
        attachment.addProperty("mime_type", mimeType);
        attachment.addProperty("taken_at", date(form.get("attachment[taken_at]")));
        attachment.addProperty("created_at", date(form.get("attachment[created_at]")));
        JsonObject content = new JsonObject();
        content.addProperty("content_type", mimeType);
        attachment.add("content", content);
        String extension = form.get("file_type") == null ? "" : "." + form.get("file_type");
        JsonObject reply = newUpload("Attachment", required(form, "file_checksum"), attachment, extension);
        // The download address goes without its scheme: the app puts "https://" in front of it.
        content.add("download", urlReady(base.replaceFirst("^https?://", "") + "/content/attachments/"
                + reply.get("uuid_hash").getAsString() + extension, false));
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

    /** The app's word that the file is stored: a 400 when the record or its checksum does not match. */
    JsonObject uploadComplete(Map<String, String> form) {
        Upload upload = upload(required(form, "uuid_hash"));
        String type = form.get("upload_type");
        String checksum = form.get("checksum");
        if ((type != null && !type.equalsIgnoreCase(upload.type)) || (checksum != null && !checksum.equalsIgnoreCase(upload.checksum))) {
            throw new Failure(400, "The file does not match its record");
        }
        JsonObject content = upload.record.getAsJsonObject("content");
        upload.record.addProperty("upload_progress", 100);
        upload.record.addProperty("updated_at", now());
        if (content.has("download")) {
            content.getAsJsonObject("download").addProperty("ready", true);
        }
        if ("Video".equals(upload.type)) {
            upload.record.addProperty("state", "uploaded");
        }
        return new JsonObject();
    }

    JsonObject syncError(JsonObject request) {
        System.out.println("LocalServer: sync error report " + request);
        return new JsonObject();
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
