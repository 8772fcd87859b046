/*
 * Parses sample server JSON with BaseModel's shared Gson into the photo, video and attachment
 * media classes and into the Photo and Attachment upload replies. The assertions check that
 * snake_case keys such as video_first_frame, hls_url, uuid_hash and uploading_key reach their
 * getters. Every sample is a string literal passed through the parse helper.
 */
package restmodule.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The server's JSON (backend.md) read through the app's Gson: ticket media renditions, and the
 * replies to photo and attachment creation that the upload service reads its S3 keys from.
 */
public class MediaJsonTest {

    /**
     * Parsing goes through BaseModel.getGson() rather than a new Gson, so the naming rules and
     * adapters on that instance apply as they do in the app.
     */
    private static <T> T parse(String json, Class<T> type) {
        return BaseModel.getGson().fromJson(json, type);
    }

    @Test
    public void ticketMediaRenditionsParse() {
        // Three media classes share the name Content in different packages, so each one is written
        // fully qualified.
        restmodule.models.ticket.photos.Content photo = parse("{\"id\":1,\"content_type\":\"image/jpeg\","
                + "\"view\":{\"origin\":{\"url\":\"o\",\"ready\":true},\"large\":{\"url\":\"l\",\"ready\":true},"
                + "\"medium\":{\"url\":\"m\",\"ready\":true},\"small\":{\"url\":\"s\",\"ready\":true},"
                + "\"mobile_small\":{\"url\":\"ms\",\"ready\":true}},\"download\":{\"url\":\"d\",\"ready\":true}}",
                restmodule.models.ticket.photos.Content.class);
        assertEquals("l", photo.getView().getLarge().getUrl());
        assertEquals("m", photo.getView().getMedium().getUrl());
        assertEquals("s", photo.getView().getSmall().getUrl());
        assertTrue(photo.getDownload().getReady());

        restmodule.models.ticket.video.Content video = parse("{\"id\":2,\"content_type\":\"video/mp4\","
                + "\"view\":{\"video_first_frame\":{\"url\":\"f\",\"ready\":true}},"
                + "\"playback\":{\"hls_url\":\"http://h/index.m3u8\",\"ready\":true}}",
                restmodule.models.ticket.video.Content.class);
        assertEquals("f", video.getView().getVideoFirstFrame().getUrl());
        assertTrue(video.getView().getVideoFirstFrame().getReady());
        assertEquals("http://h/index.m3u8", video.getPlayback().getHlsUrl());
        assertTrue(video.getPlayback().getReady());

        restmodule.models.ticket.attachment.Content attachment = parse("{\"id\":3,\"content_type\":\"application/pdf\","
                + "\"download\":{\"url\":\"host/path.pdf\",\"ready\":true}}",
                restmodule.models.ticket.attachment.Content.class);
        assertEquals("host/path.pdf", attachment.getDownload().getUrl());
    }

    @Test
    public void uploadRepliesParse() {
        // The getter names differ from the JSON keys: uploading_key is read through getAwsKey, and
        // uploading_signature through getAwsSignature.
        Photo photo = parse("{\"id\":1,\"uuid_hash\":\"p-uuid\",\"uploading_key\":\"uploads/p.jpg\","
                + "\"uploading_policy\":\"pol\",\"uploading_signature\":\"sig\"}", Photo.class);
        assertEquals(Integer.valueOf(1), photo.getId());
        assertEquals("p-uuid", photo.getPhotoUUID());
        assertEquals("uploads/p.jpg", photo.getAwsKey());
        assertEquals("sig", photo.getAwsSignature());

        // Unlike the Photo reply, the Attachment reply nests uuid_hash inside an uploading object,
        // while the key and policy stay at the top level.
        Attachment attachment = parse("{\"id\":3,\"uploading\":{\"uuid_hash\":\"a-uuid\"},"
                + "\"uploading_key\":\"uploads/a.pdf\",\"uploading_policy\":\"pol\",\"uploading_signature\":\"sig\"}",
                Attachment.class);
        assertEquals("a-uuid", attachment.getUploading().getUuidHash());
        assertEquals("uploads/a.pdf", attachment.getKey());
        assertEquals("pol", attachment.getPolicy());
    }
}
