/*
 * Deprecated mutable holder for one availability entry: a time and a day as strings, plus the
 * showDate and showLastLine flags. The constructor sets all four values, and each has a plain
 * getter and setter with no validation.
 */
package com.zalrotia.sdk2.model;

@Deprecated
public class Availability {

    private String time;
    private String day;
    private boolean showDate;
    private boolean showLastLine;

    public Availability(String time, String day, boolean showDate, boolean showLastLine) {
        this.time = time;
        this.day = day;
        this.showDate = showDate;
        this.showLastLine = showLastLine;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public boolean isShowDate() {
        return showDate;
    }

    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    public boolean isShowLastLine() {
        return showLastLine;
    }

    public void setShowLastLine(boolean showLastLine) {
        this.showLastLine = showLastLine;
    }
}
