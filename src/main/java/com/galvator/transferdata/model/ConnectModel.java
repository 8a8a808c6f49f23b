/*
 * Describes the peer for pairing: one phone fills it and Gson writes it as the QR text, and the
 * other reads the same keys back. Both sides therefore depend on the four serialized names. The
 * setters replace values freely, and nothing checks their form.
 */
package com.galvator.transferdata.model;

import com.google.gson.annotations.SerializedName;

/**
 * The peer device. Gson turns it into the QR text, and ConnectActivity.onActivityResult on the
 * other phone reads the keys "name", "ip", "device" and "wifiname" back, so the serialized names
 * must stay exactly these. The fields start as "" so every key is always written (Gson leaves out
 * null fields) and getDevice().equals(...) never meets null before a peer is known.
 */
public class ConnectModel {
    @SerializedName("name")
    private String nameDevice = "";

    /**
     * The address the file transfers go to; AsyncGetAllContact passes getIp of
     * MainActivity.mDeviceConnect to TransfersHelper.sendFile.
     */
    @SerializedName("ip")
    private String ip = "";

    /**
     * "android" or "iphone".
     */
    @SerializedName("device")
    private String device = "";

    /**
     * The Wi-Fi name the device is on, or "-1" when it is not on Wi-Fi.
     */
    @SerializedName("wifiname")
    private String wifi = "";

    public String getNameDevice() {
        return nameDevice;
    }

    public void setNameDevice(String nameDevice) {
        this.nameDevice = nameDevice;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getWifi() {
        return wifi;
    }

    public void setWifi(String wifi) {
        this.wifi = wifi;
    }
}
