package com.tencent.qqlive.multimedia.tvkplayer.drm.util;

import android.util.Base64;

import com.tencent.qqlive.multimedia.tvkplayer.drm.drm.DrmInitData;

import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the DRM init data from an HLS "#EXT-X-KEY:" tag. A key whose KEYFORMAT is
 * "urn:uuid:&lt;system id&gt;" and whose URI carries the data inline
 * (URI="data:text/plain;base64,&lt;pssh&gt;") gives that scheme's data.
 */
public class KeyTagParser {
    private static final String TAG_PREFIX = "#EXT-X-KEY:";
    private static final String KEYFORMAT_UUID_PREFIX = "urn:uuid:";
    private static final String MIME_TYPE = "video/mp4";

    /**
     * Null for METHOD=NONE or a key format that names no DRM system; IOException for a tag without
     * METHOD or without readable inline data.
     */
    public static DrmInitData parse(String tag) throws IOException {
        // indexOf rather than startsWith, so text before the tag on the same line does not stop
        // the parse.
        int start = tag.indexOf(TAG_PREFIX);
        if (start < 0) {
            throw new IOException("not an EXT-X-KEY tag: " + tag);
        }
        String attributes = tag.substring(start + TAG_PREFIX.length()).trim();
        String method = attribute(attributes, "METHOD");
        if (method == null) {
            throw new IOException("no METHOD in " + tag);
        }
        String keyFormat = attribute(attributes, "KEYFORMAT");
        // METHOD=NONE gives null even when a KEYFORMAT is present, and so does any key whose
        // format is not urn:uuid.
        if ("NONE".equals(method) || keyFormat == null || !keyFormat.startsWith(KEYFORMAT_UUID_PREFIX)) {
            return null;
        }
        String uri = attribute(attributes, "URI");
        // The payload is everything after the first comma; before it, only the data: prefix is
        // checked.
        int comma = uri == null ? -1 : uri.indexOf(',');
        if (comma < 0 || !uri.startsWith("data:")) {
            throw new IOException("no inline key data in " + tag);
        }
        try {
            UUID uuid = UUID.fromString(keyFormat.substring(KEYFORMAT_UUID_PREFIX.length()));
            // UUID.fromString and Base64.decode both throw IllegalArgumentException on bad text,
            // which the catch below turns into an IOException.
            byte[] data = Base64.decode(uri.substring(comma + 1), Base64.DEFAULT);
            return new DrmInitData(new DrmInitData.SchemeData(uuid, MIME_TYPE, data));
        } catch (IllegalArgumentException e) {
            throw new IOException("unreadable key data in " + tag, e);
        }
    }

    /** The value of NAME=value or NAME="value" in the attribute list, or null. */
    private static String attribute(String attributes, String name) {
        // The name must open the list or follow a comma, so a name that only ends with it does not
        // match. A quoted value may hold commas; an unquoted one stops at the next comma.
        Matcher matcher = Pattern.compile("(?:^|,)" + name + "=(?:\"([^\"]*)\"|([^,]*))").matcher(attributes);
        if (!matcher.find()) {
            return null;
        }
        return matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
    }
}
