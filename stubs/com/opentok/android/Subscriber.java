// Stand-in for OpenTok's com.opentok.android.Subscriber (the OpenTok Android SDK is not served).
package com.opentok.android;

import android.content.Context;

/**
 * A subscriber built for one stream.
 */
public class Subscriber extends SubscriberKit {

    private Subscriber(Stream stream) {
        super(stream);
    }

    public static class Builder {
        private final Stream stream;

        /**
         * The context is ignored in this stub; the SDK's builder uses it for the subscriber's
         * video view.
         */
        public Builder(Context context, Stream stream) {
            this.stream = stream;
        }

        public Subscriber build() {
            return new Subscriber(stream);
        }
    }
}
