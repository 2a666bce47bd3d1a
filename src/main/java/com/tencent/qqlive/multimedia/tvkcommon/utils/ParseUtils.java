package com.tencent.qqlive.multimedia.tvkcommon.utils;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Lenient parsing of the strings and maps the SDK receives: a value that is missing or does not
 * parse gives the caller's default. Also the definition ranking and small file and key helpers.
 */
public class ParseUtils {
    private static final String TAG = "MediaPlayerMgr[ParseUtils.java]";

    /** Definition names from the lowest to the highest. */
    private static final List<String> DEFINITION_RANK = Arrays.asList(
            "msd", "sd", "hd", "shd", "fhd", "uhd", "hdr10", "dolby", "imax");

    /**
     * One Random is shared by every caller of isInSample; java.util.Random may be used from
     * several threads.
     */
    private static final Random RANDOM = new Random();

    public static int parseInt(String text, int defaultValue) {
        try {
            // trim lets " 12 " parse. A null text throws NullPointerException, which is caught, so
            // null also gives the default.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int optInt(String text, int defaultValue) {
        return parseInt(text, defaultValue);
    }

    public static long parseLong(String text, long defaultValue) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long parseNumber(String text, long defaultValue) {
        return parseLong(text, defaultValue);
    }

    public static float parseFloat(String text, float defaultValue) {
        try {
            return Float.parseFloat(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static double parseDouble(String text, double defaultValue) {
        try {
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * The map's value read as the type of the default: a number or a numeric string becomes an
     * Integer, Long, Float or Double, anything becomes a String. Missing, null or unparsable
     * values give the default. With a null default the value is returned as it is.
     */
    @SuppressWarnings("unchecked")
    public static <T> T optValue(Map<String, Object> map, String key, T defaultValue) {
        // A null map is treated like a missing key.
        Object value = map == null ? null : map.get(key);
        if (value == null) {
            return defaultValue;
        }
        // A null default cannot say which type is wanted, so the value goes back unconverted and
        // the caller's cast decides.
        if (defaultValue == null || defaultValue.getClass().isInstance(value)) {
            return (T) value;
        }
        if (defaultValue instanceof String) {
            return (T) String.valueOf(value);
        }
        try {
            String text = String.valueOf(value).trim();
            // Text that is not a number throws NumberFormatException here and gives the default;
            // "12.7" becomes 12.7 before any narrowing.
            Number number = value instanceof Number ? (Number) value : Double.valueOf(text);
            if (defaultValue instanceof Integer) {
                // intValue drops the fraction, so "12.7" read with an Integer default gives 12.
                return (T) Integer.valueOf(number.intValue());
            } else if (defaultValue instanceof Long) {
                // A string goes through Long.parseLong instead of the double to keep all 64 bits
                // of a large value. "12.7" throws there and gives the default, unlike the Integer
                // case.
                return (T) Long.valueOf(value instanceof Number ? number.longValue() : Long.parseLong(text));
            } else if (defaultValue instanceof Float) {
                return (T) Float.valueOf(number.floatValue());
            } else if (defaultValue instanceof Double) {
                return (T) Double.valueOf(number.doubleValue());
            }
        } catch (NumberFormatException e) {
            return defaultValue;
        }
        // This is reached by a default of another type, for example Boolean, that the value does
        // not already have.
        return defaultValue;
    }

    @SuppressWarnings("unchecked")
    public static String optString(Map map, String key, String defaultValue) {
        return optValue((Map<String, Object>) map, key, defaultValue);
    }

    @SuppressWarnings("unchecked")
    public static int optInt(Map map, String key, int defaultValue) {
        // The int default is boxed to an Integer, so it is never null and unboxing the result
        // cannot throw.
        return optValue((Map<String, Object>) map, key, defaultValue);
    }

    /**
     * Sign of the difference in rank of two definition names ("sd" < "hd" < "shd" < "fhd" <
     * "uhd" ...); a name not in the list ranks below all of them.
     */
    public static int compareDefinition(String first, String second) {
        // indexOf is -1 for an unknown or null name, so it ranks below "msd", and two unknown
        // names compare equal. signum keeps the result to -1, 0 or 1.
        return Integer.signum(DEFINITION_RANK.indexOf(first) - DEFINITION_RANK.indexOf(second));
    }

    public static int compareDefn(String first, String second) {
        return compareDefinition(first, second);
    }

    /** True for about samplePercent calls out of 100. */
    public static boolean isInSample(int samplePercent) {
        // nextInt(100) is 0 to 99, so 0 never samples and 100 or more always does.
        return RANDOM.nextInt(100) < samplePercent;
    }

    /** Writes the first length bytes to folder/name, creating the folder; false on failure. */
    public static boolean saveToFile(byte[] data, int length, String folderPath, String name) {
        File folder = new File(folderPath);
        // If mkdirs fails and the folder is still not there, the path cannot be made and nothing
        // is written.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            // A length past the end of data throws here; the error is caught and false is
            // returned.
            out.write(data, 0, length);
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "saveToFile, " + e);
            return false;
        }
    }

    /** URL-decodes a name the video info sends encoded; text that does not decode is kept. */
    public static String decodeString(String text) {
        try {
            // A '+' decodes to a space. A malformed "%" sequence or a null text throws, and the
            // input comes back as it was.
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /** The MD5 hex of the text: a fixed-length key for caches and file names. */
    public static String toKey(String text) {
        try {
            // String.valueOf turns a null text into "null", so null still gets a key.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            for (byte b : digest) {
                // "%02x" keeps a leading zero and prints a negative byte as its unsigned value, so
                // the key is always 32 hex characters.
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a digest every Java platform must provide.
            throw new IllegalStateException(e);
        }
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth(Context context) {
        return CpuUtils.getScreenWidth(context);
    }

    public static boolean isLocalUrl(String url) {
        return UrlUtils.isLocalUrl(url);
    }

    public static void sendMessage(Handler handler, int what, int arg1, int arg2, Object obj) {
        MessageUtils.sendMessage(handler, what, arg1, arg2, obj);
    }

    public static void sendMessageDelayed(Handler handler, int what, int arg1, int arg2, Object obj, long delayMs) {
        MessageUtils.sendMessageDelayed(handler, what, arg1, arg2, obj, delayMs);
    }
}
