// Stand-in for OpenTok's com.opentok.android.PublisherKit (the OpenTok Android SDK is not served).
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Publishes the frames of its capturer (and the audio flag) into the session it is published to.
 * The session calls the listener on the main thread.
 */
public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    private final BaseVideoCapturer capturer;
    private final boolean videoTrack;
    private final View view;
    private final Map<String, String> styles = new HashMap<>();
    private boolean publishAudio;
    private boolean capturerInitialized;
    private PublisherListener publisherListener;
    private Session session;
    private Stream stream;

    PublisherKit(Context context, BaseVideoCapturer capturer, boolean videoTrack, boolean audioTrack) {
        this.capturer = capturer;
        this.videoTrack = videoTrack;
        this.publishAudio = audioTrack;
        // A plain black view; OpenTok's view renders the captured video.
        view = new View(context);
        view.setBackgroundColor(Color.BLACK);
        // Without a capturer this stub sends no video; OpenTok's Publisher falls back to the
        // device camera.
        if (capturer != null) {
            capturer.setFrameListener((width, height, bytes) -> {
                if (session != null && stream != null && this.videoTrack) {
                    session.deliverFrame(stream, bytes);
                }
            });
        }
    }

    public void setPublisherListener(PublisherListener publisherListener) {
        this.publisherListener = publisherListener;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    /**
     * Sets a style of the video view, e.g. STYLE_VIDEO_SCALE to STYLE_VIDEO_FILL.
     */
    public void setStyle(String key, String value) {
        styles.put(key, value);
    }

    /**
     * The view that shows the published video.
     */
    public View getView() {
        return view;
    }

    /** Called by the session when it publishes this publisher: the capturer starts. */
    void startPublishing(Session session, Stream stream) {
        this.session = session;
        this.stream = stream;
        if (capturer != null && videoTrack) {
            if (!capturerInitialized) {
                capturer.init();
                capturerInitialized = true;
            }
            capturer.startCapture();
        }
    }

    /** Called by the session when it unpublishes this publisher: the capturer stops. */
    Stream stopPublishing() {
        Stream stopped = stream;
        if (capturer != null && videoTrack && capturer.isCaptureStarted()) {
            capturer.stopCapture();
        }
        session = null;
        stream = null;
        return stopped;
    }

    PublisherListener getPublisherListener() {
        return publisherListener;
    }
}
