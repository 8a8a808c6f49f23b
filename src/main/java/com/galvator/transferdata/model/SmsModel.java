/*
 * Carries one SMS from CommonsFunc.getSMS, which fills it from the phone's store and writes it to
 * datas.sms with Gson, to parseSms and insertSMSToLocal on the receiving phone. The field names
 * are the JSON keys, so renaming one breaks reading files made by the other phone.
 */
package com.galvator.transferdata.model;

/**
 * One SMS as it is exported to datas.sms and written back into the SMS store of the receiving
 * phone. The fields carry the columns of the same names (address, body, date, type, read).
 */
public class SmsModel {
    private String address;
    private String body;
    /**
     * Milliseconds since the epoch.
     */
    private long date;
    /**
     * The message box: 1 inbox, 2 sent, and so on (Telephony.Sms.TYPE).
     */
    private int type;
    /**
     * 1 when the message has been read, otherwise 0.
     */
    private int read;

    /**
     * Lets Gson build instances through a no-argument constructor when parsing a list.
     */
    public SmsModel() {
    }

    public SmsModel(String address, String body, long date, int type, int read) {
        this.address = address;
        this.body = body;
        this.date = date;
        this.type = type;
        this.read = read;
    }

    public String getAddress() {
        return address;
    }

    public String getBody() {
        return body;
    }

    public long getDate() {
        return date;
    }

    public int getType() {
        return type;
    }

    public int getRead() {
        return read;
    }
}
