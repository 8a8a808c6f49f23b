package com.galvator.transferdata.presenter;

import android.content.Context;
import android.widget.Button;

/**
 * Implemented by MainActivity. The tab fragments cast their activity to it to wire the send bar
 * and to start the SMS restore.
 */
public interface InterfaceSend {
    /**
     * Sets up the send bar's buttons for the current tab.
     */
    void SendFile(Context context, Button cancel, Button send);

    /**
     * Restores received SMS, asking first to become the default SMS app when needed.
     */
    void BackupSMS();
}
