package com.tencent.qqlive.multimedia.tvkcommon.thirdparties;

import android.content.Context;
import android.content.SharedPreferences;

/** Logo configs kept across runs, by key (the app's preferences). */
public class LogoCacheStore {
    private static LogoCacheStore instance;

    private final SharedPreferences preferences;

    private LogoCacheStore(Context context) {
        preferences = context.getSharedPreferences("tvk_logo_cache", Context.MODE_PRIVATE);
    }

    /** Null without a context. */
    public static synchronized LogoCacheStore getInstance(Context context) {
        // Only the first call with a context builds the store; later contexts are ignored. The
        // application context is kept, so no activity is held for the life of the process.
        if (instance == null && context != null) {
            instance = new LogoCacheStore(context.getApplicationContext());
        }
        return instance;
    }

    /** Null when nothing is kept under the key. */
    public String get(String key) {
        return preferences.getString(key, null);
    }

    /** A null value forgets the key. */
    public void put(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after sees the new value.
        preferences.edit().putString(key, value).apply();
    }
}
