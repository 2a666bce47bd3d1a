package com.tencent.qqlive.multimedia.tvkcommon.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps reports that are not sent yet on the device, one file per key in a folder of the app's
 * files, so that a report cached before a crash can be sent at the next start. Values are kept
 * as strings.
 */
public class ReportCache {
    private final File folder;

    public ReportCache(Context context, String name) {
        folder = new File(context.getFilesDir(), name);
    }

    /** Keeps the report under the key, replacing what the key held. */
    public synchronized void put(String key, Properties report) {
        Properties text = new Properties();
        for (Map.Entry<Object, Object> field : report.entrySet()) {
            // Values are turned into strings now because store fails on a non-string value. A
            // report read back therefore holds only strings.
            text.setProperty(String.valueOf(field.getKey()), String.valueOf(field.getValue()));
        }
        // The folder is made on first use. If it cannot be made, the report is dropped and only
        // logged.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Logger.error("MediaPlayerMgr[ReportCache.java]", "cannot create " + folder);
            return;
        }
        // The file is overwritten, so a key holds one report at most.
        try (OutputStream out = new FileOutputStream(file(key))) {
            text.store(out, null);
        } catch (IOException e) {
            Logger.error("MediaPlayerMgr[ReportCache.java]", "put " + key + ", " + e);
        }
    }

    public synchronized void remove(String key) {
        // Removing a key that was never stored does nothing.
        file(key).delete();
    }

    /** Takes every kept report out of the cache: the caller sends them. */
    public synchronized List<Properties> readAll() throws IOException {
        List<Properties> reports = new ArrayList<>();
        // listFiles gives null when the folder does not exist yet, meaning nothing was ever put.
        File[] files = folder.listFiles();
        if (files == null) {
            return reports;
        }
        for (File file : files) {
            Properties report = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                // A file that fails to load throws before it is deleted, so it is still there for
                // the next call.
                report.load(in);
            }
            reports.add(report);
            file.delete();
        }
        return reports;
    }

    private File file(String key) {
        // The key is hashed into a valid file name of fixed length. readAll cannot give the key
        // back, only the report.
        return new File(folder, ParseUtils.toKey(key));
    }
}
