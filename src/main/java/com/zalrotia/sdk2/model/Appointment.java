package com.zalrotia.sdk2.model;

/**
 * One row of the appointments list: either a day header or a claim with its address, with or
 * without the divider line under it.
 */
public class Appointment {

    private final String day;
    private final String claimNumber;
    private final String address;
    /**
     * showDate marks a day-header row. showLastLine tells whether the divider is drawn under the
     * row.
     */
    private final boolean showDate;
    private final boolean showLastLine;

    /**
     * All fields are final; a changed row means a new Appointment.
     */
    public Appointment(String day, String claimNumber, String address, boolean showDate, boolean showLastLine) {
        this.day = day;
        this.claimNumber = claimNumber;
        this.address = address;
        this.showDate = showDate;
        this.showLastLine = showLastLine;
    }

    public String getDay() {
        return day;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    public String getAddress() {
        return address;
    }

    public boolean isShowDate() {
        return showDate;
    }

    public boolean isShowLastLine() {
        return showLastLine;
    }
}
