// Stand-in for the resource ids of Sceneform's ux library (com.google.ar.sceneform.ux.R).
package com.google.ar.sceneform.ux;

import android.view.View;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        /** The ArSceneView inside an ArFragment's view. */
        public static final int sceneform_ar_scene_view = View.generateViewId();
        /** The instruction area above the scene (declared in the app's ids). */
        public static final int sceneform_hand_layout = com.zalrotia.sdk2.R.id.sceneform_hand_layout;
    }
}
