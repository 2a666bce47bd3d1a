package com.tencent.qqlive.multimedia.tvkcommon.utils;

import android.util.Log;

import com.tencent.qqlive.multimedia.TVKSDKMgr;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The SDK's one log facade. Lines go to the host's log listener when one is set through
 * TVKSDKMgr.setOnLogListener, else to android.util.Log. Debug and verbose lines are kept only
 * while TVKSDKMgr debug is on.
 */
public class Logger {

    public static void info(String tag, String msg) {
        // The listener is read on every call, so setting or clearing it applies from the next line
        // on.
        TVKSDKMgr.OnLogListener listener = TVKSDKMgr.getOnLogListener();
        if (listener != null) {
            listener.i(tag, msg);
        } else {
            // android.util.Log throws on a null message, so null is logged as "null". A listener
            // gets msg as it is, possibly null.
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void log(String tag, String msg) {
        info(tag, msg);
    }

    public static void error(String tag, String msg) {
        TVKSDKMgr.OnLogListener listener = TVKSDKMgr.getOnLogListener();
        if (listener != null) {
            listener.e(tag, msg);
        } else {
            Log.e(tag, String.valueOf(msg));
        }
    }

    /** An error line with the throwable's stack trace. */
    public static void error(String tag, Throwable t) {
        // Only the stack trace is logged, with no separate message line.
        printException(tag, t);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void warn(String tag, String msg) {
        TVKSDKMgr.OnLogListener listener = TVKSDKMgr.getOnLogListener();
        if (listener != null) {
            listener.w(tag, msg);
        } else {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void debug(String tag, String msg) {
        // Checked before the listener: while debug is off, debug lines reach neither the listener
        // nor Log.
        if (!TVKSDKMgr.isDebugEnable()) {
            return;
        }
        TVKSDKMgr.OnLogListener listener = TVKSDKMgr.getOnLogListener();
        if (listener != null) {
            listener.d(tag, msg);
        } else {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    /** Logs the throwable with its stack trace as an error line. */
    public static void printException(String tag, Throwable t) {
        StringWriter writer = new StringWriter();
        // A null throwable logs an empty error line.
        if (t != null) {
            t.printStackTrace(new PrintWriter(writer));
        }
        error(tag, writer.toString());
    }

    public static void exception(String tag, Throwable t) {
        printException(tag, t);
    }

    public static void printStackTrace(String tag, Throwable t) {
        printException(tag, t);
    }

    /**
     * Two error lines: the message first, then the trace.
     */
    public static void errorWithCause(String tag, Throwable t, String msg) {
        error(tag, msg);
        printException(tag, t);
    }
}
