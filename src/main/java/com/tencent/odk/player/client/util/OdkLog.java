/*
 * Each method reads the callback at call time, so setting or clearing it in StatConfig takes
 * effect from the next line on, and every line is tagged "OdkStat".
 */
package com.tencent.odk.player.client.util;

import android.util.Log;

import com.tencent.odk.player.LogCallback;
import com.tencent.odk.player.StatConfig;

/**
 * The stat SDK's log: lines go to the callback set with StatConfig.setLogCallback, else to
 * android.util.Log.
 */
public class OdkLog {
    private static final String TAG = "OdkStat";

    public static void info(String msg) {
        // Read once into a local, so a concurrent setLogCallback(null) cannot clear it between the
        // check and the call.
        LogCallback callback = StatConfig.getLogCallback();
        if (callback != null) {
            callback.onInfo(TAG, msg);
        } else {
            // String.valueOf passes a null message to Log as the text "null", while the callback
            // gets the message as given.
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void warn(String msg) {
        LogCallback callback = StatConfig.getLogCallback();
        if (callback != null) {
            callback.onWarn(TAG, msg);
        } else {
            Log.w(TAG, String.valueOf(msg));
        }
    }

    public static void error(String msg) {
        LogCallback callback = StatConfig.getLogCallback();
        if (callback != null) {
            callback.onError(TAG, msg);
        } else {
            Log.e(TAG, String.valueOf(msg));
        }
    }

    public static void error(String msg, Throwable throwable) {
        LogCallback callback = StatConfig.getLogCallback();
        if (callback != null) {
            callback.onError(TAG, msg, throwable);
        } else {
            Log.e(TAG, String.valueOf(msg), throwable);
        }
    }

    public static void debug(String msg) {
        LogCallback callback = StatConfig.getLogCallback();
        if (callback != null) {
            callback.onDebug(TAG, msg);
        } else {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void debug(String msg, Throwable throwable) {
        LogCallback callback = StatConfig.getLogCallback();
        if (callback != null) {
            // LogCallback has no debug method that takes both a message and a throwable, so the
            // line and the throwable go out as two calls.
            callback.onDebug(TAG, msg);
            callback.onDebug(TAG, throwable);
        } else {
            Log.d(TAG, String.valueOf(msg), throwable);
        }
    }
}
