/*
 * A receiver registered with filter() turns each of three broadcasts into one call on the listener
 * given at construction. It keeps no state of its own, so the listener must read anything further
 * itself, such as the new network state.
 */
package com.tencent.qqlive.multimedia.tvkcommon.utils;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;

/** Hands the device's headset and network broadcasts to a listener. */
public class DeviceStateReceiver extends BroadcastReceiver {

    /** What a player wants to know of the device. */
    public interface HeadsetListener {
        void onWiredHeadset(Context context, boolean plugged);

        void onBluetoothHeadset(Context context, boolean plugged);

        void onNetworkChanged(Context context);
    }

    private final HeadsetListener listener;

    public DeviceStateReceiver(HeadsetListener listener) {
        this.listener = listener;
    }

    /** The broadcasts this receiver answers. */
    public static IntentFilter filter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A headset broadcast without the state extra is ignored; state 1 means plugged, and 0 or
        // any other value means unplugged.
        if (AudioManager.ACTION_HEADSET_PLUG.equals(action) && intent.hasExtra("state")) {
            listener.onWiredHeadset(context, intent.getIntExtra("state", 0) == 1);
        } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // Only STATE_CONNECTED counts as plugged; connecting and disconnecting both report
            // false.
            listener.onBluetoothHeadset(context,
                    intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0) == BluetoothProfile.STATE_CONNECTED);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // The intent's extras are not passed on; the listener only learns that connectivity
            // changed.
            listener.onNetworkChanged(context);
        }
    }
}
