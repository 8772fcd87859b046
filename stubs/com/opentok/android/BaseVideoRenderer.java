// Stand-in for OpenTok's com.opentok.android.BaseVideoRenderer (the OpenTok Android SDK is not served).
package com.opentok.android;

/**
 * Style keys and values of a publisher's or subscriber's video view.
 */
public abstract class BaseVideoRenderer {
    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";
}
