/*
 * Limits int sound arguments, as in playSound, to the three MediaActionSound cues; lint checks
 * callers, and source retention keeps the annotation out of compiled classes.
 */
package com.zalrotia.sdk.utils;

import android.media.MediaActionSound;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({NativeSoundType.SHUTTER_CLICK, NativeSoundType.START_VIDEO_RECORDING, NativeSoundType.STOP_VIDEO_RECORDING})
@Retention(RetentionPolicy.SOURCE)
public @interface NativeSoundType {
    int SHUTTER_CLICK = MediaActionSound.SHUTTER_CLICK;
    int START_VIDEO_RECORDING = MediaActionSound.START_VIDEO_RECORDING;
    int STOP_VIDEO_RECORDING = MediaActionSound.STOP_VIDEO_RECORDING;
}
