package com.zalrotia.sdk2.model;

/**
 * An audio recording of a claim as the audio list shows it; syncPersent is the upload progress in
 * percent.
 */
public class AudioEntity {

    private final int id;
    private final String claimNumber;
    private final String date;
    private final String title;
    private final String videoLength;
    private final String url;
    /**
     * Final like every field, so new upload progress means a new entity.
     */
    private final int syncPersent;

    /**
     * Only some of the values have getters here.
     */
    public AudioEntity(int id, String claimNumber, String date, String title, String videoLength, String url, int syncPersent) {
        this.id = id;
        this.claimNumber = claimNumber;
        this.date = date;
        this.title = title;
        this.videoLength = videoLength;
        this.url = url;
        this.syncPersent = syncPersent;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    public String getDate() {
        return date;
    }

    public String getVideoLength() {
        return videoLength;
    }

    public int getSyncPersent() {
        return syncPersent;
    }
}
