package com.zalrotia.sdk2.common;

import android.Manifest;

import com.zalrotia.sdk2.net.Net;
import com.zalrotia.sdk2.net.SelfServiceNetManager;

/**
 * What the SelfService flavour (BuildConfig.FLAVOR) plugs in: its Net and the runtime permissions
 * the splash and permission screens ask for.
 */
public class Injection {

    /**
     * MainNetManager rejects the deep-link and self-service calls, so this flavour uses the
     * self-service build of Net.
     */
    public static Net injectNet(LvgBaseApplication application) {
        // Each call makes a new manager.
        return new SelfServiceNetManager();
    }

    /**
     * Location for capture metadata, camera and microphone for photos, video and calls, phone
     * state for the device id and call detection, storage for the gallery.
     */
    public static String[] injectPermissions() {
        // A new array on each call, so a caller may change it without affecting the next caller.
        return new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
    }
}
