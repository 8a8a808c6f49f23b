/*
 * Broadcast receiver with an empty onReceive, so any broadcast delivered to it is accepted and
 * ignored.
 */
package com.galvator.transferdata.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

@SuppressWarnings("SameReturnValue")
public class MmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
