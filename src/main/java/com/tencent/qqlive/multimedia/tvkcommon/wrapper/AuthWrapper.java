/*
 * Holds one process-wide licence state. checkLicense sets it to checking, and a background thread
 * then sets it to authorized or refused from the HTTP answer that askLicenseHost gets;
 * isAuthorized and getState only read it. reportLog stands apart: it forwards a map to the host's
 * listener when one is set.
 */
package com.tencent.qqlive.multimedia.tvkcommon.wrapper;

import android.net.Uri;
import android.text.TextUtils;

import com.tencent.qqlive.multimedia.TVKSDKMgr;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.BaseInfo;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The licence check. initSdkWithGuid asks the licence host of the host config whether the app
 * key may use the SDK; only an answer with ret 0 authorizes it. Until then, and after any
 * refusal or failure, isAuthorized() is false and opening a player or exporting fails (111005).
 */
public class AuthWrapper {
    private static final String TAG = "MediaPlayerMgr[AuthWrapper.java]";

    public static final int STATE_UNCHECKED = 0;
    public static final int STATE_CHECKING = 1;
    public static final int STATE_AUTHORIZED = 2;
    public static final int STATE_REFUSED = 3;

    /**
     * Volatile because the check thread writes it and player threads read it without a lock; it
     * starts unchecked and only checkLicense writes it.
     */
    private static volatile int state = STATE_UNCHECKED;

    public static boolean isAuthorized() {
        return state == STATE_AUTHORIZED;
    }

    public static int getState() {
        return state;
    }

    /** Starts the check on its own thread; the answer sets the state. */
    public static void checkLicense(final String appKey, final String guid) {
        // Set before the thread starts, so a caller sees checking rather than unchecked as soon as
        // this returns.
        state = STATE_CHECKING;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                state = askLicenseHost(appKey, guid) ? STATE_AUTHORIZED : STATE_REFUSED;
                Logger.info(TAG, "licence check, authorized: " + (state == STATE_AUTHORIZED));
            }
        }, "TVK-AuthCheck");
        // As a daemon thread it does not keep the process alive while the request waits.
        thread.setDaemon(true);
        thread.start();
    }

    private static boolean askLicenseHost(String appKey, String guid) {
        String host = TVKCommParams.getHostConfigValue("license");
        // Without a host or a key no request is made, and the check ends refused.
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(appKey)) {
            Logger.error(TAG, "licence check, no licence host or app key");
            return false;
        }
        HttpURLConnection connection = null;
        try {
            // A null guid is sent as an empty parameter.
            String url = Uri.parse(host).buildUpon()
                    .appendQueryParameter("appkey", appKey)
                    .appendQueryParameter("guid", guid == null ? "" : guid)
                    .appendQueryParameter("platform", BaseInfo.getPlatform())
                    .build().toString();
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read wait up to 5000 ms; a timeout is caught below and counts as
            // refused.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            // For 4xx and 5xx the error body is read instead, so it can still be logged;
            // getErrorStream may give null, hence the check below.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            // A body that is not a JSON object, an empty one included, throws here, and the check
            // refuses.
            JSONObject answer = new JSONObject(body.toString("UTF-8"));
            Logger.info(TAG, "licence answer, http " + code + ": " + answer);
            // Both must hold: a 200 without ret reads -1 and refuses, and so does ret 0 under any
            // other status.
            return code == 200 && answer.optInt("ret", -1) == 0;
        } catch (Exception e) {
            Logger.error(TAG, "licence check failed: " + e.toString());
            return false;
        } finally {
            // Disconnecting in finally frees the connection on success and on every exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Hands a log report to the host's log-report listener, if it set one. */
    public static void reportLog(Map<String, String> reportInfos) {
        TVKSDKMgr.OnLogReportListener listener = TVKSDKMgr.getOnLogReportListener();
        if (listener != null) {
            listener.onLogReport(reportInfos);
        }
    }
}
