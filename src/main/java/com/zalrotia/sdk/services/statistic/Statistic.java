/*
 * Holds one snapshot of upload progress: file counts, total and uploaded bytes, start time, speed
 * and a status message. The nested Builder gathers values and hands itself to the private
 * constructor, which copies them in through the setters. getEstimateTime turns the bytes left and
 * the speed into a remaining time. toString writes every field out as JSON.
 */
package com.zalrotia.sdk.services.statistic;

import com.google.gson.Gson;

public class Statistic {
    private int totalFiles;
    private int uploadedFiles;
    private long sizeTotal;
    private long sizeUploaded;
    private long start;
    private long speed;
    private String information;

    /**
     * Only reachable through Builder.build(). Fields the builder never set keep their defaults: 0
     * for numbers and null for information.
     */
    private Statistic(Builder builder) {
        setTotalFiles(builder.totalFiles);
        setUploadedFiles(builder.uploadedFiles);
        setSizeTotal(builder.sizeTotal);
        setSizeUploaded(builder.sizeUploaded);
        setStart(builder.start);
        setSpeed(builder.speed);
        setInformation(builder.information);
    }



    public int getTotalFiles() {
        return totalFiles;
    }

    public void setTotalFiles(int totalFiles) {
        this.totalFiles = totalFiles;
    }

    public int getUploadedFiles() {
        return uploadedFiles;
    }

    public void setUploadedFiles(int uploadedFiles) {
        this.uploadedFiles = uploadedFiles;
    }

    public long getSizeTotal() {
        return sizeTotal;
    }

    public void setSizeTotal(long sizeTotal) {
        this.sizeTotal = sizeTotal;
    }

    public long getSizeUploaded() {
        return sizeUploaded;
    }

    public void setSizeUploaded(long sizeUploaded) {
        this.sizeUploaded = sizeUploaded;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }


    /**
     * Returns the remaining time in milliseconds, treating speed as bytes per second. Zero bytes
     * left or zero speed gives 0. Otherwise speed is divided down to bytes per millisecond with
     * integer division, and any result under 1000 is raised to 1000. Example: 10_000_000 total,
     * 4_000_000 uploaded, speed 2_000 gives 6_000_000 / 2 = 3_000_000 ms.
     */
    public long getEstimateTime() {
        if (sizeTotal - sizeUploaded == 0)
            return 0;

        if (speed == 0)
            return 0;

        long estimateTime = (sizeTotal - sizeUploaded) / (speed / 1000);

        if (estimateTime < 1 * 1000)
            return 1 * 1000;

        return estimateTime;
    }

    public void toLog() {
    }

    public String getInformation() {
        return information;
    }

    public void setInformation(String information) {
        this.information = information;
    }

    @Override
    public String toString() {
        // Gson reads the fields by reflection, so all seven values, including nulls as Gson
        // handles them, appear in the text.
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Each setter stores one value and returns the same builder for chaining. Calling build()
     * again makes another independent Statistic from the current values.
     */
    public static final class Builder {
        private int totalFiles;
        private int uploadedFiles;
        private long sizeTotal;
        private long sizeUploaded;
        private long start;
        private long speed;
        private String information;

        public Builder() {
        }


        public Builder totalFiles(int val) {
            totalFiles = val;
            return this;
        }

        public Builder uploadedFiles(int val) {
            uploadedFiles = val;
            return this;
        }

        public Builder sizeTotal(long val) {
            sizeTotal = val;
            return this;
        }

        public Builder sizeUploaded(long val) {
            sizeUploaded = val;
            return this;
        }

        public Builder start(long val) {
            start = val;
            return this;
        }

        public Builder speed(long val) {
            speed = val;
            return this;
        }

        public Builder information(String val) {
            information = val;
            return this;
        }

        public Statistic build() {
            return new Statistic(this);
        }
    }
}
