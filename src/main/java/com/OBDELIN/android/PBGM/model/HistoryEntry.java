package com.OBDELIN.android.PBGM.model;

/**
 * One row of the month list: day of month, HH:mm, the value in mg/dL as text, and the meal label
 * (null when the reading has no meal).
 */
public class HistoryEntry {

    private final String day;
    private final String time;
    private final String value;
    private final String type;

    /**
     * Values are stored as given; none is parsed or checked, and type may be null.
     */
    public HistoryEntry(String day, String time, String value, String type) {
        this.day = day;
        this.time = time;
        this.value = value;
        this.type = type;
    }

    public String getDay() {
        return day;
    }

    public String getTime() {
        return time;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
