/*
 * Stand-in for the ad SDK's drawable helpers: a rounded solid background, and an image shipped
 * with the SDK (read from the class path: src/main/resources, in the jar and the app alike).
 */
package com.tencent.tads.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.tencent.adcore.utility.AdCoreLog;

import java.io.InputStream;

public class DrawableUtils {

    public static Drawable createRoundRectDrawable(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /** The image at path, scaled by scale; null when there is none. */
    public static Drawable loadAssetDrawable(String path, float scale) {
        try (InputStream in = DrawableUtils.class.getClassLoader().getResourceAsStream(path)) {
            Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                AdCoreLog.warn("DrawableUtils", "no image " + path);
                return null;
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
            return new BitmapDrawable(Resources.getSystem(), bitmap);
        } catch (Exception e) {
            AdCoreLog.warn("DrawableUtils", "load " + path + ": " + e);
            return null;
        }
    }
}
