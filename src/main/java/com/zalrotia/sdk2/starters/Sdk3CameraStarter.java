/*
 * A Camera2Starter preset whose constructor hands Sdk3CameraActivity to the parent as the activity
 * to launch.
 */
package com.zalrotia.sdk2.starters;

import camera2.Camera2Starter;

import com.zalrotia.sdk2.activities.camera2.Sdk3CameraActivity;

public class Sdk3CameraStarter extends Camera2Starter {

    public Sdk3CameraStarter() {
        super(Sdk3CameraActivity.class);
    }
}
