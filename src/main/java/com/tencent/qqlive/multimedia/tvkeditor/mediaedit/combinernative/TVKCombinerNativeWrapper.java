/*
 * Wraps the native combiner object so Java callers get integer status codes instead of exceptions.
 * The constructor builds an instance only when the shared player library reports itself available,
 * and any failure reaches the caller unchanged through sneakyThrow. As a result, mCombiner is
 * non-null in every constructed wrapper. Each other method forwards its arguments to the
 * same-named native method and catches any Throwable. On a caught failure it logs the method name
 * with the error text and returns -1 for the status calls or 0 for getCurrentTime. No call order
 * is enforced in this class.
 */
package com.tencent.qqlive.multimedia.tvkeditor.mediaedit.combinernative;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative.TVKPlayerNativeWrapper;

public class TVKCombinerNativeWrapper {
    private static final String TAG = "MediaPlayerMgr[TVKCombinerNativeWrapper.java]";

    private TVKCombinerNative mCombiner = null;

    public TVKCombinerNativeWrapper() {
        try {
            // The availability check runs first, so no TVKCombinerNative is created when the
            // library is unavailable. sneakyThrow passes that checked Exception, or any Throwable
            // from the native constructor, to the caller as is.
            if (!TVKPlayerNativeWrapper.isPlayerAvailable()) {
                throw new Exception("so is not load");
            }

            mCombiner = new TVKCombinerNative();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public int initCombiner(ITVKCombinerNativeCallback callback) {
        int ret = -1;
        try {
            return mCombiner.initCombiner(callback);
        } catch (Throwable e) {
            Logger.e(TAG, "initCombiner " + e.toString());
        }
        return ret;
    }

    /**
     * mp4In, videoIn, durationIn and count are forwarded untouched, and nothing here checks count
     * against the array lengths.
     */
    public int setCombineInputFile(String mp4In, String[] videoIn, int[] durationIn, int count) {
        int ret = -1;
        try {
            return mCombiner.setCombineInputFile(mp4In, videoIn, durationIn, count);
        } catch (Throwable e) {
            Logger.e(TAG, "setCombineInputFile " + e.toString());
        }
        return ret;
    }

    public int setCombineOutputFile(String videoOut) {
        int ret = -1;
        try {
            return mCombiner.setCombineOutputFile(videoOut);
        } catch (Throwable e) {
            Logger.e(TAG, "setCombineOutputFile " + e.toString());
        }
        return ret;
    }


    public int startCombine() {
        int ret = -1;
        try {
            return mCombiner.startCombine();
        } catch (Throwable e) {
            Logger.e(TAG, "startCombine " + e.toString());
        }
        return ret;
    }

    public int cancelCombine() {
        int ret = -1;
        try {
            return mCombiner.cancelCombine();
        } catch (Throwable e) {
            Logger.e(TAG, "cancelCombine " + e.toString());
        }
        return ret;
    }

    public int release() {
        int ret = -1;
        try {
            return mCombiner.release();
        } catch (Throwable e) {
            Logger.e(TAG, "release " + e.toString());
        }
        return ret;
    }

    public long getCurrentTime() {
        long ret = 0;
        try {
            return mCombiner.getCurrentTime();
        } catch (Throwable e) {
            Logger.e(TAG, "getCurrentTime " + e.toString());
        }

        return ret;
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
