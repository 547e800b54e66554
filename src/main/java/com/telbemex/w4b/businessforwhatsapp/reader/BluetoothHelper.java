/*
 * Tracks whether a Bluetooth headset is connected by overriding the connection callbacks of
 * BluetoothStateListener. Only the headset callbacks change state; the SCO audio callbacks only
 * log.
 */
package com.telbemex.w4b.businessforwhatsapp.reader;

import android.content.Context;
import android.util.Log;

public class BluetoothHelper extends BluetoothStateListener {

    /**
     * The flag holds only the most recent headset callback and starts false until the first
     * connect event arrives.
     */
    boolean headsetConnected = false;

    public BluetoothHelper(Context context) {super(context);}

    @Override
    public void onHeadsetConnected() {
        Log.d("BluetoothHelper", "onHeadsetDisconnected");
        headsetConnected = true;
    }

    @Override
    public void onHeadsetDisconnected() {
        Log.d("BluetoothHelper", "onHeadsetDisconnected");
        headsetConnected = false;
    }

    @Override
    public void onScoAudioDisconnected() {
        Log.d("BluetoothHelper", "onScoAudioDisconnected");
    }

    @Override
    public void onScoAudioConnected() {
        Log.d("BluetoothHelper", "onScoAudioConnected");
    }
}
