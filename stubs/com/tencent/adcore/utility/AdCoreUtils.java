/*
 * Stand-in for the ad SDK core's screen helpers: the screen density and sizes given for a
 * 1920-pixel-wide (1080p) screen, scaled to a width, with the TV's 5 % safe area.
 */
package com.tencent.adcore.utility;

import android.content.res.Resources;

public class AdCoreUtils {
    public static float sDensity = Resources.getSystem().getDisplayMetrics().density;

    /** value as drawn on a 1920-pixel-wide screen, scaled to width. */
    public static int getValueRelativeTo1080P(int width, int value) {
        return Math.round(value * width / 1920.0F);
    }

    /** 5 % of the 1080p height (54 of 1080), scaled to width. */
    public static int getVerticalSafeMargin(int width) {
        return getValueRelativeTo1080P(width, 54);
    }

    /** 5 % of the 1080p width (96 of 1920), scaled to width. */
    public static int getHorizontalSafeMargin(int width) {
        return getValueRelativeTo1080P(width, 96);
    }
}
