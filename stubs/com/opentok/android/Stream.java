// Stand-in for OpenTok's com.opentok.android.Stream (the OpenTok Android SDK is not served).
package com.opentok.android;

/**
 * A published stream of a session, identified by its id and owned by one connection.
 */
public class Stream {
    private final String streamId;
    private final Connection connection;
    final PublisherKit publisher;

    Stream(String streamId, Connection connection, PublisherKit publisher) {
        this.streamId = streamId;
        this.connection = connection;
        this.publisher = publisher;
    }

    public String getStreamId() {
        return streamId;
    }

    public Connection getConnection() {
        return connection;
    }
}
