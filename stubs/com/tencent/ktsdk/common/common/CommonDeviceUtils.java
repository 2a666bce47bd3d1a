/*
 * Stand-in for the TV app shell's device facts, read from the Android APIs.
 */
package com.tencent.ktsdk.common.common;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.tencent.ktsdk.main.UniSDKShell;

public class CommonDeviceUtils {

    /** The device's memory in KB; 0 when it cannot be read. */
    public static int getTotalMemory() {
        Context context = UniSDKShell.getContext();
        if (context == null) {
            return 0;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return (int) (info.totalMem / 1024);
    }

    public static String getModel(Context context) {
        return Build.MODEL;
    }

    public static String getDevice() {
        return Build.DEVICE;
    }

    public static String getBoard(Context context) {
        return Build.BOARD;
    }
}
