/*
 * Maps a throwable to a code by its class, with ERROR_NONE for null.
 */
package com.tencent.qqlive.multimedia.tvkcommon.utils;

import org.json.JSONException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/** The error code a failed request is reported with, by the kind of failure. */
public class ErrorCodeUtils {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_UNKNOWN = 1000;
    public static final int ERROR_TIMEOUT = 1001;
    public static final int ERROR_UNKNOWN_HOST = 1002;
    public static final int ERROR_CONNECT = 1003;
    public static final int ERROR_IO = 1004;
    public static final int ERROR_PARSE = 1005;

    /**
     * The three socket checks must come before IOException, which they all extend: a
     * SocketTimeoutException gives 1001 here, but would give 1004 if IOException were tested
     * first. Anything neither IO nor JSON, such as a runtime exception, gives 1000.
     */
    public static int getErrorCode(Throwable e) {
        if (e == null) {
            return ERROR_NONE;
        } else if (e instanceof SocketTimeoutException) {
            return ERROR_TIMEOUT;
        } else if (e instanceof UnknownHostException) {
            return ERROR_UNKNOWN_HOST;
        } else if (e instanceof ConnectException) {
            return ERROR_CONNECT;
        } else if (e instanceof IOException) {
            return ERROR_IO;
        } else if (e instanceof JSONException) {
            return ERROR_PARSE;
        }
        return ERROR_UNKNOWN;
    }
}
