package com.tencent.qqlive.multimedia.tvkcommon.utils;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.odk.player.StatConfig;
import com.tencent.qqlive.multimedia.tvkcommon.thirdparties.http.HttpResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Sends one report to the boss report host (StatConfig's, set at init from the host config): a
 * POST to the host with the command as the "cmd" query parameter and the properties form-encoded
 * in the body, values as strings. It runs on the caller's thread, which is never the main one.
 */
public class BossReporter {
    private static final String TAG = "MediaPlayerMgr[BossReporter.java]";

    /** Throws when the host cannot be reached or does not take the report. */
    public static void report(Context context, String cmd, Properties props) throws IOException {
        String host = StatConfig.getBossReportHost();
        // A missing host drops the report without an exception, unlike an unreachable host or a
        // refused report.
        if (TextUtils.isEmpty(host)) {
            Logger.warn(TAG, "no boss report host, report " + cmd + " dropped");
            return;
        }
        StringBuilder body = new StringBuilder();
        // Fields come in hashtable order, not the order they were set in.
        for (Map.Entry<Object, Object> field : props.entrySet()) {
            // The first field gets no "&". URLEncoder turns a space into "+", as form bodies
            // expect: {a="x y", b="1"} gives "a=x+y&b=1" (or the other order).
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(String.valueOf(field.getKey()), "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        Map<String, String> query = new HashMap<>();
        query.put("cmd", cmd);
        // The timeout applies to connect and to read separately. Redirects are not followed, so a
        // 3xx answer throws below.
        HttpResponse response = HttpUtils.post(host, headers, query, body.toString().getBytes(StandardCharsets.UTF_8), 10 * 1000);
        // Integer division: 200 to 299 pass; any other status, 3xx included, throws.
        if (response.statusCode / 100 != 2) {
            throw new IOException("boss report " + cmd + " refused: HTTP " + response.statusCode);
        }
    }
}
