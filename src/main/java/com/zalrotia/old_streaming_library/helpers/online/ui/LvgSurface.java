/*
 * A surface view that uses holder callbacks, registered in its constructor, to track whether its
 * drawing surface currently exists, so callers can poll isReady.
 */
package com.zalrotia.old_streaming_library.helpers.online.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.zalrotia.old_streaming_library.streaming.surfacehandler.SurfaceView;
import com.zalrotia.sdk.utils.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class LvgSurface extends SurfaceView {

    /**
     * Written by the surface callbacks and read through isReady; AtomicBoolean makes each write
     * visible to reads on other threads.
     */
    private AtomicBoolean isReady = new AtomicBoolean(false);

    public LvgSurface(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.d("LvgStreamActivity", "Surface is created");
                isReady.set(true);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Size or format changes leave readiness untouched; only creation and destruction
                // change it.
                Log.d("LvgStreamActivity", "Surface is change");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.d("LvgStreamActivity", "Surface is destroyed");
                isReady.set(false);
            }
        });
    }

    public boolean isReady() {
        return isReady.get();
    }


}
