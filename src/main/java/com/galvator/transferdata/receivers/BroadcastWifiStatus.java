/*
 * Responds to a broadcast by checking the currently active network and, when that network is
 * Wi-Fi, asking ConnectActivity to create a QR code from the receiving context; in any other case
 * it only logs.
 */
package com.galvator.transferdata.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.galvator.transferdata.view.activity.ConnectActivity;

public class BroadcastWifiStatus extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        // A null result means there is no active network at all, and it is handled the same way as
        // a connection that is not Wi-Fi.
        if (mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI) {
            Log.d("WifiReceiver", "Have Wifi Connection");
            ConnectActivity.createQRCode(context);
        } else {
            Log.d("WifiReceiver", "Don't have Wifi Connection");
        }
    }
}
