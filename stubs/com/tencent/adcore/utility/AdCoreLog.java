/*
 * Stand-in for the ad SDK core's log: lines go to android.util.Log.
 */
package com.tencent.adcore.utility;

import android.util.Log;

public class AdCoreLog {

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }
}
