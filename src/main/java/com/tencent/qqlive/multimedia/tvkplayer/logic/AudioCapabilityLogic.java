/*
 * Registers one receiver for ACTION_HDMI_AUDIO_PLUG in the constructor, takes the sticky intent
 * returned there as the starting capabilities, and then compares each later broadcast with the
 * stored value, calling the listener only on a real change. release unregisters and clears the
 * receiver, so a second call does nothing.
 */
package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Follows the HDMI audio sink: the current capabilities from the sticky plug broadcast, and the
 * listener is told each time a plug or unplug changes them, until release.
 */
public class AudioCapabilityLogic {

    public interface AudioCapabilityListener {
        void onAudioCapabilitiesChanged(AudioCapabilities capabilities);
    }

    private final Context context;
    private final AudioCapabilityListener listener;
    private AudioCapabilities capabilities;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sticky intent replayed on registration was already read in the constructor, so
            // it is skipped here rather than reported twice.
            if (isInitialStickyBroadcast()) {
                return;
            }
            AudioCapabilities changed = AudioCapabilities.fromPlugIntent(intent);
            // Equality compares the sorted encodings and the channel count, so a repeated
            // broadcast for the same sink does not call the listener.
            if (!changed.equals(capabilities)) {
                capabilities = changed;
                listener.onAudioCapabilitiesChanged(changed);
            }
        }
    };

    public AudioCapabilityLogic(Context context, AudioCapabilityListener listener) {
        // The application context is kept so that release unregisters from the same context the
        // receiver was registered with.
        this.context = context.getApplicationContext();
        this.listener = listener;
        Intent sticky = this.context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
        capabilities = AudioCapabilities.fromPlugIntent(sticky);
    }

    public AudioCapabilities getCapabilities() {
        return capabilities;
    }

    public void release() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
