/*
 * Holds one exported call as five strings, set once in the constructor and only read afterwards.
 * CommonsFunc.parseCallLog fills it, and insertCallLogToLocal turns the numeric strings back into
 * numbers.
 */
package com.galvator.transferdata.model;

/**
 * One call of the exported call log. The fields hold the text values of the keys that
 * VCardHelper.getCallLog writes: phone, type, date (milliseconds), duration (seconds) and name.
 */
public class CallLogModel {
    private String phone;
    private String type;
    private String date;
    private String duration;
    private String name;

    /**
     * The values stay as text, so a type, date or duration that is not a number only shows up when
     * insertCallLogToLocal parses it and falls back to a default.
     */
    public CallLogModel(String phone, String type, String date, String duration, String name) {
        this.phone = phone;
        this.type = type;
        this.date = date;
        this.duration = duration;
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public String getType() {
        return type;
    }

    public String getDate() {
        return date;
    }

    public String getDuration() {
        return duration;
    }

    public String getName() {
        return name;
    }
}
