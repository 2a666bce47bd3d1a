/*
 * Wraps the native encoder so Java callers get integer status codes instead of exceptions, and
 * screens ByteBuffer video frames before they reach native code. Construction succeeds only when
 * the shared player library reports itself available; otherwise the checked exception is rethrown
 * undeclared through sneakyThrow. Each other method forwards to the same-named method on mEncoder
 * and logs any failure with the method's name. Lifecycle calls return -1 on a caught failure,
 * while parameter, output-path and frame calls return 0, and reset returns nothing. No call order
 * is enforced in this class.
 */
package com.tencent.qqlive.multimedia.tvkeditor.mediaedit.encodernative;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative.TVKPlayerNativeWrapper;

import java.nio.ByteBuffer;

public class TVKEncoderNativeWrapper {
    private static final String TAG = "MediaPlayerMgr[TVKEncoderNativeWrapper.java]";

    private TVKEncoderNative mEncoder = null;

    public TVKEncoderNativeWrapper() {
        try {
            if (!TVKPlayerNativeWrapper.isPlayerAvailable()) {
                throw new Exception("so is not load");
            }

            mEncoder = new TVKEncoderNative();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public int initEncoder(ITVKEncoderNativeCallback callback) {
        int ret = -1;
        try {
            return mEncoder.initEncoder(callback);
        } catch (Throwable e) {
            Logger.e(TAG, "initEncoder " + e.toString());
        }
        return ret;
    }

    public int prepareAsync() {
        int ret = -1;
        try {
            return mEncoder.prepareAsync();
        } catch (Throwable e) {
            Logger.e(TAG, "prepareAsync " + e.toString());
        }
        return ret;
    }

    /**
     * Failures here are logged under the name getAudioStreamId, so search logs for that text when
     * tracing this method.
     */
    public int createAudioStreamId(boolean bAACFormat) {
        int ret = -1;
        try {
            return mEncoder.createAudioStreamId(bAACFormat);
        } catch (Throwable e) {
            Logger.e(TAG, "getAudioStreamId " + e.toString());
        }
        return ret;
    }

    public int start() {
        int ret = -1;
        try {
            return mEncoder.start();
        } catch (Throwable e) {
            Logger.e(TAG, "start " + e.toString());
        }
        return ret;
    }

    public int stop() {
        int ret = -1;
        try {
            return mEncoder.stop();
        } catch (Throwable e) {
            Logger.e(TAG, "stop " + e.toString());
        }
        return ret;
    }

    /**
     * Unlike the other methods, this one catches Exception rather than Throwable. An Error raised
     * by the native call, such as UnsatisfiedLinkError, therefore propagates to the caller.
     */
    public void reset() {
        try {
            mEncoder.reset();
        } catch (Exception e) {
            Logger.e(TAG, "reset " + e.toString());
        }
    }

    public int release() {
        int ret = -1;
        try {
            return mEncoder.release();
        } catch (Throwable e) {
            Logger.e(TAG, "release " + e.toString());
        }
        return ret;
    }

    /**
     * Returns 0 rather than -1 when the native call throws, and the four arguments are passed
     * through without range checks.
     */
    public int setExtraParameters(int nExtraParameterType, int nExtraParameterSubType, long nValue1, long nValue2) {
        int ret = 0;
        try {
            return mEncoder.setExtraParameters(nExtraParameterType, nExtraParameterSubType, nValue1, nValue2);
        } catch (Throwable e) {
            Logger.e(TAG, "setExtraParameters " + e.toString());
        }
        return ret;
    }

    public int setEncoderOutputPath(String videoOut) {
        int ret = 0;
        try {
            return mEncoder.setEncoderOutputPath(videoOut);
        } catch (Throwable e) {
            Logger.e(TAG, "setEncoderOutputPath " + e.toString());
        }
        return ret;
    }

    public int setEncoderVideoFrame(ByteBuffer data, int pixFmt, int nWidth, int nHeight, long nPTS,
                                    int nRotation, int nIsKey, int nFrameDuration) {
        try {
            // Both rejections log and return 0 without touching native code. A null buffer has no
            // bytes, and only a direct buffer has memory outside the Java heap whose address
            // native code can obtain.
            if (data == null) {
                Logger.e(TAG, "setEncoderVideoData: The ByteBuffer is null");
                return 0;
            } else if (!data.isDirect()) {
                Logger.e(TAG, "setEncoderVideoData: The ByteBuffer is not a direct one");
                return 0;
            }

            // Position and limit are passed as read, and the buffer's own markers are not moved.
            // For example, a direct buffer with position 0 and limit 4096 reaches the native call
            // as the pair 0 and 4096.
            return mEncoder.setEncoderVideoFrame(data, data.position(), data.limit(),
                    pixFmt, nWidth, nHeight, nPTS, nRotation, nIsKey, nFrameDuration);
        } catch (Throwable e) {
            Logger.e(TAG, "setEncoderVideoData " + e.toString());
        }
        return 0;
    }

    /**
     * The array overload makes no null or length check here, so a bad array shows up only as a
     * logged Throwable and a 0 return.
     */
    public int setEncoderVideoFrame(byte data[], int pixFmt, int nWidth, int nHeight, long nPTS,
                                    int nRotation, int nIsKey, int nFrameDuration) {
        int ret = 0;
        try {
            return mEncoder.setEncoderVideoFrame(data, pixFmt, nWidth, nHeight, nPTS,
                    nRotation, nIsKey, nFrameDuration);
        } catch (Throwable e) {
            Logger.e(TAG, "setEncoderVideoData " + e.toString());
        }
        return ret;
    }

    /**
     * nDataLen travels alongside data and is not checked against data.length here; a caught
     * failure returns 0.
     */
    public int setEncoderAudioFrame(byte[] data, int nDataLen, long nPTS, int nSampleRate, int nSampleSize,
                                    int nChannelCount, int nFormatId, int nIsInterleave, long nFrameDuration) {
        int ret = 0;
        try {
            return mEncoder.setEncoderAudioFrame(data, nDataLen, nPTS, nSampleRate, nSampleSize,
                    nChannelCount, nFormatId, nIsInterleave, nFrameDuration);
        } catch (Throwable e) {
            Logger.e(TAG, "setEncoderAudioFrame " + e.toString());
        }

        return ret;
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
