/*
 * Sends two kinds of reports about HTTP requests through BossReporter: boss_cgi_duration with
 * connection time, request duration and retry count, and boss_cgi_exception with an error code and
 * a description. Both start from CommonReportParams, always send through the application context,
 * and catch any Throwable while reporting, logging a warning so a failed report never reaches the
 * caller. The shorter overloads fill in defaults, such as a null ckey, an error code from
 * ErrorCodeUtils or a description taken from the throwable. They then pass everything on to the
 * two full methods.
 */
package com.tencent.qqlive.multimedia.tvkplayer.report;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.thirdparties.http.VolleyError;
import com.tencent.qqlive.multimedia.tvkcommon.utils.BossReporter;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ErrorCodeUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamsBuilder;

public class HttpReporter {
    public static void reportDuration(Context context, int moduleid, String reqUrl, int connTime, int reqDuration, int retryTimes, int reqType, String ckey) {
        try {
            // An empty URL is replaced by a fixed message, and one longer than 1002 characters is
            // cut to its first 1000; for example, a 1002-character URL is kept whole and a
            // 1003-character one becomes 1000.
            if (TextUtils.isEmpty(reqUrl)) {
                reqUrl = "android exception  msg is null";
            } else if (reqUrl.length() > 1002) {
                reqUrl = reqUrl.substring(0, 1000);
            }

            ParamsBuilder params = CommonReportParams.build();
            params.put("module_id", moduleid);
            params.put("conn_time", connTime);
            params.put("req_duration", reqDuration);
            params.put("req_url", reqUrl);
            params.put("retry_times", retryTimes);
            params.put("ckey", ckey);
            // Sent with the application context from TVKCommParams, not the context argument.
            BossReporter.report(TVKCommParams.getApplicationContext(), "boss_cgi_duration", params.toProperties());
        } catch (Throwable e) {
            Logger.warn("TVKHttpReporter[TVKHttpReporter.java]", "reportDuration(), " + e.toString());
        }
    }

    private static void reportException(Context context, int moduleid, int retCode, String reqUrl, String exceptionDesc, Throwable e, boolean isJson, String ckey, int retryTime) {
        try {
            // Uses the same rules as the URL in reportDuration: a fixed message when empty, and
            // the first 1000 characters when longer than 1002.
            if (TextUtils.isEmpty(exceptionDesc)) {
                exceptionDesc = "android exception  msg is null";
            } else if (exceptionDesc.length() > 1002) {
                exceptionDesc = exceptionDesc.substring(0, 1000);
            }

            ParamsBuilder params = CommonReportParams.build();
            params.put("module_id", moduleid);
            params.put("err_code", retCode);
            params.put("req_url", reqUrl);
            params.put("exception_desc", exceptionDesc);
            params.put("ckey", ckey);
            params.put("retry_times", retryTime);
            BossReporter.report(TVKCommParams.getApplicationContext(), "boss_cgi_exception", params.toProperties());
        } catch (Throwable e1) {
            Logger.warn("TVKHttpReporter[TVKHttpReporter.java]", "reportException(), " + e1.toString());
        }
    }

    public static void reportException(int moduleid, String reqUrl, Throwable e, boolean isJson, int retryTime) {
        int code = ErrorCodeUtils.getErrorCode(e);
        // A null throwable gives an empty description, which the full method then replaces with
        // the fixed message.
        reportException(null, moduleid, code, reqUrl, e == null ? "" : e.toString(), e, isJson, null, retryTime);
    }

    public static void reportDuration(Context context, int moduleid, String reqUrl, int connTime, int reqDuration, int retryTimes, int reqType) {
        reportDuration(context, moduleid, reqUrl, connTime, reqDuration, retryTimes, reqType, null);
    }

    private static void reportException(int moduleId, String reqUrl, Throwable e, boolean isJson, String ckey, int retryTime) {
        int code = ErrorCodeUtils.getErrorCode(e);
        reportException(null, moduleId, code, reqUrl, e == null ? "" : e.toString(), e, isJson, ckey, retryTime);
    }

    /**
     * A null error sends nothing. With a network response, the HTTP status code is reported as
     * err_code and the null description becomes the fixed message. Otherwise the code and
     * description come from the error's cause.
     */
    public static void reportVolleyError(int moduleId, String reqUrl, VolleyError e, String ckey, int retryTime) {
        if (e != null) {
            if (e.networkResponse != null) {
                reportException(TVKCommParams.getApplicationContext(), moduleId, e.networkResponse.statusCode, reqUrl, null, null, true, ckey, retryTime);
            } else {
                reportException(moduleId, reqUrl, e.getCause(), true, ckey, retryTime);
            }
        }

    }
}
