/*
 * Broadcast receiver that logs each broadcast it receives and passes the context to
 * ReaderUtils.startAlarmReceiver. Which broadcasts reach it is decided outside this code.
 */
package com.telbemex.w4b.businessforwhatsapp.reader.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telbemex.w4b.businessforwhatsapp.reader.ReaderUtils;

public class BootStartReceive extends BroadcastReceiver {

    final String logTag = "BootStartReceive";

    public BootStartReceive() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(logTag, "onReceive");
        ReaderUtils.startAlarmReceiver(context);

    }
}
