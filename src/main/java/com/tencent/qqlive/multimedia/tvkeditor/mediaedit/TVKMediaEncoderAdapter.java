/*
 * Adapts a native encoder wrapper to the MediaEncoder interface and drives it through a small
 * state machine held in mState. setOutputPath must be called in the idle or completed state. It
 * takes a handler thread, creates and initialises the native wrapper, replays the stored extra
 * parameters and starts asynchronous preparation. The native layer reports back through
 * mNativeCallback, which posts each event to EncoderHandler. The handler moves the state, forwards
 * a translated event code to the listener and, on completion or error, tears everything down
 * through reset. Frame and encoded-data pushes go straight to the wrapper on the caller's thread,
 * and flush stops the encoder and resets it.
 */
package com.tencent.qqlive.multimedia.tvkeditor.mediaedit;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.CpuUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ThreadManager;
import com.tencent.qqlive.multimedia.tvkeditor.mediaedit.encodernative.ITVKEncoderNativeCallback;
import com.tencent.qqlive.multimedia.tvkeditor.mediaedit.encodernative.TVKEncoderNativeWrapper;

import java.nio.ByteBuffer;

public class TVKMediaEncoderAdapter implements MediaEncoder {
    /**
     * Holds -1 whenever no native encoder is initialised; initEncoder stores the native id here
     * and reset restores -1.
     */
    private int mEncoderID = -1;
    private MediaEncoder.EncodeEventListener mListener = null;
    private TVKEncoderNativeWrapper mTVKEncoderNativeWrapper = null;
    /**
     * Starts at 10001, the value of STATE_IDLE.
     */
    private int mState = 10001;
    private EncoderHandler mEncHandle;
    private HandlerThread mHandlerThread = null;
    /**
     * Created lazily by setTrimRange and never cleared by reset, so parameters set before one
     * session are replayed into every later session by configureEncoder.
     */
    private SparseArray<ExtraParam> mExtraParams;
    /**
     * Read by the prepared-event handler to decide between starting the encoder at once and only
     * notifying the listener.
     */
    private boolean mStartWhenPrepared = false;

    public TVKMediaEncoderAdapter(Context context, MediaEncoder.EncodeEventListener listener) {
        this.mListener = listener;
    }

    @Override
    public int setEnabled(boolean enabled) {
        // Returns the wrapper's createAudioStreamId result only in the prepared-ready state with a
        // live wrapper; every other case yields -1.
        if (this.mState == STATE_PREPARED_READY) {
            if (this.mTVKEncoderNativeWrapper != null) {
                return mTVKEncoderNativeWrapper.createAudioStreamId(enabled);
            }
            return -1;
        }
        return -1;
    }

    @Override
    public int getStatus() {
        Logger.info("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", "start enter:" + mEncoderID);
        // The state becomes recording even when no wrapper exists and -1 is returned.
        this.mState = STATE_RECORDING;
        if (mTVKEncoderNativeWrapper != null) {
            // Returns the native start result; the prepared-event handler also calls this method
            // when mStartWhenPrepared is set.
            return mTVKEncoderNativeWrapper.start();
        }
        return -1;
    }

    @Override
    public void flush() {
        // The stop only takes effect outside the idle state and the 10005 state; see handleStop.
        this.handleStop();
    }

    @Override
    public int pushVideoFrame(ByteBuffer data, int width, int heigth, int format, long timestampUs, int intputProfile, int inputLevel, int ptsInc) {
        // Copying the field to a local means a concurrent reset that nulls the field cannot cause
        // a null dereference between the check and the call.
        TVKEncoderNativeWrapper wrapper = mTVKEncoderNativeWrapper;
        if (wrapper != null) {
            return wrapper.setEncoderVideoFrame(data, width, heigth, format, timestampUs, intputProfile, inputLevel, ptsInc);
        } else {
            return -1;
        }
    }

    @Override
    public int pushAudioFrame(byte[] data, int offset, int length, int format, long timestampUs, int ptsInc, int samplingFreq, int channel) {
        TVKEncoderNativeWrapper wrapper = mTVKEncoderNativeWrapper;
        if (wrapper != null) {
            // Hands the PCM arguments to the wrapper's byte-array setEncoderVideoFrame overload;
            // it returns -1 when no wrapper exists.
            return wrapper.setEncoderVideoFrame(data, offset, length, format, timestampUs, ptsInc, samplingFreq, channel);
        } else {
            return -1;
        }
    }

    @Override
    public int pushEncodedData(byte[] data, int offset, long timestampUs, int size, int flags, int ptsInc, int samplingFreq, int channel, long decodingTimeUs) {
        TVKEncoderNativeWrapper wrapper = mTVKEncoderNativeWrapper;
        if (wrapper != null) {
            // Forwards already-encoded data along with its decoding time; it returns -1 when no
            // wrapper exists.
            return wrapper.setEncoderAudioFrame(data, offset, timestampUs, size, flags, ptsInc, samplingFreq, channel, decodingTimeUs);
        } else {
            return -1;
        }
    }

    @Override
    public void setSize(int width, int height) {
        // Stores width as the key and height as the value with zero range bounds, for example
        // setSize(5, 7) records key 5 → (7, 0, 0).
        setTrimRange(width, height, 0, 0);
    }

    @Override
    public void setTrimRange(int width, int height, long startUs, long endUs) {
        Logger.info("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", "setExtraParameters enter:" + mEncoderID + ", key:" + width + ", value:" + height + ", param1:" + startUs + ", param2:" + endUs);
        // The first argument is used as the parameter key and the second as its value, as the log
        // line shows.
        if (null == mExtraParams) {
            mExtraParams = new SparseArray<ExtraParam>();
        }
        ExtraParam extraParam = new ExtraParam(height, startUs, endUs);
        // A repeated key replaces the earlier entry, so only the last value set per key is
        // replayed.
        mExtraParams.put(width, extraParam);

        // If an encoder already exists, the parameter is also applied immediately; otherwise it
        // waits for configureEncoder.
        if (mTVKEncoderNativeWrapper != null) {
            mTVKEncoderNativeWrapper.setExtraParameters(width, height, startUs, endUs);
        }
    }

    public int initEncoder(String outputpath, ITVKEncoderNativeCallback cb) {
        // Rejects a null or empty path and a null callback before any native object is created.
        if (TextUtils.isEmpty(outputpath) || cb == null) {
            Logger.e("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", "init failed, outputpath : " + (outputpath == null ? "null" : outputpath) + ", cb is null :" + (cb == null));
            return -1;
        }

        // Wrapper construction can fail when the native encoder is unavailable; that case returns
        // -1.
        try {
            mTVKEncoderNativeWrapper = new TVKEncoderNativeWrapper();
        } catch (Exception e) {
            Logger.info("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", "init failed, encoder is not available, exception:" + e.toString());
            return -1;
        }

        mEncoderID = mTVKEncoderNativeWrapper.initEncoder(cb);
        int eid = mEncoderID;
        // The output path is only passed on when the native init returned a non-negative id.
        if (eid > -1) {
            mTVKEncoderNativeWrapper.setEncoderOutputPath(outputpath);
        }
        Logger.info("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", "init mEncoderID:" + mEncoderID);
        return mEncoderID;
    }


    @Override
    public void setOutputPath(String outputPath) {
        try {
            // Only the idle or completed state may open a new session; any other state resets
            // first, which also drops the listener, and then throws.
            if (mState != STATE_IDLE && mState != STATE_COMPLETED) {
                reset();
                throw (new Exception("player error state: " + mState));
            }

            if (TextUtils.isEmpty(outputPath)) {
                reset();
                throw (new Exception("outputpath is null"));
            }

            // The handler thread is obtained once and reused until reset recycles it.
            if (null == mHandlerThread) {
                try {
                    mHandlerThread = ThreadManager.getInstance().obtainHandlerThread("TVK_MEncAdapter");
                    mEncHandle = new EncoderHandler(mHandlerThread.getLooper());
                } catch (Throwable t) {
                    reset();
                    throw (new Exception("thread start failed"));
                }
            }

            Logger.info("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", "openEncoder enter");
            // Set before the native prepare so that the later prepared or init-failure messages
            // pass their state checks.
            mState = STATE_PREPARING;

            initEncoder(outputPath, mNativeCallback);
            // Checks the fields rather than initEncoder's return value, covering both construction
            // failure and a negative native id.
            if (mEncoderID < 0 || mTVKEncoderNativeWrapper == null) {
                Logger.e("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", "apply player id failed, mEncoderID:" + mEncoderID);
                reset();
                throw (new Exception("apply player id failed, may be so error !!"));
            }

            configureEncoder();

            // Preparation finishes asynchronously; success is reported later as a handler message,
            // and a non-zero return here aborts at once.
            int ret = mTVKEncoderNativeWrapper.prepareAsync();
            if (ret != 0) {
                Logger.e("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", "prepareAsync failed, ret: " + ret);
                reset();
                throw (new Exception("prepareAsync failed!!"));
            }

        } catch (Throwable t) {
            // Every failure above is caught here and rethrown unchanged, as an unchecked throw, so
            // callers see the original exception.
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable leaves the method as is,
        // without any wrapping.
        throw (T) thrown;
    }

    /**
     * Requires a non-null wrapper; setOutputPath only calls it after checking that.
     */
    private void configureEncoder() {
        //hw encoder set platform param to so.
        mTVKEncoderNativeWrapper.setExtraParameters(58, Build.VERSION.SDK_INT, 0, 0);

        // SparseArray iterates keys in ascending order, so the stored parameters reach the native
        // layer sorted by key, after the platform parameter.
        if (null != mExtraParams && mExtraParams.size() > 0) {
            for (int i = 0; i < mExtraParams.size(); i++) {
                int key = mExtraParams.keyAt(i);
                ExtraParam extraParam = mExtraParams.get(key);
                if (extraParam != null) {
                    mTVKEncoderNativeWrapper.setExtraParameters(key, extraParam.value, extraParam.param1, extraParam.param2);
                }
            }
        }

        // Sends key 18 with the CPU core count last, and only when the multi-decode-thread player
        // config flag is on.
        if (TVKMediaPlayerConfig.PlayerConfig.enable_multi_decode_thread.getValue()) {
            mTVKEncoderNativeWrapper.setExtraParameters(18, CpuUtils.getCpuCoreCount(), 0, 0);
        }
    }

    private void notifyListener(int msgtype, int param1, int param2, Object obj) {
        // Exceptions from the listener are logged and swallowed, so a faulty listener cannot break
        // the handler's state handling that follows.
        try {
            if (mListener != null) {
                mListener.onEvent(msgtype, param1, param2, obj);
            }
        } catch (Throwable ex) {
            Logger.printException("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", ex);
        }
    }

    /**
     * Tears down in this order: stop, reset and release the native wrapper, then recycle the
     * handler thread. It also drops the listener, so no event is delivered after any reset.
     */
    private void reset() {
        Logger.info("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", "Reset ");
        mState = STATE_IDLE;

        if (mTVKEncoderNativeWrapper != null) {
            mTVKEncoderNativeWrapper.stop();
            mTVKEncoderNativeWrapper.reset();
            mTVKEncoderNativeWrapper.release();
        }
        mTVKEncoderNativeWrapper = null;
        mListener = null;
        mEncoderID = -1;
        try {
            if (mHandlerThread != null) {
                // Failures while recycling the thread are ignored, so reset always completes,
                // leaving the fields null and the id at -1.
                ThreadManager.getInstance().recycle(mHandlerThread, mEncHandle);
                mHandlerThread = null;
            }

            if (mEncHandle != null) {
                mEncHandle = null;
            }
        } catch (Throwable t) {

        }
    }

    /**
     * Native events arrive on the native caller's thread and are posted to mEncHandle so that
     * state changes and listener calls run on the handler's looper.
     */
    ITVKEncoderNativeCallback mNativeCallback = new ITVKEncoderNativeCallback() {

        @Override
        public void onEvent(int msgType, byte[] datas, long param1, long param2) {

            Logger.info("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", "mNativeCallback, id: " + msgType + ", param1: " + param1 + ", param2: " + param2);

            // The long parameters are narrowed to int and keep only their low 32 bits, for example
            // 4294967297 becomes 1.
            MessageUtils.sendMessage(mEncHandle, msgType, (int) param1, (int) param2, datas);
        }
    };

    private class EncoderHandler extends Handler {
        public EncoderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.info("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", "mNativeCallback, id: " + msg.what + ", param1: " + msg.arg1 + ", param2: " + msg.arg2);
            switch (msg.what) {
                case 81:
                    int param1 = msg.arg1;
                    int param2 = msg.arg2;
                    Logger.info("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", "mNativeCallback handle Encoder_MSG_Completed");
                    // STATE_RECODED and STATE_COMPLETED share the value 10005, so after handleStop
                    // or any earlier completion this message is ignored.
                    if (TVKMediaEncoderAdapter.this.STATE_RECODED != TVKMediaEncoderAdapter.this.mState) {
                        TVKMediaEncoderAdapter.this.mState = TVKMediaEncoderAdapter.this.STATE_COMPLETED;
                        // The listener is notified before reset, because reset clears mListener.
                        TVKMediaEncoderAdapter.this.notifyListener(101, param1, param2, null);

                        TVKMediaEncoderAdapter.this.reset();
                    }
                    break;
                case 83:
                    int param1OnPrepared = msg.arg1;
                    int param2OnPrepared = msg.arg2;
                    Logger.info("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", "mNativeCallback handle Encoder_MSG_OnPrepared, width: " + param1OnPrepared + ", height: " + param2OnPrepared);
                    // A prepared message is only acted on while preparing; in any other state it
                    // is logged and dropped.
                    if (TVKMediaEncoderAdapter.this.STATE_PREPARING != TVKMediaEncoderAdapter.this.mState) {
                        Logger.info("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", "mNativeCallback handle Encoder_MSG_OnPrepared" + " state error : " + TVKMediaEncoderAdapter.this.mState);
                        break;
                    }
                    TVKMediaEncoderAdapter.this.mState = TVKMediaEncoderAdapter.this.STATE_PREPARED_READY;
                    if (TVKMediaEncoderAdapter.this.mStartWhenPrepared) {
                        TVKMediaEncoderAdapter.this.mStartWhenPrepared = false;
                        try {
                            // getStatus starts the native encoder; if it throws, the listener gets
                            // 102 with the prepared width and height, and the encoder is reset.
                            TVKMediaEncoderAdapter.this.getStatus();
                        } catch (Exception e) {
                            Logger.printException("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", e);
                            TVKMediaEncoderAdapter.this.notifyListener(102, param1OnPrepared, param2OnPrepared, null);
                            TVKMediaEncoderAdapter.this.reset();

                        }
                    } else {
                        // Without an auto-start, the listener only learns that the encoder is
                        // ready and must start it itself.
                        TVKMediaEncoderAdapter.this.notifyListener(102, 0, 0, null);
                    }
                    break;
                case 84:
                    int param1OneFrameEncTime = msg.arg1;
                    Logger.info("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", "mNativeCallback handle Encoder_MSG_OneFrameEncTime");
                    // Forwards the per-frame encode time in arg1 as event 110 unless the encoder
                    // has already stopped or completed.
                    if (TVKMediaEncoderAdapter.this.STATE_RECODED != TVKMediaEncoderAdapter.this.mState) {
                        TVKMediaEncoderAdapter.this.notifyListener(110, param1OneFrameEncTime, 0, null);
                    }
                    break;
                case 130:
                    int param1ErrUnk = msg.arg1;
                    int param2ErrUnk = msg.arg2;
                    Logger.e("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", "mNativeCallback handle Encoder_MSG_ERR_Unknown ");
                    // The unknown-error message is handled in any state: it maps to event 120 and
                    // a full reset.
                    TVKMediaEncoderAdapter.this.mState = TVKMediaEncoderAdapter.this.STATE_COMPLETED;
                    TVKMediaEncoderAdapter.this.notifyListener(120, param1ErrUnk, param2ErrUnk, null);
                    TVKMediaEncoderAdapter.this.reset();
                    break;
                case 131:
                    Logger.e("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", "mNativeCallback Encoder_MSG_ERR_FailedInit ");
                    int param1Open = msg.arg1;
                    int param2Open = msg.arg2;

                    // An init failure only counts during preparation; later it is logged and
                    // ignored.
                    if (TVKMediaEncoderAdapter.this.mState != TVKMediaEncoderAdapter.this.STATE_PREPARING) {
                        Logger.e("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", "mNativeCallback handle Encoder_MSG_ERR_FailedInit" + " state error : " + TVKMediaEncoderAdapter.this.mState);
                        break;
                    }
                    TVKMediaEncoderAdapter.this.mState = TVKMediaEncoderAdapter.this.STATE_COMPLETED;
                    TVKMediaEncoderAdapter.this.notifyListener(121, param1Open, param2Open, null);
                    TVKMediaEncoderAdapter.this.reset();

                    break;
                case 132:
                    Logger.e("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", "mNativeCallback Encoder_MSG_ERR_Input ");
                    int param1Inp = msg.arg1;
                    int param2Inp = msg.arg2;
                    // An input error is accepted while preparing, prepared or recording, and maps
                    // to event 122.
                    if (TVKMediaEncoderAdapter.this.mState != TVKMediaEncoderAdapter.this.STATE_PREPARING
                            && TVKMediaEncoderAdapter.this.mState != TVKMediaEncoderAdapter.this.STATE_PREPARED_READY
                            && TVKMediaEncoderAdapter.this.mState != TVKMediaEncoderAdapter.this.STATE_RECORDING) {
                        Logger.e("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", "mNativeCallback handle Encoder_MSG_ERR_Input" + " state error : " + TVKMediaEncoderAdapter.this.mState);
                        break;
                    }
                    TVKMediaEncoderAdapter.this.mState = TVKMediaEncoderAdapter.this.STATE_COMPLETED;
                    TVKMediaEncoderAdapter.this.notifyListener(122, param1Inp, param2Inp, null);
                    TVKMediaEncoderAdapter.this.reset();

                    break;
                case 133:
                    Logger.e("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", "mNativeCallback handle Encoder_MSG_ERR_Encode ");
                    int param1Ecd = msg.arg1;
                    int param2Ecd = msg.arg2;

                    // The encode-error message, like the unknown error, is handled in any state
                    // and maps to event 123.
                    TVKMediaEncoderAdapter.this.mState = TVKMediaEncoderAdapter.this.STATE_COMPLETED;
                    TVKMediaEncoderAdapter.this.notifyListener(123, param1Ecd, param2Ecd, null);
                    TVKMediaEncoderAdapter.this.reset();
                    break;
                default:
                    Logger.e("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", "mNativeCallback handle unknow msg: " + msg.what);
                    break;
            }

        }
    }

    private final int STATE_IDLE = 10001;
    private final int STATE_PREPARING = 10002;
    private final int STATE_PREPARED_READY = 10003;
    private final int STATE_RECORDING = 10004;
    private final int STATE_COMPLETED = 10005;
    /**
     * Has the same value as STATE_COMPLETED, so every comparison against either one accepts both
     * the completed and the stopped condition.
     */
    private final int STATE_RECODED = 10005;

    private void handleStop() {
        // Stopping twice, or stopping while idle, only logs; 10005 is set before the native stop
        // so that late completion or frame-time messages are suppressed.
        if (mState != this.STATE_RECODED && mState != this.STATE_IDLE) {
            mState = this.STATE_RECODED;
            TVKEncoderNativeWrapper wrapper = mTVKEncoderNativeWrapper;
            if (wrapper != null) {
                wrapper.stop();
            }
            // reset calls stop on the wrapper again before releasing it.
            reset();
        } else {
            Logger.d("MediaPlayerMgr[TVKMediaEncoderAdapter.java]", "handle stop , but state wrong :" + mState);
        }
    }

    /**
     * Holds the value and the two extra arguments stored per key in mExtraParams, so
     * configureEncoder can replay them unchanged.
     */
    private static class ExtraParam {
        public int value;
        public long param1;
        public long param2;

        public ExtraParam(int v, long p1, long p2) {
            value = v;
            param1 = p1;
            param2 = p2;
        }
    }

}
