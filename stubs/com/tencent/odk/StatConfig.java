/*
 * Stand-in for the old stat SDK's config: it gives the device's stat id (mid), made from the
 * device's Android id.
 */
package com.tencent.odk;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

public class StatConfig {

    public static String getMid(Context context) {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(androidId).getBytes("UTF-8"));
            StringBuilder mid = new StringBuilder();
            for (byte b : digest) {
                mid.append(String.format("%02x", b));
            }
            return mid.toString();
        } catch (Exception e) {
            throw new IllegalStateException("no mid", e);
        }
    }
}
