/*
 * Unlike Cognito Identity and S3, identities, credentials, multipart uploads and objects live only
 * in this instance's maps and are lost when the process ends. Because every entry point is
 * synchronized, requests are handled one at a time.
 */
package localserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in, beside LocalServer, for the two Amazon services the upload service reaches through
 * the AWS SDK when the app runs with -Dzalrotia.server: Cognito Identity (GetId and
 * GetCredentialsForIdentity for the identity pools the server's settings name) and S3 (path-style
 * PutObject, multipart initiate / upload part / complete / abort, DeleteObject) for the
 * buckets the settings name. S3 requests must carry credentials handed out here; signatures are
 * not checked. The stored objects are kept, so the server's upload-complete check can verify them.
 */
class Aws {
    private static final long CREDENTIALS_LIFETIME = 60L * 60 * 1000;

    /** A reply to an AWS request: status, content type, extra headers and body. */
    static class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static class Credentials {
        String secretKey;
        String sessionToken;
        long expiresAt;
    }

    private static class Multipart {
        String bucket;
        String key;
        final TreeMap<Integer, byte[]> parts = new TreeMap<>();
    }

    private final SecureRandom random = new SecureRandom();
    private final Set<String> pools = new HashSet<>();
    private final Set<String> buckets = new HashSet<>();
    private final Map<String, String> identities = new HashMap<>();
    private final Map<String, Credentials> credentials = new HashMap<>();
    private final Map<String, byte[]> objects = new HashMap<>();
    private final Map<String, Multipart> multiparts = new HashMap<>();

    /** The identity pools and buckets of the server's settings. */
    Aws(JsonObject settings) {
        pools.add(settings.get("uploading_identity_pool_id").getAsString());
        pools.add(settings.get("audit_aws_identity_pool_id").getAsString());
        buckets.add(settings.get("uploading_bucket").getAsString());
        buckets.add(settings.get("audit_aws_uploading_bucket").getAsString());
    }

    /** The stored object, or null. */
    synchronized byte[] object(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newKey(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder key = new StringBuilder();
        for (byte b : value) {
            key.append(String.format("%02X", b));
        }
        return key.toString();
    }

    /** The reply to an AWS request, or null when the request is for the company's API. */
    synchronized Reply serve(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        String path = exchange.getRequestURI().getPath();
        String target = headers.getFirst("X-Amz-Target");
        if (target != null && target.startsWith("AWSCognitoIdentityService.")) {
            return cognito(target.substring(26), exchange.getRequestBody().readAllBytes());
        }
        Matcher m = Pattern.compile("/([^/]+)/(.+)").matcher(path);
        // A path whose first segment is not one of the named buckets gets null, and the caller
        // then routes it as an API request. S3 would answer such a path with a NoSuchBucket error.
        if (!m.matches() || !buckets.contains(m.group(1))) {
            return null;
        }
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String denied = checkCredentials(headers);
        if (denied != null) {
            return s3Error(403, "InvalidAccessKeyId", denied);
        }
        String contentSha256 = headers.getFirst("x-amz-content-sha256");
        if (contentSha256 != null && contentSha256.startsWith("STREAMING-")) {
            body = decodeChunks(body);
        }
        String contentMd5 = headers.getFirst("Content-MD5");
        if (contentMd5 != null && !contentMd5.equals(java.util.Base64.getEncoder().encodeToString(hexToBytes(md5(body))))) {
            return s3Error(400, "BadDigest", "The Content-MD5 you specified did not match what we received.");
        }
        return s3(exchange.getRequestMethod(), m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8), query, body);
    }

    // ---- Cognito Identity -----------------------------------------------------------------

    private Reply cognito(String action, byte[] body) {
        JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject reply = new JsonObject();
        // Any Logins in the request are ignored, and each call mints a new identity id. Cognito
        // instead returns the identity already linked to the logins it is given.
        if (action.equals("GetId")) {
            String pool = request.has("IdentityPoolId") ? request.get("IdentityPoolId").getAsString() : null;
            if (!pools.contains(pool)) {
                return cognitoError("ResourceNotFoundException", "IdentityPool '" + pool + "' not found.");
            }
            String identityId = pool.substring(0, pool.indexOf(':') + 1) + UUID.randomUUID();
            identities.put(identityId, pool);
            reply.addProperty("IdentityId", identityId);
        } else if (action.equals("GetCredentialsForIdentity")) {
            String identityId = request.has("IdentityId") ? request.get("IdentityId").getAsString() : null;
            if (!identities.containsKey(identityId)) {
                return cognitoError("ResourceNotFoundException", "Identity '" + identityId + "' not found.");
            }
            // The key carries no role or policy, so any live key may write to both named buckets,
            // whichever pool its identity came from. Cognito credentials are limited by the IAM
            // role of the identity.
            Credentials issued = new Credentials();
            String accessKeyId = "ASIA" + newKey(8);
            issued.secretKey = newKey(20);
            issued.sessionToken = newKey(32);
            issued.expiresAt = System.currentTimeMillis() + CREDENTIALS_LIFETIME;
            credentials.put(accessKeyId, issued);
            JsonObject values = new JsonObject();
            values.addProperty("AccessKeyId", accessKeyId);
            values.addProperty("SecretKey", issued.secretKey);
            values.addProperty("SessionToken", issued.sessionToken);
            values.addProperty("Expiration", issued.expiresAt / 1000.0);
            reply.addProperty("IdentityId", identityId);
            reply.add("Credentials", values);
        } else {
            return cognitoError("UnknownOperationException", action);
        }
        return new Reply(200, "application/x-amz-json-1.1", reply.toString());
    }

    private static Reply cognitoError(String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("__type", type);
        error.addProperty("message", message);
        Reply reply = new Reply(400, "application/x-amz-json-1.1", error.toString());
        reply.headers.put("x-amzn-ErrorType", type);
        return reply;
    }

    // ---- S3 -------------------------------------------------------------------------------

    /** Null when the request carries a live access key handed out by GetCredentialsForIdentity and its session token. */
    private String checkCredentials(Headers headers) {
        String authorization = String.valueOf(headers.getFirst("Authorization"));
        Matcher key = Pattern.compile("Credential=([^/]+)/|^AWS ([^:]+):").matcher(authorization);
        if (!key.find()) {
            return "No credentials";
        }
        Credentials issued = credentials.get(key.group(1) != null ? key.group(1) : key.group(2));
        // An expired key is refused with the same 403 InvalidAccessKeyId as an unknown one, where
        // S3 reports an expired session token as ExpiredToken.
        if (issued == null || issued.expiresAt < System.currentTimeMillis()) {
            return "The AWS Access Key Id you provided does not exist in our records.";
        }
        if (!issued.sessionToken.equals(headers.getFirst("x-amz-security-token"))) {
            return "The provided token is malformed or otherwise invalid.";
        }
        return null;
    }

    /** The payload of an aws-chunked body: "size;chunk-signature=...\r\n" data "\r\n", up to a chunk of size 0. */
    private static byte[] decodeChunks(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = at;
            while (lineEnd + 1 < body.length && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static Reply s3Error(int status, String code, String message) {
        return new Reply(status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code
                + "</Code><Message>" + message + "</Message></Error>");
    }

    private static Reply xml(String body) {
        return new Reply(200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body);
    }

    private static Reply withETag(Reply reply, String eTag) {
        reply.headers.put("ETag", "\"" + eTag + "\"");
        return reply;
    }

    private Reply s3(String method, String bucket, String key, Map<String, String> query, byte[] body) {
        String uploadId = query.get("uploadId");
        Multipart multipart = uploadId == null ? null : multiparts.get(uploadId);
        if (uploadId != null && (multipart == null || !multipart.bucket.equals(bucket) || !multipart.key.equals(key))) {
            return s3Error(404, "NoSuchUpload", "The specified upload does not exist.");
        }
        switch (method) {
            case "PUT":
                if (multipart != null) {
                    // The part number is not checked against S3's range of 1 to 10000. A request
                    // without partNumber fails to parse here instead of getting an S3 error reply.
                    int partNumber = Integer.parseInt(query.get("partNumber"));
                    multipart.parts.put(partNumber, body);
                    return withETag(new Reply(200, "application/xml", new byte[0]), md5(body));
                }
                objects.put(bucket + "/" + key, body);
                return withETag(new Reply(200, "application/xml", new byte[0]), md5(body));
            case "POST":
                if (query.containsKey("uploads")) {
                    Multipart started = new Multipart();
                    started.bucket = bucket;
                    started.key = key;
                    String id = newKey(24);
                    multiparts.put(id, started);
                    return xml("<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key
                            + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
                }
                if (multipart != null) {
                    return complete(uploadId, multipart, new String(body, StandardCharsets.UTF_8));
                }
                break;
            case "DELETE":
                if (multipart != null) {
                    multiparts.remove(uploadId);
                } else {
                    objects.remove(bucket + "/" + key);
                }
                return new Reply(204, "application/xml", new byte[0]);
            // GET and HEAD are not served, so reading an object back over HTTP gets 405 here,
            // unlike S3. The server reads stored objects through object() instead.
            default:
                break;
        }
        return s3Error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
    }

    /** Puts the object together from the listed parts, each matching the ETag it was given. */
    private Reply complete(String uploadId, Multipart multipart, String request) {
        // The parts are joined in the order they are listed, with no check that the numbers ascend
        // and no minimum part size. S3 refuses the first case with InvalidPartOrder and parts
        // under 5 MiB, other than the last, with EntityTooSmall.
        Matcher part = Pattern.compile("<PartNumber>(\\d+)</PartNumber>\\s*<ETag>\"?([0-9a-fA-F]+)\"?</ETag>").matcher(request);
        ByteArrayOutputStream object = new ByteArrayOutputStream();
        ByteArrayOutputStream digests = new ByteArrayOutputStream();
        int count = 0;
        while (part.find()) {
            byte[] data = multipart.parts.get(Integer.parseInt(part.group(1)));
            if (data == null || !md5(data).equalsIgnoreCase(part.group(2))) {
                return s3Error(400, "InvalidPart", "One or more of the specified parts could not be found.");
            }
            object.writeBytes(data);
            digests.writeBytes(hexToBytes(md5(data)));
            count++;
        }
        if (count == 0) {
            return s3Error(400, "MalformedXML", "The XML you provided was not well-formed.");
        }
        objects.put(multipart.bucket + "/" + multipart.key, object.toByteArray());
        multiparts.remove(uploadId);
        String eTag = md5(digests.toByteArray()) + "-" + count;
        return xml("<CompleteMultipartUploadResult><Bucket>" + multipart.bucket + "</Bucket><Key>" + multipart.key
                + "</Key><ETag>\"" + eTag + "\"</ETag></CompleteMultipartUploadResult>");
    }
}
