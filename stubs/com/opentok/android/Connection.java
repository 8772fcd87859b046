// Stand-in for OpenTok's com.opentok.android.Connection (the OpenTok Android SDK is not served).
package com.opentok.android;

/**
 * One client's connection to a session, with the data the server put in its token.
 */
public class Connection {
    final String connectionId;
    private final String data;

    Connection(String connectionId, String data) {
        this.connectionId = connectionId;
        this.data = data;
    }

    /**
     * The connection data of the token; null when the token carries none.
     */
    public String getData() {
        return data;
    }
}
