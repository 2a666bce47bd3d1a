/*
 * Runs a composition export on the worker thread by driving a TVKMediaTranscoderMgr.
 * handleStartExport creates and initialises the transcoder, hands it the plugin manager, extra
 * config and asset XML, adds any audio-mix and video-composition XML, and then attaches a native
 * processing handle from a MonetProcessMgr. The transcoder callback moves the shared mState from
 * PREPARING to RUNNING to COMPLETE, or back to IDLE on cancel or failure. It then posts a message
 * to mWorkThreadHandler so listener notifications run on the worker thread. Cancel, reset and
 * release stop or drop both managers after null checks, so they can run more than once.
 */
package com.tencent.qqlive.multimedia.tvkeditor.composition.exporter;

import android.content.Context;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKAudioMix;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKExporterListener;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaComposition;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKVideoComposition;
import com.tencent.qqlive.multimedia.tvkeditor.composition.compositor.TVKVideoCompositionXmlGenerator;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.MonetProcessMgr;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.TVKMonetComposition;

import java.io.IOException;

/*
  TVKMediaCompositionExporter 的实现类，通过 transcoder 执行合成导出任务.
 */
public class TVKMediaCompositionDataExporter extends TVKMediaCompositionExporterBase{
    //monet
    private MonetProcessMgr mMonetProcess = null;

    private static final String TAG = "MediaPlayerMgr[TVKMediaCompositionDataExporter.java]";

    public TVKMediaCompositionDataExporter(Context context, ITVKMediaComposition mediaComposition,
                                           ITVKVideoComposition videoComposition, ITVKAudioMix audioMix,String filePath, ITVKExporterListener listener){
        super(context, mediaComposition, videoComposition, audioMix, filePath, listener);
    }

    @Override
    protected void handleStartExport() {
        //执行编辑任务，调用媒体处理模块(transcoder)
        if(mTranscoder == null){
            // The transcoder is reused across exports; reset and release set it to null, so after
            // an error a fresh manager is built here.
            mTranscoder = new TVKMediaTranscoderMgr(mContext);
        }
        // The result is kept in mIsInit, which reset clears and handleReleaseExport logs.
        mIsInit = mTranscoder.initTranscoder(mTranscoderCallback, mOutputPath,
                mExportedWidth, mExportedHeight, getFps());

        if(mIsInit){
            //set plugin manager
            mTranscoder.setPluginMgr(mPluginManager);
            mTranscoder.setTranscoderMode(1);
            // The extra config (e.g. ENCODER_VIDEO_ALL_I_FRAME) is read when the transcoder opens.
            mTranscoder.setExtraConfigMap(mExtraConfigMap);
            // mDataSource is the asset XML from startExport, which already refused an empty value
            // before posting MSG_START_EXPORT.
            mTranscoder.openTranscoder(mContext, mDataSource);
            // Audio and video XML are pushed as property updates after open;
            // getVideoCompositionSource returns null if building throws IOException, and that
            // value is passed as is.
            if(mAudioMix != null){
                mTranscoder.updateDataProperty(getAudioMixSource());
            }
            if (mVideoComposition != null) {
                mTranscoder.updateDataProperty(getVideoCompositionSource());
            }
            // A processing handle is attached only after a successful init and open; on init
            // failure none is created.
            initProcess();
        }
        else{
            Logger.e(TAG, "init Transcoder failed");
            // callOnErrorCB reports module 50203 with code 111002 and then calls reset, which
            // returns the state to IDLE.
            callOnErrorCB(203, 111002, 0);
        }
    }

    // 初始化设置
    private void initProcess() {

        if(mMonetProcess == null){
            mMonetProcess = new MonetProcessMgr(mContext);
        }

        // A zero handle is not given to the transcoder, but setFlag still runs with the export
        // size either way.
        long handle = mMonetProcess.createHandle(2);
        if (handle != 0) {
            mTranscoder.setProcessHandler(handle);
        }
        mMonetProcess.setFlag(2,mExportedWidth,mExportedHeight);
    }

    @Override
    protected void handleCancelExport() {
        if(mState == null){
            Logger.e(TAG, "handleCancelExport- error state : null ");
            return ;
        }
        int state = mState.get();

        // Only a PREPARING or RUNNING export can be cancelled; in IDLE or COMPLETE this only logs,
        // and the listener hears nothing.
        if(state != TVKMediaCompositionExporterBase.EXPORT_STATE_PREPARING && state != TVKMediaCompositionExporterBase.EXPORT_STATE_RUNNING){
            Logger.d(TAG, "handleCancelExport- error state :" + state);
            return ;
        }
        Logger.d(TAG, "handleCancelExport");

        if(mTranscoder != null){
            mTranscoder.setProcessHandler(0);   // 清除之前设置的处理Handler
            // The transcoder is stopped but kept, so the next handleStartExport reuses it.
            mTranscoder.stop();
        }
        if (mMonetProcess != null) {
            mMonetProcess.release();
            mMonetProcess = null;
        }
        // IDLE is set before the listener is told, so a later onTranscoderCanceled sees IDLE and
        // skips a second notice. Zeroing the progress makes getExportProgress return 0 afterwards.
        setExportState(TVKMediaCompositionExporterBase.EXPORT_STATE_IDLE);
        exportStopEvent();
        mLastExportProgress = 0;
        notifyExportCanceled();
    }

    @Override
    protected void handleReleaseExport() {

        // Frees both native managers; the base releaseExport then calls release to stop the worker
        // thread and drop the shared objects.
        Logger.i(TAG, "handleReleaseExport- "
                + "state :" + mState.get() + " , mIsInit :" + mIsInit);

        if (mTranscoder != null) {
            mTranscoder.release();
            mTranscoder = null;
        }
        if (mMonetProcess != null) {
            mMonetProcess.release();
            mMonetProcess = null;
        }
    }

    /**
     * Returns null when there is no video composition or the XML build throws IOException.
     */
    private String getVideoCompositionSource() {
        String xml = null;
        if(mVideoComposition != null){
            try {
                xml = TVKVideoCompositionXmlGenerator.buildXmlFromVideoComposition(mVideoComposition);
                Logger.i(TAG,"build videoComposition xml: " + xml);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return xml;
    }

    @Override
    protected void notifyExportBegin() {
        // The manager exists only if initProcess ran; it is started with a null surface, then fed
        // a default composition sized to the export with 25 as the third argument.
        if (mMonetProcess != null) {
            mMonetProcess.setSurface(null);
            mMonetProcess.start();

            // 初始化Monet预处理
            TVKMonetComposition composition = new TVKMonetComposition();
            long pEffect = composition.initDefault(mExportedWidth, mExportedHeight, 25);
            mMonetProcess.updateComposition(pEffect, composition);
        }

        if(mListener != null){
            mListener.onExportStart();
        }
    }


    @Override
    protected void notifyExportComplete() {
        // The processing manager is released on completion; the transcoder itself stays until
        // reset or release.
        if (mMonetProcess != null) {
            mMonetProcess.release();
            mMonetProcess = null;
        }

        if(mListener != null){
            mListener.onExportCompleted();
        }
    }

    @Override
    protected void reset(){
        // Runs from callOnErrorCB after each error; exceptions in the transcoder teardown are
        // caught, so the processing manager is still released and the state still returns to IDLE.
        try {
            if (mTranscoder != null) {
                mTranscoder.setProcessHandler(0);
                mTranscoder.stop();
                mTranscoder.release();
                mTranscoder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mMonetProcess != null) {
            mMonetProcess.release();
            mMonetProcess = null;
        }
        setExportState(TVKMediaCompositionExporterBase.EXPORT_STATE_IDLE);
        mIsInit = false;
    }

    /**
     * Each callback checks mState, sets the new state at once, and posts a message so the listener
     * is called on the worker thread.
     */
    protected TVKMediaTranscoderCallback mTranscoderCallback = new TVKMediaTranscoderCallback() {
        @Override
        public void onTranscoderBegin() {
            // Only PREPARING moves to RUNNING; a begin arriving after a cancel has set IDLE is
            // dropped.
            if(mState.get() != EXPORT_STATE_PREPARING){
                Logger.d(TAG, "onTranscoderBegin , state error :" + mState.get());
                return ;
            }
            setExportState(TVKMediaCompositionExporterBase.EXPORT_STATE_RUNNING);
            if(mWorkThreadHandler != null) {
                mWorkThreadHandler.sendEmptyMessage(EXPORT_MSG_TRANSCODER_BEGIN);
            }
        }

        @Override
        public void onTranscoderComplete(){
            // Only RUNNING moves to COMPLETE; from then on getExportProgress gives 100 and
            // startExport refuses to start.
            if(mState.get() != EXPORT_STATE_RUNNING){
                Logger.d(TAG, "onTranscoderComplete , state error :" + mState.get());
                return ;
            }
            setExportState(TVKMediaCompositionExporterBase.EXPORT_STATE_COMPLETE);
            if(mWorkThreadHandler != null) {
                mWorkThreadHandler.sendEmptyMessage(EXPORT_MSG_TRANSCODER_COMPLETE);
            }
            exportCompleteEvent();
        }

        @Override
        public void onTranscoderCanceled() {
            // If handleCancelExport already set IDLE, this returns early, so onExportCanceled is
            // not reported twice.
            if (mState.get() == EXPORT_STATE_IDLE || mState.get() == EXPORT_STATE_COMPLETE) {
                Logger.d(TAG, "onTranscoderCanceled , state error :" + mState.get());
                return;
            }
            setExportState(TVKMediaCompositionExporterBase.EXPORT_STATE_IDLE);
            if (mWorkThreadHandler != null) {
                mWorkThreadHandler.sendEmptyMessage(EXPORT_MSG_TRANSCODER_CANCELED);
            }
        }

        @Override
        public void onTranscoderFailed(int errClass,int errCode,int detailErrCode){
            if(mState.get() == EXPORT_STATE_IDLE || mState.get() == EXPORT_STATE_COMPLETE){
                Logger.d(TAG, "onTranscoderFailed , state error :" + mState.get());
                return ;
            }
            // The error callback runs on the transcoder's thread; the worker thread handles it.
            setExportState(TVKMediaCompositionExporterBase.EXPORT_STATE_IDLE);
            if(mWorkThreadHandler != null) {
                // Only errCode travels, boxed in msg.obj; EventHandler reports it under module
                // 203.
                mWorkThreadHandler.obtainMessage(EXPORT_MSG_TRANSCODER_FAILED, errCode).sendToTarget();
            }
        }
    };
}
