/*
 * Deprecated mutable holder for a ticket's display values: its number and date as strings, a sync
 * percentage, a size, and whether the upload finished. The constructor sets every field, and each
 * field has a plain getter and setter. No range is checked, so syncPercents is not held to 0
 * through 100.
 */
package com.zalrotia.sdk2.model;

@Deprecated
public class Ticket {

    private String number;
    private String date;
    private int syncPercents;
    private double size;
    private boolean fullyUploaded;

    public Ticket(String number, String date, int syncPercents, double size, boolean fullyUploaded) {
        this.number = number;
        this.date = date;
        this.syncPercents = syncPercents;
        this.size = size;
        this.fullyUploaded = fullyUploaded;
    }

    public boolean isFullyUploaded() {
        return fullyUploaded;
    }

    public void setFullyUploaded(boolean fullyUploaded) {
        this.fullyUploaded = fullyUploaded;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getSyncPercents() {
        return syncPercents;
    }

    public void setSyncPercents(int syncPercents) {
        this.syncPercents = syncPercents;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }
}
