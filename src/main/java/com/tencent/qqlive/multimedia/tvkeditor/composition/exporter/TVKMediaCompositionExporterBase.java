/*
 * Holds the shared state and plumbing for composition exporters. The constructor checks its
 * inputs, deletes any existing output file, picks the export size and starts a worker
 * HandlerThread. startExport checks authorization and the IDLE state, builds the asset XML into
 * mDataSource, moves to PREPARING and posts MSG_START_EXPORT, so a subclass's handleStartExport
 * runs on the worker thread. EventHandler also turns transcoder begin, complete, cancel and
 * failure messages into listener calls. The atomic mState is read and set from caller, worker and
 * transcoder threads. Errors pass through callOnErrorCB, which notifies the listener and then
 * calls the reset hook.
 */
package com.tencent.qqlive.multimedia.tvkeditor.composition.exporter;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ThreadManager;
import com.tencent.qqlive.multimedia.tvkcommon.wrapper.AuthWrapper;
import com.tencent.qqlive.multimedia.tvkeditor.composition.TVKMediaCompositionXmlGenerator;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKAudioMix;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKExporterListener;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaComposition;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaCompositionExporter;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaTrack;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKVideoComposition;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.TVKDefinitionStrategyProxy;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * TVKMediaCompositionExporter 的实现基类，抽象出公用的数据，方法以及事件处理。
 */
public class TVKMediaCompositionExporterBase implements ITVKMediaCompositionExporter{

    private final static String TAG = "MediaPlayerMgr[TVKMediaCompositionExporterBase.java]";

    /**
     * Values held in mState; mStateConstantMap gives each a name for logs.
     */
    protected static final int EXPORT_STATE_IDLE = 0;
    protected static final int EXPORT_STATE_PREPARING = 1;
    protected static final int EXPORT_STATE_RUNNING = 2;
    protected static final int EXPORT_STATE_COMPLETE = 3;

    //constants
    protected static final int MSG_START_EXPORT = 0x01;
    protected static final int MSG_CANCEL_EXPORT = 0x02;
    protected static final int MSG_RELEASE_EXPORT = 0x03;

    /**
     * Codes posted from transcoder callbacks; they must stay distinct from the request codes,
     * because one EventHandler switch handles both.
     */
    protected static final int EXPORT_MSG_TRANSCODER_BEGIN = 11;
    protected static final int EXPORT_MSG_TRANSCODER_COMPLETE = 12;
    protected static final int EXPORT_MSG_TRANSCODER_CANCELED = 13;
    protected static final int EXPORT_MSG_TRANSCODER_FAILED = 14;

    // data
    protected Context mContext;
    //多媒体合成对象
    protected ITVKMediaComposition mMediaComposition;
    //音轨合成参数
    protected ITVKAudioMix mAudioMix;
    //视频合成参数
    protected ITVKVideoComposition mVideoComposition;
    //视频渲染宽，由输出视频控制
    protected int mExportedWidth;
    //视频渲染高，由输出视频控制
    protected int mExportedHeight;
    //输出文件位置
    protected String mOutputPath;

    //callback
    protected ITVKExporterListener mListener;

    //plugin
    protected PluginManager mPluginManager;


    //inner
    protected TVKMediaTranscoderMgr mTranscoder;
    /**
     * Set from initTranscoder's result in handleStartExport; cleared by reset and release.
     */
    protected boolean mIsInit = false;
    /**
     * Volatile because cancelExport and releaseExport set it on the caller's thread; startExport
     * clears it.
     */
    protected volatile boolean mIsCancel = false;
    /**
     * Created by the constructor's setExportState call, so it is non-null once construction
     * succeeds; atomic because callers, the worker thread and transcoder callbacks all touch it.
     */
    protected AtomicInteger mState;
    protected Map<Integer , String> mStateConstantMap;

    /**
     * Highest valid percentage seen while RUNNING, so the reported progress never goes down.
     */
    protected int mLastExportProgress = 0;

    /**
     * Set by startExport, which swaps null for an empty TVKUserInfo.
     */
    protected TVKUserInfo mUserInfo = null;
    protected HandlerThread mHandlerThread;
    /**
     * Null if creating the worker thread failed; every post checks for null, so then nothing is
     * posted.
     */
    protected EventHandler mWorkThreadHandler;

    /**
     * Asset XML built in startExport, or an empty string if building threw.
     */
    protected String mDataSource;
    /**
     * Created lazily by addExtraConfig, so it stays null until a key is added; release clears and
     * nulls it.
     */
    protected Map<String,String> mExtraConfigMap;


    /**
     * 构造函数
     * @param context
     * @param mediaComposition
     * @param videoComposition
     * @param audioMix
     * @param filePath
     * @param listener
     */
    protected TVKMediaCompositionExporterBase(Context context, ITVKMediaComposition mediaComposition,
                                              ITVKVideoComposition videoComposition, ITVKAudioMix audioMix,String filePath, ITVKExporterListener listener){

        //检查composition 对象
        if(context == null){
            throw new IllegalArgumentException("exporter,context is null");
        }
        if(mediaComposition == null){
            throw new IllegalArgumentException("exporter , media composition is null");
        }

        List<ITVKMediaTrack> videoTracks = mediaComposition.getAllVideoTracks();
        List<ITVKMediaTrack> audioTracks = mediaComposition.getAllAudioTracks();

        // Only a composition with neither video nor audio tracks is refused; one kind alone is
        // enough.
        if((videoTracks == null || videoTracks.size() == 0) && (audioTracks == null || audioTracks.size() == 0)){
            throw new IllegalArgumentException("exporter , media asserts is null");
        }

        if(filePath == null || "".equals(filePath)){
            throw new IllegalArgumentException("exporter , output file path is null");
        }
        // This runs before the listener check, so the file is deleted even if a null listener then
        // throws; a failed delete is only logged.
        File file = new File(filePath);
        if(file.exists()){
            boolean delSuccess = file.delete();
            if(delSuccess){
                Logger.i(TAG,"exporter , file exist , delete success.");
            }
            else{
                Logger.i(TAG,"exporter , file exist , delete failed.");
            }
        }

        if(listener== null){
            throw new IllegalArgumentException("exporter , listener is null");
        }

        //保存成员变量
        mContext = context;
        mMediaComposition = mediaComposition;
        mVideoComposition = videoComposition;
        mAudioMix = audioMix;
        mOutputPath = filePath;
        mListener = listener;

        //计算分辨率
        if(mVideoComposition == null){
            // Without a video composition the size comes from the first video definition,
            // converted once per dimension.
            mExportedWidth = TVKDefinitionStrategyProxy.getInstance().convertFirstVideoDefinition(mMediaComposition).width;
            mExportedHeight = TVKDefinitionStrategyProxy.getInstance().convertFirstVideoDefinition(mMediaComposition).height;
        }
        else{
            mExportedWidth = mVideoComposition.getVideoRenderWidth();
            mExportedHeight = mVideoComposition.getVideoRenderHeight();
        }

        //初始化状态集合
        initConstantsMap();
        //创建后台处理线程
        createWorkHandler();

        // create plugin manager
        mPluginManager = new PluginManager();

        // Must follow initConstantsMap because setExportState looks up names there; mState is
        // still null, so it is created at IDLE and the log reads IDEL to IDEL.
        setExportState(EXPORT_STATE_IDLE);
    }

    @Override
    public void startExport() {

        // Passes null user info, which startExport replaces with a new TVKUserInfo.
        startExport(null);
    }

    /**
     * 开始编辑
     * @param userInfo : action userInfo
     */
    @Override
    public void startExport(TVKUserInfo userInfo) {
        // Each refusal below goes through callOnErrorCB, which reports module 50203 and then calls
        // reset.
        if (!AuthWrapper.isAuthorized()) {
            Logger.e(TAG, "startExport fail, because unAuthorized or authorized failed!");
            callOnErrorCB(203, 111005, 0);
            return;
        }

        // Only IDLE may start; a call in PREPARING, RUNNING or COMPLETE gets error 111003.
        if(mState.get() != EXPORT_STATE_IDLE){
            Logger.e(TAG,"startExport_SYNC, error state: " + mStateConstantMap.get(mState.get()));
            callOnErrorCB(203, 111003,0);
            return ;
        }
        mIsCancel = false;
        // Set before the message is posted, so a second startExport is refused and cancelExport
        // can act while the worker thread is still starting.
        setExportState(EXPORT_STATE_PREPARING);

        //构造编辑任务xml(component),用于给transcoder传递需要编辑的文件
        try {
            // Any exception becomes an empty data source, which the check below turns into error
            // 111007.
            mDataSource = TVKMediaCompositionXmlGenerator.buildAssetXmlFromComposition(mMediaComposition);
        }
        catch (Exception e) {
            Logger.e(TAG,"startExport_SYNC, build composition xml has exception: " + e.toString());
            mDataSource = "";
        }

        if (TextUtils.isEmpty(mDataSource)) {
            Logger.e(TAG, "startExport_SYNC, data source xml path is empty");
            callOnErrorCB(203, 111007, 0);
            return;
        }
        // record userInfo
        mUserInfo = userInfo;
        if (mUserInfo == null) {
            mUserInfo = new TVKUserInfo();
        }

        Logger.i(TAG,"start_SYNC- "
                + "state :" + mStateConstantMap.get(mState.get())
                + " , data source :" + mDataSource);

        //编辑任务流程开始事件
        startExportEvent();

        // With no worker handler, the state stays PREPARING and no export runs.
        if(mWorkThreadHandler != null){
            mWorkThreadHandler.sendEmptyMessage(MSG_START_EXPORT);
        }
    }

    @Override
    public void cancelExport() {

        // handleCancelExport runs right here on the caller's thread, not through the worker
        // handler.
        mIsCancel = true;
        handleCancelExport();
    }

    @Override
    public void releaseExport() {
        // handleReleaseExport frees the subclass's managers first; release then stops the worker
        // thread and drops the shared objects.
        mIsCancel = true;
        handleReleaseExport();
        release();
    }


    @Override
    public int getExportProgress() {

        // While RUNNING, a reading outside 0 to 100 or below the last one is replaced: with last
        // 40, a reading of 35 gives 40 and 55 gives 55, which is stored. COMPLETE gives 100; other
        // states repeat the stored value, which a cancel zeroes.
        int exportProgress = 0;
        if (this.mState.get() == EXPORT_STATE_RUNNING) {
            exportProgress = (int)mTranscoder.getTranscodePercent();
            if(exportProgress < 0 || exportProgress > 100 || exportProgress < mLastExportProgress){
                exportProgress = mLastExportProgress;
            }
            else{
                mLastExportProgress = exportProgress;
            }
        }
        else if(this.mState.get() == EXPORT_STATE_COMPLETE){
            exportProgress = 100;
            mLastExportProgress = 100;
        }
        else{
            if(mLastExportProgress > 0){
                exportProgress = mLastExportProgress;
            }
        }
        return exportProgress;
    }

    @Override
    public void addExtraConfig(String key, String value) {

        // A repeated key replaces its earlier value; handleStartExport hands the map to the
        // transcoder before opening it.
        if (mExtraConfigMap == null){
            mExtraConfigMap =  new HashMap<String, String>(1);
        }
        mExtraConfigMap.put(key, value);
    }

    //----------------------------------- inside func/ ---------------------------------------------
    //面向前台流程实现
    protected void handleStartExport(){
        //子类实现.
    }

    /**
     * Called directly by cancelExport on the caller's thread, and by EventHandler for
     * MSG_CANCEL_EXPORT.
     */
    protected void handleCancelExport(){
        //子类实现
    }

    protected void handleReleaseExport() {
        //子类实现
    }

    /**
     * The subclass calls this only with mAudioMix set; it returns null when there is no media
     * composition or the build throws IOException.
     */
    protected String getAudioMixSource() {
        String xml = null;
        if(mMediaComposition != null){
            try {
                xml = TVKMediaCompositionXmlGenerator.buildAudioEffectXml(mAudioMix, mMediaComposition);
                Logger.i(TAG,"build audioMix xml: " + xml);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return xml;
    }

    protected int getFps() {
        // Frame rate from the video composition, or 25 when there is none.
        return mVideoComposition != null ? mVideoComposition.getFramePerSecond():25;
    }

    /**
     * Creates mState on first use; the old value from getAndSet feeds only the log line, e.g. IDEL
     * to PREPARING, and the change is unconditional.
     */
    protected void setExportState(int setState) {
        if(mState == null){
            mState = new AtomicInteger(setState);
        }
        int preState = mState.getAndSet(setState);
        Logger.i(TAG, "Set transcoder state "
                + this.mStateConstantMap.get(preState)
                + ""+ " | ----> | "
                + this.mStateConstantMap.get(setState));

    }
    private void initConstantsMap() {

        mStateConstantMap = new HashMap<Integer , String>();
        // Names are used only in log output, so IDLE shows as IDEL in logs.
        mStateConstantMap.put(EXPORT_STATE_IDLE, "IDEL");
        mStateConstantMap.put(EXPORT_STATE_PREPARING, "PREPARING");
        mStateConstantMap.put(EXPORT_STATE_RUNNING, "RUNNING");
        mStateConstantMap.put(EXPORT_STATE_COMPLETE, "COMPLETE");
    }

    /**
     * creates the handler thread and the work handler on this thread
     */
    private void createWorkHandler() {
        try {
            // If anything throws, the handler stays null and later posts are skipped.
            mHandlerThread = ThreadManager.getInstance().obtainHandlerThread("TVK_MCompBExp");
            mWorkThreadHandler = new EventHandler(mHandlerThread.getLooper());
        } catch (Throwable throwable) {
            Logger.e(TAG, "create thread failed, has exception:" + throwable.toString());
        }
    }

    /**
     * releases the work handler thread
     */
    protected void releaseWorkHandler() {
        try {
            if (mHandlerThread != null) {
                // The thread is quit through ThreadManager, then pending messages are removed;
                // both fields are nulled so later posts are skipped.
                ThreadManager.getInstance().quitHandlerThread(mHandlerThread, mWorkThreadHandler);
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

    // notify begin
    protected void notifyExportBegin(){

        if(mListener != null){
            mListener.onExportStart();
        }
    }


    protected void notifyExportComplete(){

        if(mListener != null){
            mListener.onExportCompleted();
        }
    }

    //notify cancel
    protected void notifyExportCanceled(){

        if(mListener != null){
            mListener.onExportCanceled();
        }
    }

    /**
     * Adds 50000 to the module, so 203 becomes 50203; the listener gets (50203, what), and the
     * event hook gets a string such as 50203.111002. This runs on the caller's thread for
     * startExport refusals and on the worker thread for transcoder failures.
     */
    protected void callOnErrorCB(int model, int what, int extra) {
        Logger.e(TAG, "callOnErrorCB = " + model + ",what = " + what + ",detailErrCode= "+ extra);
        // 错误模块码加上基数 50000
        int callBackModel = 50000 + model;

        Logger.i(TAG, "callOnErrorCB,model:" + callBackModel + ",what = " + what);
        if(mListener != null){
            mListener.onExportFailed(callBackModel,what);
        }
        exportErrorEvent(callBackModel +"." + String.valueOf(what));

        // reset runs last, after both the listener and the event hook.
        this.reset();
    }

    /**
     * Empty hooks: startExport calls startExportEvent, the subclass calls exportStopEvent on
     * cancel and exportCompleteEvent on completion, and callOnErrorCB passes the module and code
     * to exportErrorEvent.
     */
    protected void startExportEvent(){

    }

    protected void exportErrorEvent(String e){

    }

    protected void exportStopEvent(){

    }

    protected void exportCompleteEvent(){

    }

    /**
     * Called by callOnErrorCB after every error; empty here.
     */
    protected void reset(){

    }

    protected void release(){

        // The worker thread is stopped first so queued messages are dropped before the objects
        // below are nulled.
        releaseWorkHandler();

        if (mPluginManager != null) {
            mPluginManager.release();
            mPluginManager = null;
        }
        if(mMediaComposition != null){
            // The media composition is released while the audio mix and video composition are only
            // emptied; all four references are then nulled.
            mMediaComposition.release();
            mMediaComposition = null;
        }
        if(mAudioMix != null){
            mAudioMix.removeAllAudioMixInputParams();
            mAudioMix = null;
        }
        if(mVideoComposition != null){
            mVideoComposition.removeAllVideoCompositionInstructions();
            mVideoComposition = null;
        }
        if(mExtraConfigMap != null){
            mExtraConfigMap.clear();
            mExtraConfigMap = null;
        }
        mIsInit = false;
    }

    /**
     * Runs on the worker thread's looper, so requests and transcoder notices are handled one at a
     * time in posting order.
     */
    protected class EventHandler extends Handler {
        /**
         * Instantiates a new event handler.
         *
         * @param looper the looper
         */
        EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_START_EXPORT:
                    handleStartExport();
                    break;
                case MSG_CANCEL_EXPORT:
                    handleCancelExport();
                    break;
                case MSG_RELEASE_EXPORT:
                    handleReleaseExport();
                    break;
                case EXPORT_MSG_TRANSCODER_BEGIN:
                    notifyExportBegin();
                    break;
                case EXPORT_MSG_TRANSCODER_COMPLETE:
                    notifyExportComplete();
                    break;
                case EXPORT_MSG_TRANSCODER_CANCELED:
                    notifyExportCanceled();
                    break;
                case EXPORT_MSG_TRANSCODER_FAILED:
                    // msg.obj holds the boxed errCode from onTranscoderFailed.
                    callOnErrorCB(203, (Integer)msg.obj, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * push event or service
     * @param nInputAction action
     * @param nInputParam1      nParam1
     * @param nInputParam2      nParam2
     * @param inputExtraInfo    extra info
     * @param sendData      send data
     */
    protected void pushEvent(int nInputAction, int nInputParam1, int nInputParam2, String inputExtraInfo, Object sendData) {
        // Forwards the event only when a plugin manager exists; any exception is logged and not
        // thrown to the caller.
        try {
            if (mPluginManager != null) {
                mPluginManager.onEvent(nInputAction, nInputParam1, nInputParam2, inputExtraInfo, sendData);
            }
        } catch (Exception e) {
            Logger.printException(TAG, e);
        }
    }

}
