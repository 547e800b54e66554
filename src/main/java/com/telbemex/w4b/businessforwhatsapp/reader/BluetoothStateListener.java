/*
 * Turns system broadcasts into four callbacks: headset connection changes and SCO audio state
 * changes, each split into connected and disconnected. A subclass supplies the callbacks.
 * onServiceBound registers one receiver for both actions, and onServiceUnbound unregisters it. The
 * two calls must be paired, since unregisterReceiver throws IllegalArgumentException for a
 * receiver that was never registered. Intermediate states such as connecting or disconnecting
 * match neither branch and are ignored.
 */
package com.telbemex.w4b.businessforwhatsapp.reader;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Reports the Bluetooth headset's connection and its SCO audio state while the notification
 * listener is bound.
 */
public abstract class BluetoothStateListener {

    private final Context context;

    /**
     * Held in a field so the instance unregistered is the same one that was registered.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // A missing extra defaults to disconnected, so a headset broadcast without a state
                // reports a disconnect.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    onHeadsetConnected();
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    onHeadsetDisconnected();
                }
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                // Same default for SCO: a broadcast without the state extra calls
                // onScoAudioDisconnected.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    onScoAudioConnected();
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    onScoAudioDisconnected();
                }
            }
        }
    };

    public BluetoothStateListener(Context context) {
        this.context = context;
    }

    public abstract void onHeadsetConnected();

    public abstract void onHeadsetDisconnected();

    public abstract void onScoAudioConnected();

    public abstract void onScoAudioDisconnected();

    public void onServiceBound() {
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        context.registerReceiver(stateReceiver, filter);
    }

    public void onServiceUnbound() {
        context.unregisterReceiver(stateReceiver);
    }
}
