/*
 * Ties a DeviceStateReceiver to one listener: the constructor registers it at once and
 * unregister() takes it off. The two headset queries ask the AudioManager on each call and keep
 * nothing.
 */
package com.tencent.qqlive.multimedia.tvkcommon.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * Watches the device for a player: registers a DeviceStateReceiver for its listener until
 * unregister(), and tells which headsets are plugged in now.
 */
public class PlayerThreadHolder {
    private final Context context;
    private DeviceStateReceiver receiver;

    public PlayerThreadHolder(Context context, DeviceStateReceiver.HeadsetListener listener) {
        // The application context outlives any activity the caller passes, so the registration
        // keeps no activity alive.
        this.context = context.getApplicationContext();
        this.receiver = new DeviceStateReceiver(listener);
        this.context.registerReceiver(receiver, DeviceStateReceiver.filter());
    }

    public boolean isWiredHeadsetPlugged() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audio != null && audio.isWiredHeadsetOn();
    }

    public boolean isBluetoothHeadsetPlugged() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audio != null && (audio.isBluetoothA2dpOn() || audio.isBluetoothScoOn());
    }

    public void unregister() {
        // Clearing the field makes a second call do nothing; unregistering the same receiver twice
        // would throw.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
