/*
 * Stand-in for the ad SDK's screen info: the width of the device's screen in pixels.
 */
package com.tencent.tads.utils;

import android.content.res.Resources;

public class ScreenInfo {
    public static int sWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
}
