/*
 * Receives the stat SDK's log lines by level, each with a tag; OdkLog calls it instead of
 * android.util.Log while one is set in StatConfig.
 */
package com.tencent.odk.player;

/**
 * Where the stat SDK's log lines go.
 */
public interface LogCallback {
    void onVervose(String tag, String message);

    void onDebug(String tag, String message);

    void onDebug(String tag, Throwable throwable);

    void onInfo(String tag, String message);

    void onWarn(String tag, String message);

    void onWarn(String tag, String message, Throwable throwable);

    void onError(String tag, String message);

    void onError(String tag, String message, Throwable throwable);
}
