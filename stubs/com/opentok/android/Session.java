// Stand-in for OpenTok's com.opentok.android.Session (the OpenTok Android SDK is not served).
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A session that connects to no peer: connect() connects it (given a session id and a token),
 * publish() creates the publisher's stream, and no other client's stream ever arrives. A subscriber
 * of one of its own streams receives that stream's frames. The server archives the session while
 * a stream is published. Every listener is called on the main thread, after the call that causes
 * it has returned.
 */
public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface ArchiveListener {
        void onArchiveStarted(Session session, String id, String name);

        void onArchiveStopped(Session session, String id);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    public static class Builder {

        public enum TransportPolicy {
            All,
            Relay
        }

        private final String apiKey;
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.apiKey = apiKey;
            this.sessionId = sessionId;
        }

        /**
         * Media would go through a TURN relay only with Relay; this session sends no media out.
         */
        public Builder setIceRouting(TransportPolicy transportPolicy) {
            return this;
        }

        public Session build() {
            return new Session(apiKey, sessionId);
        }
    }

    private enum State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String apiKey;
    private final String sessionId;
    private final List<PublisherKit> publishers = new CopyOnWriteArrayList<>();
    private final List<SubscriberKit> subscribers = new CopyOnWriteArrayList<>();
    private SessionListener sessionListener;
    private ArchiveListener archiveListener;
    private SignalListener signalListener;
    private State state = State.DISCONNECTED;
    private Connection connection;
    private String archiveId;

    private Session(String apiKey, String sessionId) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionListener(SessionListener sessionListener) {
        this.sessionListener = sessionListener;
    }

    public void setArchiveListener(ArchiveListener archiveListener) {
        this.archiveListener = archiveListener;
    }

    /**
     * No peer sends signals, so the listener is kept but never called.
     */
    public void setSignalListener(SignalListener signalListener) {
        this.signalListener = signalListener;
    }

    /**
     * Connects with the given token; a missing api key, session id or token ends in onError.
     */
    public void connect(String token) {
        if (state != State.DISCONNECTED) {
            return;
        }
        state = State.CONNECTING;
        handler.post(() -> {
            if (state != State.CONNECTING) {
                return;
            }
            // Only emptiness is checked; OpenTok's server also rejects a malformed or expired
            // token.
            if (TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(sessionId)) {
                state = State.DISCONNECTED;
                sessionError(OpentokError.ErrorCode.InvalidSessionId, "Invalid session id or api key");
                return;
            }
            if (TextUtils.isEmpty(token)) {
                state = State.DISCONNECTED;
                sessionError(OpentokError.ErrorCode.AuthorizationFailure, "Invalid token");
                return;
            }
            state = State.CONNECTED;
            // The token's connection data is not read, so getData always gives null here; OpenTok
            // returns the data set when the token was made.
            connection = new Connection(UUID.randomUUID().toString(), null);
            if (sessionListener != null) {
                sessionListener.onConnected(this);
            }
        });
    }

    /**
     * Unpublishes every publisher, drops the subscribers and, when it was connected, reports
     * onDisconnected.
     */
    public void disconnect() {
        if (state == State.DISCONNECTED) {
            return;
        }
        boolean wasConnected = state == State.CONNECTED;
        for (PublisherKit publisher : publishers) {
            unpublish(publisher);
        }
        subscribers.clear();
        state = State.DISCONNECTED;
        connection = null;
        if (wasConnected) {
            handler.post(() -> {
                if (sessionListener != null) {
                    sessionListener.onDisconnected(this);
                }
            });
        }
    }

    /**
     * Publishes into the connected session: the publisher's capturer starts and its stream is
     * created. Before the session is connected the publisher gets onError.
     */
    public void publish(PublisherKit publisher) {
        if (state != State.CONNECTED) {
            handler.post(() -> {
                if (publisher.getPublisherListener() != null) {
                    publisher.getPublisherListener().onError(publisher, new OpentokError(OpentokError.Domain.PublisherErrorDomain,
                            OpentokError.ErrorCode.SessionNotConnected, "The session is not connected", null));
                }
            });
            return;
        }
        if (publishers.contains(publisher)) {
            return;
        }
        Stream stream = new Stream(UUID.randomUUID().toString(), connection, publisher);
        publishers.add(publisher);
        publisher.startPublishing(this, stream);
        // An archive starts with the first stream here; OpenTok archives only when the app's
        // server starts one or the session is set to archive automatically.
        boolean startArchive = archiveId == null;
        if (startArchive) {
            archiveId = UUID.randomUUID().toString();
        }
        String startedArchiveId = archiveId;
        handler.post(() -> {
            if (publisher.getPublisherListener() != null) {
                publisher.getPublisherListener().onStreamCreated(publisher, stream);
            }
            if (startArchive && archiveListener != null) {
                archiveListener.onArchiveStarted(this, startedArchiveId, null);
            }
        });
    }

    /**
     * Stops a published publisher: its capturer stops, its stream is destroyed and the
     * subscribers of that stream are dropped. The archive stops with the last stream.
     */
    public void unpublish(PublisherKit publisher) {
        if (!publishers.remove(publisher)) {
            return;
        }
        Stream stream = publisher.stopPublishing();
        for (SubscriberKit subscriber : subscribers) {
            if (subscriber.getStream() == stream) {
                subscribers.remove(subscriber);
            }
        }
        String stoppedArchiveId = publishers.isEmpty() ? archiveId : null;
        if (stoppedArchiveId != null) {
            archiveId = null;
        }
        handler.post(() -> {
            if (publisher.getPublisherListener() != null) {
                publisher.getPublisherListener().onStreamDestroyed(publisher, stream);
            }
            if (stoppedArchiveId != null && archiveListener != null) {
                archiveListener.onArchiveStopped(this, stoppedArchiveId);
            }
        });
    }

    /**
     * Subscribes to a stream of this session; only the session's own streams exist.
     */
    public void subscribe(SubscriberKit subscriber) {
        if (state == State.CONNECTED && subscriber.getStream().publisher != null
                && publishers.contains(subscriber.getStream().publisher) && !subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public void unsubscribe(SubscriberKit subscriber) {
        subscribers.remove(subscriber);
    }

    /** A frame of a published stream reaches the subscribers of that stream. */
    void deliverFrame(Stream stream, int bytes) {
        for (SubscriberKit subscriber : subscribers) {
            if (subscriber.getStream() == stream) {
                subscriber.onFrame(bytes);
            }
        }
    }

    private void sessionError(OpentokError.ErrorCode errorCode, String message) {
        if (sessionListener != null) {
            sessionListener.onError(this, new OpentokError(OpentokError.Domain.SessionErrorDomain, errorCode, message, null));
        }
    }
}
