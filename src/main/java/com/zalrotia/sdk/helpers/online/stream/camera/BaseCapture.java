package com.zalrotia.sdk.helpers.online.stream.camera;

import com.opentok.android.BaseVideoCapturer;

/**
 * Base of the stream's video capturers (camera and screen): an OpenTok capturer that a publisher
 * starts and stops and that hands it each captured frame.
 */
public abstract class BaseCapture extends BaseVideoCapturer {
}
