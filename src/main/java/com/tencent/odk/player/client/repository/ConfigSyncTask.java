/*
 * Each run is one synchronous sync: a status other than 200, an I/O error or any exception,
 * including one from applyConfig, ends it with only a log line, and the connection is closed in
 * every case.
 */
package com.tencent.odk.player.client.repository;

import android.content.Context;

import com.tencent.odk.player.StatConfig;
import com.tencent.odk.player.client.util.OdkLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts the client's config request JSON to the stat report host and hands the answer to
 * SystemConfigRepository.applyConfig, which stores it when it carries a new md5.
 */
public class ConfigSyncTask implements Runnable {
    private final String request;
    private final Context context;

    public ConfigSyncTask(String request, Context context) {
        this.request = request;
        this.context = context;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            // The host is read on each run, so a later setStatReportHost applies to the next sync;
            // it must be a whole URL, since it goes to new URL unchanged.
            connection = (HttpURLConnection) new URL(StatConfig.getStatReportHost()).openConnection();
            // Ten-second limits on connecting and on each read; reaching either one throws, and
            // the catch below handles it.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(request.getBytes(StandardCharsets.UTF_8));
            out.close();
            int code = connection.getResponseCode();
            // The body of a non-200 answer is never read, so the stored config stays as it was.
            if (code != HttpURLConnection.HTTP_OK) {
                OdkLog.warn("config sync answered " + code);
                return;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read gives -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            in.close();
            String response = body.toString("UTF-8");
            OdkLog.debug("config sync response:" + response);
            SystemConfigRepository.applyConfig(context, response, System.currentTimeMillis());
        } catch (Exception e) {
            OdkLog.error("config sync failed", e);
        } finally {
            // Still null when new URL or openConnection threw first.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
