/*
 * Wraps the native transcoder so Java callers get status codes instead of exceptions. Construction
 * requires the shared player library to report itself available and passes the Android Context to
 * TVKTranscoderNative; a failure rethrows the checked exception undeclared. Other methods forward
 * to the same-named method on mTranscoder and log any Throwable with the method name.
 * initTranscoder, prepareAsync, start, pause, resume, stop and release return -1 on a caught
 * failure. The setters, the duration and position queries and the frame calls return 0. No call
 * order is enforced in this class.
 */
package com.tencent.qqlive.multimedia.tvkeditor.mediaedit.transcodernative;

import android.content.Context;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative.TVKPlayerNativeWrapper;

import java.nio.ByteBuffer;

public class TVKTranscoderNativeWrapper {
    private static final String TAG = "MediaPlayerMgr[TVKTranscoderNativeWrapper.java]";

    private TVKTranscoderNative mTranscoder = null;

    /**
     * The Context reaches the native object only after the availability check passes. Because no
     * instance exists if either step throws, mTranscoder is non-null in every constructed wrapper.
     */
    public TVKTranscoderNativeWrapper(Context context) {
        try {
            if (!TVKPlayerNativeWrapper.isPlayerAvailable()) {
                throw new Exception("so is not load");
            }

            mTranscoder = new TVKTranscoderNative(context);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public int initTranscoder(ITVKTranscoderNativeCallback callback) {
        int ret = -1;
        try {
            return mTranscoder.initTranscoder(callback);
        } catch (Throwable e) {
            Logger.e(TAG, "initTranscoder " + e.toString());
        }
        return ret;
    }

    /**
     * path and asyncFlag go through unchanged, and a caught failure returns 0, not -1.
     */
    public int setDataSource(String path, boolean asyncFlag) {
        int ret = 0;
        try {
            return mTranscoder.setDataSource(path, asyncFlag);
        } catch (Throwable e) {
            Logger.e(TAG, "setDataSource " + e.toString());
        }
        return ret;
    }

    /**
     * The string is forwarded as is; no parsing or validation happens on the Java side.
     */
    public int updateDataProperty(String withJsonParams) {
        int ret = 0;
        try {
            return mTranscoder.updateDataProperty(withJsonParams);
        } catch (Throwable e) {
            Logger.e(TAG, "updateDataProperty " + e.toString());
        }
        return ret;
    }

    public int prepareAsync() {
        int ret = -1;
        try {
            return mTranscoder.prepareAsync();
        } catch (Throwable e) {
            Logger.e(TAG, "prepareAsync " + e.toString());
        }
        return ret;
    }

    public int start() {
        int ret = -1;
        try {
            return mTranscoder.start();
        } catch (Throwable e) {
            Logger.e(TAG, "start " + e.toString());
        }
        return ret;
    }

    public int pause() {
        int ret = -1;
        try {
            return mTranscoder.pause();
        } catch (Throwable e) {
            Logger.e(TAG, "pause " + e.toString());
        }
        return ret;
    }

    public int resume() {
        int ret = -1;
        try {
            return mTranscoder.resume();
        } catch (Throwable e) {
            Logger.e(TAG, "resume " + e.toString());
        }
        return ret;
    }

    public int stop() {
        int ret = -1;
        try {
            return mTranscoder.stop();
        } catch (Throwable e) {
            Logger.e(TAG, "stop " + e.toString());
        }
        return ret;
    }

    /**
     * Only Exception is caught, so an Error from the native call, such as UnsatisfiedLinkError,
     * reaches the caller.
     */
    public void reset() {
        try {
            mTranscoder.reset();
        } catch (Exception e) {
            Logger.e(TAG, "reset " + e.toString());
        }
    }

    public int release() {
        int ret = -1;
        try {
            return mTranscoder.release();
        } catch (Throwable e) {
            Logger.e(TAG, "release " + e.toString());
        }
        return ret;
    }

    /**
     * Assigns into ret instead of returning from the try block. A caught failure leaves ret at its
     * initial 0, so the method then reports a duration of 0.
     */
    public long getDuration() {
        long ret = 0;
        try {
            ret = mTranscoder.getDuration();
        } catch (Throwable e) {
            Logger.e(TAG, "getDurationMs " + e.toString());
        }
        return ret;
    }

    /**
     * Follows the same pattern as getDuration: it returns 0 after a caught failure and otherwise
     * the native position unchanged.
     */
    public long getCurrentPosition() {
        long ret = 0;
        try {
            ret = mTranscoder.getCurrentPosition();
        } catch (Throwable e) {
            Logger.e(TAG, "getCurrentPositionMs " + e.toString());
        }
        return ret;
    }

    public int setExtraParameters(int nExtraParameterType, int nExtraParameterSubType, long nValue1, long nValue2) {
        int ret = 0;
        try {
            return mTranscoder.setExtraParameters(nExtraParameterType, nExtraParameterSubType, nValue1, nValue2);
        } catch (Throwable e) {
            Logger.e(TAG, "setExtraParameters " + e.toString());
        }
        return ret;
    }

    /**
     * Failures are logged under the name setEncoderOutputPath, so search for that text when
     * tracing this method.
     */
    public int setOutputPath(String videoOut) {
        int ret = 0;
        try {
            return mTranscoder.setOutputPath(videoOut);
        } catch (Throwable e) {
            Logger.e(TAG, "setEncoderOutputPath " + e.toString());
        }
        return ret;
    }

    public int setEncoderVideoFrame(ByteBuffer data, int pixFmt, int nWidth, int nHeight, long nPTS,
                                    int nRotation, int nIsKey, int nFrameDuration) {
        Logger.e(TAG, "setEncoderVideoData "
                    + "setEncoderVideoFrame not implemented for receiving a ByteBuffer");
        return 0;
    }

    /**
     * No null or size check is made on data here. The arguments go to the native call unchanged,
     * and any Throwable yields a logged error and a 0 return.
     */
    public int setEncoderVideoFrame(byte data[], int pixFmt, int nWidth, int nHeight, long nPTS,
                                    int nRotation, int nIsKey, int nFrameDuration) {
        int ret = 0;
        try {
            return mTranscoder.setEncoderVideoFrame(data, pixFmt, nWidth, nHeight,
                    nPTS, nRotation, nIsKey, nFrameDuration);
        } catch (Throwable e) {
            Logger.e(TAG, "setEncoderVideoData " + e.toString());
        }
        return ret;
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
