package com.tencent.qqlive.moduleupdate.logging;

/**
 * The outcome of one module update check: onSuccess once the new version is installed, else a
 * code: 1 no update, 2 no valid answer, 3 download failed, 4 invalid answer, 5 bad request,
 * 6 bad download URL, 7 MD5 mismatch, 8 unpacking or recording failed.
 */
public interface UpdateCallback {

    void onSuccess();

    /**
     * Called instead of onSuccess, with one of the codes 1 to 8 listed above.
     */
    void onFailure(int errorCode);

    /** The update service's name for onFailure. */
    default void onError(int errorCode) {
        onFailure(errorCode);
    }
}
