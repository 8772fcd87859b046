package com.zalrotia.old_streaming_library.streaming.surfacehandler;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The surface a stream's camera preview is drawn on.
 */
public class SurfaceView extends android.view.SurfaceView {

    public SurfaceView(Context context) {
        super(context);
    }

    /**
     * This constructor is the one used when the view is inflated from a layout.
     */
    public SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
