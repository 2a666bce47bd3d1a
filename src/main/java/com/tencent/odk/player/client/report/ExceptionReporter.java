package com.tencent.odk.player.client.report;

import android.content.Context;

import com.tencent.odk.player.client.util.OdkLog;

/**
 * Reports the stat SDK's own failures, with an error code, to the stat SDK's log.
 */
public class ExceptionReporter {
    private static final ExceptionReporter INSTANCE = new ExceptionReporter();

    /**
     * The context is ignored. Every caller shares the one instance, which holds no state.
     */
    public static ExceptionReporter getInstance(Context context) {
        return INSTANCE;
    }

    public void report(Throwable throwable, int code, String message) {
        // The code and message go into one error line, together with the throwable's trace.
        OdkLog.error("exception " + code + ": " + message, throwable);
    }
}
