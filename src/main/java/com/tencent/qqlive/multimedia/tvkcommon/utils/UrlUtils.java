package com.tencent.qqlive.multimedia.tvkcommon.utils;

import android.text.TextUtils;

import java.util.Locale;

/** Tells network URLs from local ones. */
public class UrlUtils {

    /** http, https, rtmp and rtsp URLs. */
    public static boolean isNetworkUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String lower = url.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://")
                || lower.startsWith("rtmp://") || lower.startsWith("rtsp://");
    }

    /** A file path, a file:// URL or a content:// URI. */
    public static boolean isLocalUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String lower = url.toLowerCase(Locale.US);
        // Any absolute path counts as local. A relative path is neither local nor network.
        return lower.startsWith("/") || lower.startsWith("file://") || lower.startsWith("content://");
    }

    public static boolean isLocalFile(String url) {
        return isLocalUrl(url);
    }
}
