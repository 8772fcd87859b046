/*
 * Tallies the videos and photos captured during a stream and turns those counts into an activity
 * result code. putResultToIntent stores that code as an int extra under BUNDLE_STREAM_RESULT: any
 * non-zero count gives RESULT_OK, and no counts give RESULT_CANCELED.
 */
package com.zalrotia.sdk.activities.models;

import android.app.Activity;
import android.content.Intent;

import java.io.Serializable;

public class StreamActivityResult implements Serializable {

    public static String BUNDLE_STREAM_RESULT = "BUNDLE_STREAM_RESULT";

    private int videoCount = 0;
    private int photoCount = 0;
    private String tag = "";

    public int getVideoCount() {
        return videoCount;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    /**
     * Pre-increment, so the new count is returned: the first call on a fresh object returns 1.
     */
    public int incVideoCount() {
        return ++videoCount;
    }

    public int incPhotoCount() {
        return ++photoCount;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isHasResult() {
        return videoCount != 0 || photoCount != 0;
    }

    public Intent putResultToIntent(Intent intent) {
        return intent.putExtra(BUNDLE_STREAM_RESULT, getResultForActivity());
    }

    public int getResultForActivity() {
        return isHasResult() ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }
}
