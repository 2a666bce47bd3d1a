/*
 * Runs one transcoding session on a MediaEditor built as a TranscoderAdapter. Callers first call
 * initTranscoder and may set the mode and extra config, then openTranscoder. openTranscoder
 * creates the editor, pushes numeric parameters to it and opens the source and output. The editor
 * reports events through mCallback, and these are posted to an EventHandler on a work thread: 202
 * moves the session to prepared and starts it, 201 completes it, and 220 to 225 fail it. A shared
 * AtomicInteger state gates every entry point, and reset returns it to IDLE. Video frames are
 * accepted only while RUNNING, and release tears down the work thread and drops the callback.
 */
package com.tencent.qqlive.multimedia.tvkeditor.composition.exporter;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ThreadManager;
import com.tencent.qqlive.multimedia.tvkeditor.composition.TVKMediaCompositionHelper;
import com.tencent.qqlive.multimedia.tvkeditor.mediaedit.MediaEditor;
import com.tencent.qqlive.multimedia.tvkeditor.mediaedit.TranscoderAdapter;
import com.tencent.qqlive.multimedia.tvkplayer.logic.TVKPlayerStrategy;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative.TVKVideoFrameParams;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TVKMediaTranscoderMgr implements ITVKMediaTranscoder {
    private static final String TAG = "MediaPlayerMgr[TVKMediaTranscoderMgr.java]";

    // 状态
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_RUNNING = 3;
    /**
     * COMPLETE is held only briefly, because handleComplete sets it and then calls reset, which
     * moves the state back to IDLE.
     */
    private static final int STATE_COMPLETE = 4;

    /**
     * The mode picks the first argument of parameter 1004 (0 for file, 1 for data). In data mode,
     * setProcessHandler also sends the handle on to the editor.
     */
    public static final int TRANSCODER_MODE_FILE = 0;
    public static final int TRANSCODER_MODE_DATA = 1;

    /**
     * STOP消息
     */
    public static final int INTERNAL_MSG_STOP = 1000001;
    /**
     * 释放消息
     */
    public static final int INTERNAL_MSG_RELEASE = 1000002;

    private Context mContext;
    /**
     * This state is read and written from both the caller's thread and the work thread, so it is
     * kept atomic rather than as a plain int.
     */
    private AtomicInteger mState = new AtomicInteger(STATE_IDLE);

    private String mDataSource;
    private String mOutputPath;

    /**
     * Editor events are posted to this handler. It is null if thread creation failed, and again
     * after releaseWorkHandler.
     */
    private EventHandler mWorkThreadHandler;
    private HandlerThread mHandlerThread;

    /**
     * Maps state values to names, used only in log lines.
     */
    private Map<Integer, String> mStateConstantMap;
    private MediaEditor mMediaEditor;
    private TVKMediaTranscoderCallback mTranscoderCallback;
    /**
     * When true, handlePrepared starts the editor without calling onTranscoderBegin, and clears
     * the flag.
     */
    private boolean mIsSwitchPlayer = false;

    /**
     * Sent as the third argument of parameter 1004. It stays zero until setProcessHandler
     * succeeds.
     */
    private long mProcessHandler = 0;

    private PluginManager mPluginManager;

    private Map<String,String> mExtraConfigMap;

    private int mTranscoderMode = TRANSCODER_MODE_FILE;

    private int mExportedWidth;

    private int mExportedHeight;

    /**
     * Defaults to 25 until initTranscoder overwrites it, and is sent to the editor as parameter
     * 2007.
     */
    private int mVideoFps = 25;

    private int mPlayerDescID = 2;

    /**
     * The state-name map is built before the first setTranscoderState call, because that call logs
     * through the map. A null context returns before the map and the work thread are created.
     */
    public TVKMediaTranscoderMgr(Context context) {
        if (context == null) {
            Logger.error(TAG, "Failed to Create MediaDecoderMgr - context is null");
            return;
        }
        mContext = context;

        initConstantsMap();
        createWorkHandler();
        setTranscoderState(STATE_IDLE);
    }

    @Override
    public boolean initTranscoder(TVKMediaTranscoderCallback callback, String outputPath, int exportedWidth, int exportedHeight, int videoFps) {
        if (callback == null || TextUtils.isEmpty(outputPath)) {
            return false;
        }

        //转码保存路径已存在时先删除
        if (new File(outputPath).exists()) {
            if (new File(outputPath).delete()) {
                Logger.error(TAG, "initTranscoder, the outputFile is exist and delete it success!");
            } else {
                Logger.error(TAG, "initTranscoder, the outputFile is exist and delete it failed!");
            }
        }

        mOutputPath = outputPath;
        mTranscoderCallback = callback;
        mExportedWidth = exportedWidth;
        mExportedHeight = exportedHeight;
        mVideoFps = videoFps;

        return true;
    }

    @Override
    public void setTranscoderMode(int mode) {
        // Read in setTranscoderParams and setProcessHandler, so set it before openTranscoder for
        // it to reach parameter 1004.
        mTranscoderMode = mode;
    }

    @Override
    public void setExtraConfigMap(Map<String, String> configMap) {
        // Only the ENCODER_VIDEO_ALL_I_FRAME key is read, during openTranscoder.
        mExtraConfigMap = configMap;
    }

    @Override
    public void openTranscoder(Context context, String url) {
        if (!isValidParamForTranscoder(context, url)) {
            handleOnError(200, 111002, 0);
            return;
        }

        if (!isDeviceSupport(context)) {
            handleOnError(200, 111006, 0);
            return;
        }

        if (mState.get() != STATE_IDLE) {
            handleOnError(200, 111003, 0);
            return;
        }

        mContext = context;
        mDataSource = url;
        // PREPARING is set before the editor is created, because handlePrepared accepts event 202
        // only in this state.
        setTranscoderState(STATE_PREPARING);

        openVideo();
    }

    @Override
    public void start() {
        // RUNNING is also accepted so that start can be called again, but every call runs start
        // on the editor again.
        if (mState.get() != STATE_PREPARED && mState.get() != STATE_RUNNING) {
            Logger.error(TAG, "start, error state: " + mStateConstantMap.get(mState.get()));
            return;
        }

        if (null == mMediaEditor) {
            Logger.error(TAG, "start, mediaPlayer is null now !");
            return;
        }

        Logger.info(TAG, "Start , state :" + mStateConstantMap.get(mState.get()));
        // The state becomes RUNNING before the editor's start runs, so frames can be accepted while
        // it is still running. If it throws, handleOnError resets the state to IDLE.
        setTranscoderState(STATE_RUNNING);

        try {
            mMediaEditor.start();
        } catch (Exception e) {
            Logger.error(TAG, "start, exception happened: " + e.toString());
            try {
                mMediaEditor.stop();
            } catch (Exception e1) {
                Logger.printException(TAG, e1);
            }
            handleOnError(200, 111001, 0);
        }
    }

    @Override
    public void stop() {
        handleStop();
    }

    @Override
    public void release() {
        handleRelease();
    }

    @Override
    public void setEncoderVideoFrame(byte[] data, int size, int width, int height, long timestamp, int channels, int stride, int format) {
        if (mState.get() != STATE_RUNNING) {
            Logger.error(TAG, "setEncoderVideoData, error state: " + mStateConstantMap.get(mState.get()));
            return;
        }

        // The field is copied to a local so that a reset on another thread that nulls mMediaEditor
        // cannot slip in between the null check and writeFrame.
        MediaEditor editor = mMediaEditor;
        if (editor != null) {
            editor.writeFrame(data, size, width, height, timestamp, channels, stride, format);
        }
    }

    @Override
    public void setEncoderAudioFrame(byte[] data, int size, long timestamp, int channels, int format) {

    }

    @Override
    public long getTranscodePercent() {
        // -1 means there is no progress yet, which covers having no editor, IDLE and PREPARING,
        // and also an editor getTranscodePercent call that throws.
        if (mMediaEditor == null || mState.get() == STATE_IDLE || mState.get() == STATE_PREPARING) {
            return -1;
        }

        try {
            return mMediaEditor.getTranscodePercent();
        } catch (Exception e) {
            Logger.error(TAG, "getCurrentPositionMs, exception happened: " + e.toString());
        }
        return -1;
    }

    /**
     * 设置处理句柄，数据模式下同时下发给编辑器
     *
     * @param processHandler 处理句柄
     * @return 是否设置成功
     */
    @Override
    public boolean setProcessHandler(long processHandler) {
        // Refused in IDLE and COMPLETE. Any other state was reached through openTranscoder, which
        // has already sent parameter 1004 with the previous handle.
        if (mState.get() == STATE_IDLE || mState.get() == STATE_COMPLETE) {
            Logger.error(TAG, "setRenderProcessMgr, state error: " + mState.toString());
            return false;
        }

        this.mProcessHandler = processHandler;

        // In data mode, parameter 1004 is sent again with the new handle. In file mode the handle
        // is only stored, and no later call in this class sends it.
        if (mTranscoderMode == TRANSCODER_MODE_DATA) {
            mMediaEditor.setExtraParameters(1004, 1, this.mProcessHandler, 0);
        }

        return true;
    }

    /**
     * 更新数据属性
     *
     * @return 0-成功，-1 失败
     */
    @Override
    public int updateDataProperty(String properties) {
        int errorCode = -1;

        if (mState.get() == STATE_IDLE || mState.get() == STATE_COMPLETE) {
            Logger.error(TAG, "updateDataProperty, state error: " + mState.toString());
        } else {
            if (TextUtils.isEmpty(properties)) {
                Logger.error(TAG, "updateDataProperty, propertyXml is null ");
            } else {
                if (mMediaEditor != null) {
                    mMediaEditor.updateDataProperty(properties);
                }
                errorCode = 0;
            }
        }

        return errorCode;
    }

    public void setPluginMgr(PluginManager pluginMgr) {
        mPluginManager = pluginMgr;
    }

    /**
     * Each editor event is forwarded unchanged, so eventId becomes msg.what in EventHandler. The
     * two frame callbacks do nothing.
     */
    MediaEditor.EditorListener mCallback = new MediaEditor.EditorListener() {
        @Override
        public void onEvent(int eventId, int arg1, int arg2, Object obj) {
            MessageUtils.sendMessage(mWorkThreadHandler,
                    eventId, arg1, arg2, obj);
        }

        @Override
        public void onVideoData_multitrack(TVKVideoFrameParams[] trackData, long timeStamp, int vidTrackCout) {

        }

        @Override
        public void onVideoFrameOut_YUV(byte[] yPlane, byte[] uPlane, byte[] vPlane, int yStride, int uStride,
                                        int vStride, int width, int height, long pts, int flags) {

        }
    };

    /**
     * 创建转码器，并做初始化工作
     */
    private void openVideo() {
        try {
            createTranscoder();
            // The source and output are opened only after the editor has been created and given its
            // parameters, so they go into an editor that is already configured.
            mMediaEditor.open(1, mDataSource, mOutputPath);
        } catch (InternException e) {
            Logger.printException(TAG, e);
            Logger.error(TAG, "OpenVideo error: " + e.getErrDetail());
            handleOnError(200, e.getErrCode(), 0);
        } catch (Exception e) {
            Logger.printException(TAG, e);
            Logger.error(TAG, "OpenVideo, open error: " + e.toString());
            handleOnError(200, 111003, 0);
        }
    }

    /**
     * 创建转码器并设置参数
     *
     * @throws InternException 创建异常
     */
    private void createTranscoder() throws InternException {
        mMediaEditor = new TranscoderAdapter(mContext, mCallback);
        setTranscoderParams();
        _createPlayerEnd(mPlayerDescID, 0);
        exportParamsEvent();
    }

    /**
     * 转码器底层参数设置
     */
    private void setTranscoderParams() {
        // The config timeout is in seconds and is scaled to milliseconds, so a value of 30 is sent
        // as 30000.
        mMediaEditor.setExtraParameters(1000,
                TVKMediaPlayerConfig.PlayerConfig.max_play_timeout.getValue() * 1000/*ms*/,
                TVKMediaPlayerConfig.PlayerConfig.max_retry_times.getValue(), 0);

        mMediaEditor.setExtraParameters(1001, 1);

        mMediaEditor.setExtraParameters(1002, 7);

        if (TVKMediaPlayerConfig.PlayerConfig.is_calculate_sample_diff.getValue()) {
            mMediaEditor.setExtraParameters(1003, 1);
        }

        // Only a value equal to "true", in any case, enables parameter 2000. A null map or a
        // missing key leaves it unset.
        if (null != mExtraConfigMap && "true".equalsIgnoreCase(mExtraConfigMap.get("ENCODER_VIDEO_ALL_I_FRAME"))) {
            mMediaEditor.setExtraParameters(2000, 1);
        }

        mMediaEditor.setExtraParameters(2001, mExportedWidth);
        mMediaEditor.setExtraParameters(2002, mExportedHeight);
        mMediaEditor.setExtraParameters(2003, 1);
        mMediaEditor.setExtraParameters(2004, 7);
        mMediaEditor.setExtraParameters(2005, 30);
        // The bit rate is derived from the exported width and height by TVKMediaCompositionHelper.
        mMediaEditor.setExtraParameters(2006, TVKMediaCompositionHelper.obtainVideoBitRate(mExportedWidth, mExportedHeight));
        mMediaEditor.setExtraParameters(2007, mVideoFps);

        mMediaEditor.setExtraParameters(3000, 101);
        mMediaEditor.setExtraParameters(3001, 41);
        mMediaEditor.setExtraParameters(3002, 32116);
        mMediaEditor.setExtraParameters(3003, 2);
        mMediaEditor.setExtraParameters(3004, 0, 3, 0);
        mMediaEditor.setExtraParameters(3005, 44100);
        // The first argument is 1 in data mode and 0 otherwise. mProcessHandler is usually still
        // zero here, because setProcessHandler is refused until the state has left IDLE.
        if (mTranscoderMode == TRANSCODER_MODE_DATA) {
            mMediaEditor.setExtraParameters(1004, 1, mProcessHandler, 0);
        } else {
            mMediaEditor.setExtraParameters(1004, 0, mProcessHandler, 0);
        }

        mMediaEditor.setExtraParameters(4001, 2);
    }

    private void _createPlayerEnd(int descId, int threadType) {
    }

    private void exportParamsEvent() {
    }

    private void initConstantsMap() {
        mStateConstantMap = new HashMap<Integer, String>();
        mStateConstantMap.put(STATE_IDLE, "IDEL");
        mStateConstantMap.put(STATE_PREPARING, "PREPARING");
        mStateConstantMap.put(STATE_PREPARED, "PREPARED");
        mStateConstantMap.put(STATE_RUNNING, "RUNNING");
        mStateConstantMap.put(STATE_COMPLETE, "COMPLETE");
    }

    /**
     * 创建工作线程，处理转码过程中的事件
     */
    private void createWorkHandler() {
        try {
            mHandlerThread = ThreadManager.getInstance().obtainHandlerThread(
                    "TVK_MDecMgr");
            mWorkThreadHandler = new EventHandler(mHandlerThread.getLooper());
        } catch (Throwable e) {
            Logger.error(TAG, "create thread failed, has exception:" + e.toString());
        }
    }

    /**
     * The thread is handed back to ThreadManager together with its handler. Queued messages are
     * then removed, so pending editor events are never handled after release.
     */
    private void releaseWorkHandler() {
        try {
            if (mHandlerThread != null) {
                ThreadManager.getInstance().recycle(mHandlerThread, mWorkThreadHandler);
                mHandlerThread = null;
            }

            if (mWorkThreadHandler != null) {
                mWorkThreadHandler.removeCallbacksAndMessages(null);
                mWorkThreadHandler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getAndSet returns the previous state, so the log shows the transition atomically even if
     * another thread changes the state.
     */
    private void setTranscoderState(int state) {
        if (mState == null) {
            mState = new AtomicInteger(state);
        }
        int lastState = mState.getAndSet(state);
        Logger.info(TAG, "Set video transcoder state " + mStateConstantMap.get(lastState)
                + " | ----> | " + mStateConstantMap.get(mState.get()));
    }

    private boolean isValidParamForTranscoder(Context context, String url) {
        boolean ret = false;
        if (context == null) {
            Logger.error(TAG, "decoder video failed - context is null !");
        } else if (TextUtils.isEmpty(url)) {
            Logger.error(TAG, "decoder video failed - url is null !");
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * Delegates to TVKPlayerStrategy.isSelfPlayerAvailable. openTranscoder fails with 111006 when
     * this returns false.
     */
    public boolean isDeviceSupport(Context context) {
        return TVKPlayerStrategy.isSelfPlayerAvailable(context);
    }

    /**
     * Event 202 counts only in PREPARING, so a repeat after start is logged and ignored. Both
     * branches call start, which moves the state to RUNNING. On the normal path, onTranscoderBegin
     * fires before start.
     */
    private void handlePrepared() {
        if (mState.get() != STATE_PREPARING) {
            Logger.error(TAG, "handlePrepared, state error: " + mStateConstantMap.get(mState.get()));
        } else {
            Logger.info(TAG, "handle prepared ," + "mIsSwitchPlayer: " + mIsSwitchPlayer);
            setTranscoderState(STATE_PREPARED);
            if (mIsSwitchPlayer) {
                mIsSwitchPlayer = false;
                start();
            } else {
                if (mTranscoderCallback != null) {
                    mTranscoderCallback.onTranscoderBegin();
                }
                start();
            }
        }
    }

    /**
     * Ignored in IDLE or COMPLETE, so a repeated 201 does not notify twice. reset runs before
     * onTranscoderComplete, so the callback sees the state as IDLE and openTranscoder would accept
     * a new session. An exception from the callback is caught and logged.
     */
    private void handleComplete() {
        if (mState.get() == STATE_IDLE || mState.get() == STATE_COMPLETE) {
            Logger.error(TAG, "handleComplete, state error: " + mStateConstantMap.get(mState.get()));
        } else {
            Logger.info(TAG, "handle complete .");
            setTranscoderState(STATE_COMPLETE);
            try {
                reset();

                if (mTranscoderCallback != null) {
                    mTranscoderCallback.onTranscoderComplete();
                }
            } catch (Exception e) {
                Logger.printException(TAG, e);
            }
        }
    }

    /**
     * reset runs before the callback so that the caller is told of the failure only after the
     * editor has been stopped and the state is IDLE. If the state is already IDLE, reset only
     * logs.
     */
    private void handleOnError(int what, int arg1, int arg2) {
        Logger.error(TAG, "handleOnError , current mState: "
                + mStateConstantMap.get(mState.get())
                + ", model:" + what
                + ", what:" + arg1
                + ", detail:" + arg2);

        reset();
        notifyOnError(what, arg1, arg2);
    }

    /**
     * Errors arriving in IDLE or COMPLETE are dropped, so events after a stop or completion
     * produce no failure callback. The editor's arg2 is reported as the error code, with model
     * 203.
     */
    private synchronized void handlePlayerError(Message msg) {
        if (mState.get() == STATE_IDLE || mState.get() == STATE_COMPLETE) {
            Logger.warn(TAG, "handlePlayerError, state error: " + mStateConstantMap.get(mState.get()));
            return;
        }
        Logger.info(TAG, "handlePlayerError, Current mState: " + mStateConstantMap.get(mState.get()));

        if (msg == null) {
            return;
        }

        handleOnError(203, msg.arg2, 0);
    }

    /**
     * stop calls this directly on the caller's thread, while INTERNAL_MSG_STOP runs it on the work
     * thread. Every path ends in reset. No callback is notified of the stop.
     */
    private void handleStop() {
        if (mState.get() == STATE_IDLE || mState.get() == STATE_COMPLETE) {
            Logger.warn(TAG, "handle stop, error state: " + mStateConstantMap.get(mState.get()));
            return;
        }

        try {
            if (null == mMediaEditor) {
                Logger.warn(TAG, "handle stop, mediaPlayer is null !!");
                reset();
                return;
            }
            Logger.info(TAG, "handle stop , current state :" + mStateConstantMap.get(mState.get()));

            mMediaEditor.stop();
            mMediaEditor = null;
            reset();
        } catch (Exception e) {
            Logger.error(TAG, "handle stop, exception happened :" + e.toString());
            Logger.printException(TAG, e);
            reset();
        }
    }

    /**
     * Can be called in any state. Fields are cleared even if the session was already IDLE.
     */
    private void handleRelease() {
        Logger.info(TAG, "handleRelease, ");

        // The callback is cleared after the handler is torn down. Events still queued are removed,
        // so they never reach a callback that has been released. A session still in progress is
        // reset first, which stops and drops the editor.
        if (mState.get() != STATE_IDLE) {
            reset();
        }
        releaseWorkHandler();

        mContext = null;
        mDataSource = null;
        mTranscoderCallback = null;
    }

    private void notifyOnError(int model, int what, int detail) {
        if (mTranscoderCallback != null) {
            mTranscoderCallback.onTranscoderFailed(model, what, detail);
        }
    }

    private void notifyCanceled() {
        if (mTranscoderCallback != null) {
            mTranscoderCallback.onTranscoderCanceled();
        }
    }

    /**
     * Returns early when already IDLE, so repeated calls only log. If the editor's stop throws,
     * the exception is logged and the editor is still dropped before the state goes to IDLE.
     */
    private void reset() {
        Logger.info(TAG, "Reset, game over, state :" + mStateConstantMap.get(mState.get()));
        if (mState.get() == STATE_IDLE) {
            Logger.error(TAG, "Reset, state error  : " + mStateConstantMap.get(mState.get()));
            return;
        }


        if (mMediaEditor != null) {
            try {
                mMediaEditor.stop();
            } catch (Exception e) {
                Logger.error(TAG, "Reset , exception happened : " + e.toString());
            }

            mMediaEditor = null;
        }

        setTranscoderState(STATE_IDLE);
    }

    /**
     * Does nothing without a plugin manager, and any exception from it is caught and logged.
     */
    private void pushEvent(int arg1, int arg2, int arg3, String str, Object obj) {
        try {
            if (mPluginManager != null) {
                mPluginManager.onEvent(arg1, arg2, arg3, str, obj);
            }
        } catch (Exception e) {
            Logger.printException(TAG, e);
        }
    }

    /**
     * Runs on the work thread's looper. 201 completes the session, 202 prepares it, 220 to 225 are
     * errors, and the two internal codes stop or release. Any other code is ignored.
     */
    private class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 201:
                    handleComplete();
                    break;
                case 202:
                    handlePrepared();
                    break;
                case 220:
                case 221:
                case 222:
                case 223:
                case 224:
                case 225:
                    handlePlayerError(msg);
                    break;
                case INTERNAL_MSG_STOP:
                    handleStop();
                    break;
                case INTERNAL_MSG_RELEASE:
                    handleRelease();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * An unchecked exception that carries an error code, which openVideo reports to the callback
     * in place of 111003.
     */
    public static class InternException extends RuntimeException {

        private int errCode = 0;
        private String errDetail = null;

        public InternException() {
            errCode = 0;
            errDetail = null;
        }

        public InternException(int code, String msg) {
            errCode = code;
            errDetail = msg;
        }

        public int getErrCode() {
            return errCode;
        }

        public void setErrCode(int code) {
            errCode = code;
        }

        public String getErrDetail() {
            return errDetail;
        }

        public void setErrDetail(String detail) {
            errDetail = detail;
        }

    }
}
