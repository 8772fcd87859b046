// Stand-in for Sceneform's TransformationSystem (com.google.ar.sceneform.ux).
package com.google.ar.sceneform.ux;

import android.util.DisplayMetrics;

/** The touch gestures of an ArFragment's scene; it holds the screen metrics they are measured in. */
public class TransformationSystem {
    private final DisplayMetrics displayMetrics;

    /**
     * Records metrics only; recognises no gestures.
     */
    public TransformationSystem(DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }

    public DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }
}
