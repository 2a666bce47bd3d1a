package com.tencent.qqlive.multimedia.tvkeditor.record;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.WindowManager;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ThreadManager;
import com.tencent.qqlive.multimedia.tvkeditor.record.api.ITVKCameraView;
import com.tencent.qqlive.multimedia.tvkeditor.record.api.ITVKMediaRecord;
import com.tencent.qqlive.multimedia.tvkeditor.record.api.ITVKMediaRecordError;
import com.tencent.qqlive.multimedia.tvkeditor.record.api.ITVKMediaRecordListener;
import com.tencent.qqlive.multimedia.tvkeditor.record.api.ITVKVisionWidget;
import com.tencent.qqlive.multimedia.tvkeditor.record.api.TVKRecordCommon;
import com.tencent.qqlive.multimedia.tvkeditor.record.audio.AudioCapture;
import com.tencent.qqlive.multimedia.tvkeditor.record.camera.CameraController;
import com.tencent.qqlive.multimedia.tvkeditor.record.music.MusicPlayerMgr;
import com.tencent.qqlive.multimedia.tvkeditor.record.common.TVKMediaRecordStrategy;
import com.tencent.qqlive.multimedia.tvkeditor.record.common.TVKObserver;
import com.tencent.qqlive.multimedia.tvkeditor.record.common.TVKRecordLogReporter;
import com.tencent.qqlive.multimedia.tvkeditor.record.encode.EncodeTypes;
import com.tencent.qqlive.multimedia.tvkeditor.record.encode.MediaEncoderMgr;
import com.tencent.qqlive.multimedia.tvkeditor.record.encode.StatusListener;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.MonetCallback;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.MonetNativeBridge;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.MonetProcessMgr;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.TVKMonetComposition;
import com.tencent.qqlive.multimedia.tvkplayer.logic.TVKPlayerStrategy;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * 录制内核对外接口实现
 */
@RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MediaRecordController implements ITVKMediaRecord
{
    private final static String TAG = "MediaPlayerMgr|TVKMediaRecord|TVKMediaRecord.java|";

    private Context                             appContext;
    /**
     * Created lazily by the first preview start and then reused across preview restarts and camera
     * switches; handleRelease clears and nulls it. Handlers such as handleStartRecord,
     * handleSwitchFlash and the audio callbacks read it directly, so they rely on a preview having
     * been started first.
     */
    private RecordConfig                        config;
    /**
     * Created once in the constructor and never reassigned. Every state test and transition goes
     * through RecordState's synchronized methods, so callback threads and the handler thread see a
     * consistent current value.
     */
    private RecordState                         state;
    /**
     * The thread comes from ThreadManager and the handler is bound to its looper. releaseHandler
     * nulls both, after which sendMessage and removeMessages only log, and the callbacks' null
     * checks stop posting.
     */
    private HandlerThread                       handlerThread;
    private RecordMessageHandler                handler;
    /**
     * Guards creating, tearing down and posting through the handler, so sendMessage cannot use a
     * handler that releaseHandler is recycling at the same moment.
     */
    private final Object                        lock;
    
    private CameraController                    cameraController;
    /**
     * A new processor is built by initMonetProcessor on every camera start, and stopPreview
     * releases and nulls it. Recording paths such as buildEncoderConfig and handleStopRecord call
     * it without a null check, so they depend on a running preview.
     */
    private MonetNativeBridge                   monetProcess            = null;
    /**
     * Wraps the same processor instance as monetProcess and is replaced or nulled at the same
     * points. getVisionWidget returns it, so a reference taken before a camera switch refers to
     * the old processor.
     */
    private VisionWidgetProcessor               visionWidgetProcessor   = null;
    /**
     * Taken from AudioCapture.getInstance() and prepared on each camera start. Capture itself
     * starts only in handleStartRecord, and only when no widget is playing, audio is enabled and
     * no music is loaded.
     */
    private AudioCapture                        audioRecord;
    private MediaEncoderMgr                     mediaEncoder;
    private MusicPlayerMgr                      musicPlayer;
    /**
     * Assigned only on the handler thread by handleSetListener. Notifications produced before the
     * set-listener message is handled go nowhere.
     */
    private ITVKMediaRecordListener             recordListener;
    private Map<String, String>                 options;
    /**
     * Built once by startCamera and reused. It is added to the audio capture on each camera start
     * and removed in handleRelease; it turns capture events into log lines, a start notification
     * and queued audio frames.
     */
    private AudioEventObserver                  audioEventObserver;
    /**
     * Created by the first handleStartRecord, then reset at every later record start and at every
     * record stop, so elapsed times always count from the first frame of the current recording.
     */
    private RecordClock                         recordClock;

    // 录制内核 状态与消息类型
    private static final int            STATE_IDEL                          = 1;
    private static final int            STATE_BEING_PREVIEW                 = 2;
    private static final int            STATE_PREVIEWING                    = 3;
    private static final int            STATE_RECORDING                     = 5;
    private static final int            STATE_RELEASED                      = 6;
    private static final int            STATE_ERROR                         = 7;
    /**
     * Message codes for RecordMessageHandler. Codes 1 to 11 are posted by the public API methods,
     * and codes 12 to 25 by callbacks and internal steps. commandName maps them to log prefixes.
     */
    private static final int            MSG_START_PREVIEW                   = 1;
    private static final int            MSG_STOP_PREVIEW                    = 2;
    private static final int            MSG_START_RECORD                    = 3;
    private static final int            MSG_STOP_RECORD                     = 4;
    private static final int            MSG_SET_MEDIA_RECORD_LISTENER       = 5;
    private static final int            MSG_SWITCH_CAMERA                   = 6;
    private static final int            MSG_SET_ZOOM                        = 7;
    private static final int            MSG_SET_FOCUS_AREA                  = 8;
    private static final int            MSG_SWITCH_FLASH                    = 9;
    private static final int            MSG_RELEASE                         = 10;
    private static final int            MSG_WIDGET_SEEK                     = 11;
    private static final int            MSG_PIXEL_DATA_COMING               = 12;
    private static final int            MSG_SURFACE_DATA_COMING             = 13;
    private static final int            MSG_AUDIO_DATA_COMING               = 14;
    private static final int            MSG_COVER_DATA_COMING               = 15;
    private static final int            MSG_ENCODER_ERROR                   = 16;
    private static final int            MSG_CAMERA_VIEW_CREATED             = 17;
    private static final int            MSG_CAMERA_VIEW_DESTROYED           = 18;
    private static final int            MSG_WIDGET_ADD_SOUND                = 19;
    private static final int            MSG_WIDGET_PLAY_SOUND               = 20;
    private static final int            MSG_WIDGET_STOP_SOUND               = 21;
    private static final int            MSG_WIDGET_COMPLETE                 = 22;
    private static final int            MSG_WIDGET_AUDIO                    = 23;
    private static final int            MSG_WIDGET_HAS_WIDGET_PLAY          = 24;
    private static final int            MSG_VIDEO_CHANGE_RATIO              = 25;
    /**
     * Used to fill the unused arg1/arg2 slots of sendMessage. Messages are always posted for
     * immediate delivery, and no delay is applied anywhere.
     */
    private static final int            DELAY_MILS_ZERO                     = 0;

    /**
     * Marks a track index that has not yet been obtained from the encoder with dequeueOutputIndex.
     */
    private static final int            INVALID_TRACK_INDEX                     = -1;

    // 录制内核 内部记录 变量
    private int                         videoTrackIndex                     = INVALID_TRACK_INDEX;
    /**
     * Only one of videoTrackIndex, widgetVideoTrackIndex and widgetAudioTrackIndex is dequeued per
     * recording, chosen in handleStartRecord. handleWidgetPcm picks between these two by
     * pcmSource, and sendAudioFrame stamps microphone frames with videoTrackIndex.
     */
    private int                         widgetVideoTrackIndex               = INVALID_TRACK_INDEX;
    private int                         widgetAudioTrackIndex               = INVALID_TRACK_INDEX;
    /**
     * Written by the processor and music callbacks and read on the handler thread by
     * handleWidgetPcm. PCM_SOURCE_WIDGET means the latest PCM came from the widget; 0 means it
     * came from background music.
     */
    private int                         pcmSource                           = 0;
    /**
     * Set by handleWidgetResult when status is 1, and cleared by widget event 6 and by release. It
     * decides whether microphone capture starts, which audio track is dequeued, and whether a
     * widget seek is restored or applied.
     */
    private boolean                     widgetPlaying                       = false;
    /**
     * Captured from monetProcess.getHandle() just before stopPreview releases the processor.
     * initMonetProcessor then seeks the new processor to it, so a widget resumes where it was
     * after a camera switch or surface loss.
     */
    private long                        lastWidgetPlayPos                   = 0;
    /**
     * Set by handleWidgetSeek (clamped at 0) and by widget event 8. It is applied to the processor
     * at record start and, for widget type 2, when a processor is rebuilt.
     */
    private long                        widgetSeekPos                       = 0;
    /**
     * Taken from the widget result. The existing comments treat 2 as an audio widget and 3 as a
     * video widget; type 3 also enables aspect-ratio handling and the dropping of the first
     * frames.
     */
    private int                         widgetType                          = 0;
    /**
     * Counts frames skipped at the start of a recording while a type 3 widget plays. It is reset
     * to 0 by handleStopRecord, so each new recording drops its first two frames again.
     */
    private int                         droppedWidgetFrames                 = 0;

    private static final int            PCM_SOURCE_WIDGET                       = 0x2;


    /**
     * 相机预览视图回调
     */
    private ITVKCameraView.ITVKCameraViewCallBack cameraCallback = new ITVKCameraView.ITVKCameraViewCallBack()
    {
        // The camera view's surface callbacks only post messages, so camera work stays on the
        // handler thread. Surface creation can then restart a pending or stopped preview, and
        // destruction stops it. Size changes are ignored.
        @Override
        public void onSurfaceCreated(SurfaceTexture surface, int width, int height)
        {
            sendCameraViewCreated();
        }

        @Override
        public void onSurfaceChanged(SurfaceTexture surface, int width, int height)
        {}

        @Override
        public void onSurfaceDestroy(SurfaceTexture surface)
        {
            sendCameraViewDestroyed();
        }
    };

    /**
     * 编码器错误回调
     */
    private StatusListener encoderListener = new StatusListener()
    {
        // The encoder reports failures through this listener. The code is posted as
        // MSG_ENCODER_ERROR, and handleRecordError decides from the current state and the code
        // whether to ignore it, report it or also stop the recording.
        @Override
        public void onStatus(int exception)
        {
            Logger.error(TAG, "record internal error : encoder error : " + ITVKMediaRecordError.error(exception));
            sendEncoderError(exception);
        }
    };

    /**
     * 录制内核 Monet回调接口
     */
    private MonetCallback monetCallback = new MonetCallback()
    {
        // Processor output arrives here on the processor's own thread. Frames are forwarded only
        // while the state is recording, so anything produced during plain preview, or before
        // handleStartRecord's final state change, is logged and discarded.
        @Override
        public void onPixelData(byte[] data, int width, int height, int stride, int frameType, long pts)
        {
            if(handler != null && state != null && state.isRecording())
            {
                EncodeTypes.VideoFrame in = new EncodeTypes.VideoFrame();
                // The pixel buffer is cloned so the queued frame owns its copy, independent of
                // whatever happens to the caller's array before the handler thread processes the
                // message.
                in.data = data.clone();
                in.width = width;
                in.height = height;
                in.format = 9;
                in.frameType = frameType;
                in.stride = stride;
                in.flags = 0;
                // pts is multiplied by 1000 to fill the nanosecond field. For example, 33,000
                // becomes 33,000,000 ns, which handlePixelData later reports as 33 ms of progress
                // after dividing elapsed time by 1,000,000.
                in.rawPtsNs = pts * 1000;
                handler.obtainMessage(MSG_PIXEL_DATA_COMING, in).sendToTarget();
            }
            else
            {
                Logger.warn(TAG, "record internal event , pixel data , but handle null or state wrong :" + (state == null ? "" : state.toString()));
            }
        }

        @Override
        public void onTextureData(int texId, int width, int height, long pts)
        {
            if(handler != null && state != null && state.isRecording())
            {
                // Texture frames carry only a texture id and size, so nothing is copied. The
                // encoder consumes the texture by id when handleTextureData runs.
                EncodeTypes.FrameInfo in = new EncodeTypes.FrameInfo();
                in.textureId = texId;
                in.width = width;
                in.height = height;
                in.rawPtsNs = pts * 1000;
                handler.obtainMessage(MSG_SURFACE_DATA_COMING, in).sendToTarget();
            }
            else
            {
                Logger.warn(TAG, "record internal event , texture data , but handle null or state wrong :" + (state == null ? "" : state.toString()));
            }
        }

        @Override
        public void onWidgetEvent(int cmd, long arg1, long arg2, Object data)
        {
            // Commands 3 and 4 and any unlisted value fall to default and are ignored. Cases 6 and
            // 8 change fields directly on the callback thread instead of going through the
            // handler.
            switch (cmd)
            {
                case 1: // 播放音效
                    sendSoundPlay((byte[]) data , (int) arg1);
                    break;
                case 2: // 停止音效
                    sendSoundStop();
                    break;
                case 5: // 挂件播放结果
                    postWidgetResult((int) arg1, (int) arg2, data);
                    break;
                case 6: // 挂件停止播放
                    // Passing 0,0 clears the widget ratio in RecordConfig and on the view. The
                    // next applyRecordParams then derives the encode size from the preview size
                    // instead of the ratio.
                    applyRatio(0, 0);
                    widgetPlaying = false;
                    widgetType = 0;
                    break;
                case 7: // 视频比例变化
                    Logger.error(TAG, "onWidgetEvent CHANGE_VIDEO_RATIO ");
                    // With a live handler the ratio update is posted so it runs on the handler
                    // thread. After releaseHandler it is applied immediately on the callback
                    // thread, where applyRatio does nothing once config is gone.
                    if(handler != null)
                    {
                        Logger.info(TAG, "onChangeRatio , send msg ->");
                        handler.removeCallbacksAndMessages(MSG_VIDEO_CHANGE_RATIO);
                        Message msg = handler.obtainMessage();
                        msg.what = MSG_VIDEO_CHANGE_RATIO;
                        msg.obj = data;
                        msg.sendToTarget();
                    }
                    else
                    {
                        handleRatioChange(data);
                    }
                    break;

                case 8: // 挂件最后播放位置
                    Logger.error(TAG, "onWidgetEvent WIDGET_LAST_POSITION ,position: " + arg1);
                    // The stored position is pushed to the processor by handleStartRecord, and by
                    // initMonetProcessor for a type 2 widget.
                    widgetSeekPos = arg1;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onSoundLoad(byte[] data, int length, byte[] name, int nameLength)
        {
            sendSoundLoad(data, length, name, nameLength);
        }

        @Override
        public void onPcmData(byte[] pcmBuffer, int dataLen, int sampleRate, long channelLayout)
        {
            // A PCM buffer from the widget switches the source to widget. Background music PCM
            // switches it back.
            if(pcmSource != PCM_SOURCE_WIDGET)
            {
                pcmSource = PCM_SOURCE_WIDGET;
            }
            sendWidgetPcm(pcmBuffer, dataLen, sampleRate, channelLayout);
        }
    };

    /**
     * 录制内核 背景音乐回调接口
     */
    private MusicPlayerMgr.MusicListener musicListener = new MusicPlayerMgr.MusicListener()
    {
        @Override
        public void onPcmData(byte[] pcmBuffer, int channels, int sampleRate, long timestamp)
        {
            // Background music PCM resets the source to 0, so handleWidgetPcm stamps these frames
            // with widgetVideoTrackIndex, the index dequeued when music is loaded.
            pcmSource = 0;
            sendWidgetPcm(pcmBuffer, pcmBuffer.length, sampleRate, channels);
        }

        @Override
        public void onCompleted(String audio)
        {
            // Completion is posted and later forwarded to the processor by handleSoundCompleted.
            // An empty name is dropped in sendSoundCompleted.
            sendSoundCompleted(audio);
        }
    };


    // ====================================工厂接口实现 ================================= //

    /**
     * 录制类的功能：录制包含视频和音频，在录制的视频和音频的基础上，添加一些视觉效果
     * @param context 内部使用其Application Context
     */
    public MediaRecordController(Context context)
    {
        Logger.info(TAG, "record api call : create media record");
        Logger.info(TAG, "record api handle : create media record");
        // Only the application context is kept; it is later used for system services, the encoder,
        // the music player and the native-availability check, and handleRelease nulls it.
        this.appContext = context.getApplicationContext();
        this.state = new RecordState();
        this.lock = new Object();
        // Must run after lock is assigned, because createHandler synchronizes on lock and would
        // fail on a null monitor.
        createHandler();
    }

    // ==========================================  接口实现  ========================================================= //
    /**
     * 启动相机预览，在录制线程中异步执行。
     * 已在工作状态、错误状态或释放状态时忽略。
     */
    @Override
    public synchronized void startCameraPreview(@Nullable TVKRecordCommon.PreviewParams previewParams, @NonNull ITVKCameraView cameraView)
    {
        Logger.info(TAG, "record api call : start camera preview");
        PreviewRequest req = new PreviewRequest();
        // A null previewParams is replaced by defaults. A null cameraView is still posted because
        // req itself is never null, and handleStartPreview then reports a parameter error.
        req.params = (previewParams == null ? new TVKRecordCommon.PreviewParams() : previewParams);
        req.view = cameraView;
        // Dropping any pending start-preview message keeps only the newest request. Two quick
        // calls therefore start the camera with the second call's params.
        removeMessages(MSG_START_PREVIEW);
        sendMessage(MSG_START_PREVIEW, DELAY_MILS_ZERO, DELAY_MILS_ZERO, req, true);
    }

    /**
     * 停止当前的相机预览。
     * 如果正在录制，则停止录制，
     * 在空闲状态、释放状态及错误状态下再调用停止直接返回。
     */
    @Override
    public synchronized void stopCameraPreview()
    {
        Logger.info(TAG, "record api call : stop camera preview");
        // Queued frame and sound messages are removed so none of them runs after the stop is
        // queued. Commands already in the queue still run in order before the stop.
        removeMessages(MSG_PIXEL_DATA_COMING);
        removeMessages(MSG_SURFACE_DATA_COMING);
        removeMessages(MSG_AUDIO_DATA_COMING);
        removeMessages(MSG_COVER_DATA_COMING);
        removeMessages(MSG_WIDGET_ADD_SOUND);
        removeMessages(MSG_WIDGET_PLAY_SOUND);
        removeMessages(MSG_WIDGET_STOP_SOUND);
        sendMessage(MSG_STOP_PREVIEW, DELAY_MILS_ZERO, DELAY_MILS_ZERO, null, false);
    }

    /**
     * 开始录制，只在预览状态下生效。
     */
    @Override
    public void startRecord(@NonNull TVKRecordCommon.RecordParams recordParams)
    {
        Logger.info(TAG, "record api call : start record");

        // Removing stale frame messages before queueing the start keeps frames from an earlier
        // recording out of the new one. A null recordParams is still posted and is rejected in
        // handleStartRecord with a parameter error.
        removeMessages(MSG_PIXEL_DATA_COMING);
        removeMessages(MSG_SURFACE_DATA_COMING);
        removeMessages(MSG_AUDIO_DATA_COMING);
        removeMessages(MSG_COVER_DATA_COMING);
        sendMessage(MSG_START_RECORD, DELAY_MILS_ZERO, DELAY_MILS_ZERO, recordParams, false);
    }

    /**
     * 停止录制，释放编码器
     */
    @Override
    public  void stopRecord()
    {
        Logger.info(TAG, "record api call : stop record");

        // A pending stop is replaced rather than duplicated, and queued frames are discarded, so
        // the encoder is stopped without handling the frames that were waiting.
        removeMessages(MSG_PIXEL_DATA_COMING);
        removeMessages(MSG_SURFACE_DATA_COMING);
        removeMessages(MSG_AUDIO_DATA_COMING);
        removeMessages(MSG_COVER_DATA_COMING);
        removeMessages(MSG_STOP_RECORD);
        sendMessage(MSG_STOP_RECORD, DELAY_MILS_ZERO, DELAY_MILS_ZERO , null , false);
    }


    /**
     * 切换前后置摄像头,录制状态和预览状态均可切换
     */
    @Override
    public void switchCamera()
    {
        Logger.info(TAG, "record api call : switch camera");

        // Pending frames are dropped because switchCameraInternal tears down the processor and
        // encoder. Repeated calls collapse into a single pending switch.
        removeMessages(MSG_PIXEL_DATA_COMING);
        removeMessages(MSG_SURFACE_DATA_COMING);
        removeMessages(MSG_AUDIO_DATA_COMING);
        removeMessages(MSG_COVER_DATA_COMING);
        removeMessages(MSG_SWITCH_CAMERA);
        sendMessage(MSG_SWITCH_CAMERA, DELAY_MILS_ZERO, DELAY_MILS_ZERO , null , false);
    }

    /**
     * 切换闪光灯开关
     */
    @Override
    public void switchFlash()
    {
        Logger.info(TAG, "record api call : switch flash");
        // Removing the pending toggle before posting means two calls made before the handler runs
        // result in one toggle, not two that cancel out.
        removeMessages(MSG_SWITCH_FLASH);
        sendMessage(MSG_SWITCH_FLASH, DELAY_MILS_ZERO, DELAY_MILS_ZERO , null , false);
    }

   /**
    * 设置缩放比例
    */
    @Override
    public void setZoom(int zoomRatio)
    {
        Logger.info(TAG, "record api call : set zoom");
        removeMessages(MSG_SET_ZOOM);
        // The ratio travels in arg1. An earlier pending zoom is discarded, so only the latest
        // value reaches handleZoom.
        sendMessage(MSG_SET_ZOOM, zoomRatio, DELAY_MILS_ZERO , null , false);
    }

    /**
     * 该功能只在预览和录制时可用
     * @param x - 整个相机界面中对焦区域中心的点的x坐标,
     * @param y - 整个相机界面中对焦区域中心的点的y坐标,
     * @param with - 对焦区域的宽
     * @param height - 对焦区域的高
     * @param weight - The weight of the region for focus area.
     */
    @Override
    public void setFocusAreas(float x, float y , int with , int height , int weight)
    {
        Logger.info(TAG, "record api call : set focus areas");
        // The weight is stored in FocusArea.size and passed to the camera controller as the last
        // argument.
        FocusArea params = new FocusArea();
        params.x = x;
        params.y = y;
        params.width = with;
        params.height = height;
        params.size = weight;
        removeMessages(MSG_SET_FOCUS_AREA);
        sendMessage(MSG_SET_FOCUS_AREA, DELAY_MILS_ZERO, DELAY_MILS_ZERO , params , true);
    }

    /**
     * 停止录制，停止预览，释放各种资源，之后调用任何方法都不会产生回调
     */
    @Override
    public void release()
    {
        Logger.info(TAG, "record api call : release");

        // Messages queued before the release still run. Once handleRelease recycles the handler,
        // later calls only log that the handler is null and produce no callbacks.
        removeMessages(MSG_PIXEL_DATA_COMING);
        removeMessages(MSG_SURFACE_DATA_COMING);
        removeMessages(MSG_AUDIO_DATA_COMING);
        removeMessages(MSG_COVER_DATA_COMING);
        removeMessages(MSG_RELEASE);
        sendMessage(MSG_RELEASE, DELAY_MILS_ZERO, DELAY_MILS_ZERO , null , false);
    }

   /**
    * 设置各种回调接口
    */
    @Override
    public void setMediaRecordListener(ITVKMediaRecordListener listener)
    {
        Logger.info(TAG, "record api call : set record listener");

        // A null listener is dropped by sendMessage, since isRequireObj is true, so the listener
        // cannot be cleared this way. Only handleRelease nulls it.
        removeMessages(MSG_SET_MEDIA_RECORD_LISTENER);
        sendMessage(MSG_SET_MEDIA_RECORD_LISTENER, DELAY_MILS_ZERO, DELAY_MILS_ZERO, listener, true);
    }

    /**
     * 视觉特效seek到指定ms数的位置
     */
    @Override
    public void visionWidgetSeek(long pos)
    {
        Logger.info(TAG, "record api call : vision widget seek");

        // pos is narrowed to int for arg1. A value beyond the int range wraps; for example,
        // 3,000,000,000 becomes negative, and handleWidgetSeek then clamps it to 0.
        removeMessages(MSG_WIDGET_SEEK);
        sendMessage(MSG_WIDGET_SEEK, (int) pos, DELAY_MILS_ZERO, null, false);
    }

    /**
     * 获取支持的最大缩放比例,
     * 建议只在开启预览后调用(即onPreview及以后阶段)
     */
    @Override
    public int getMaxZoom()
    {
        Logger.info(TAG, "record api call   : get max zoom");
        
        Logger.info(TAG, "record api handle : get max zoom");
        // Runs on the caller's thread, not the handler thread. It returns -1 unless the state is
        // being-preview, previewing or recording, and otherwise asks the camera controller
        // directly.
        if(state == null || !state.isActive())
        {
            if(state != null)
            {
                Logger.info(TAG, "record internal warning : get max zoom , but state :" + state.toString());
            }
            else
            {
                Logger.info(TAG, "record internal warning : get max zoom , but all released");
            }
            return -1;
        }
        return cameraController.getMaxZoom();
    }

    /**
     * 获取摄像头当前缩放比例 .
     * 建议只在开启预览后调用(即onPreview及以后阶段)
     */
    @Override
    public int getCameraZoom()
    {
        Logger.info(TAG, "record api call   : get camera zoom");

        Logger.info(TAG, "record api handle : get camera zoom");
        // Same rule as getMaxZoom: -1 outside the active states; otherwise the controller's
        // current zoom, read on the caller's thread.
        if(state == null || !state.isActive())
        {
            if(state != null)
            {
                Logger.info(TAG, "record internal warning : get camera zoom , but state :" + state.toString());
            }
            else
            {
                Logger.info(TAG, "record internal warning : get camera zoom , but all released");
            }
            return -1;
        }
        return cameraController.getZoom();
    }

    // ====================================== 方法回调 ========================================= //

    // ---------------------------------------------------------------音视频队列回调 ----------------------------------------------------------------------//
    private void sendAudioFrame(byte[] pcmData, int format, int size, long timestamp)
    {
        // Microphone frames reach here from AudioEventObserver event 4 and are queued only while
        // recording.
        if(handler != null && state != null &&  state.isRecording())
        {
            EncodeTypes.AudioFrame frame = new EncodeTypes.AudioFrame();
            frame.data = pcmData.clone();
            frame.size = size;
            frame.trackIndex = videoTrackIndex;
            frame.flags = 0;
            frame.timestamp = timestamp;
            // The sample rate is fixed at 44100, matching the audioSampleRate default in
            // RecordConfig.applyPreviewParams and the rate the capture device is prepared with in
            // startCamera.
            frame.sampleRate = 44100;
            frame.channelLayout = TVKRecordCommon.channelLayoutToNative(16); // 单声道
            handler.obtainMessage(MSG_AUDIO_DATA_COMING , frame).sendToTarget();
        }
        else
        {
            Logger.warn(TAG, "record internal event , capture audio data , but handle null or state wrong :" + (state == null ? "" : state.toString()));
        }
    }

    private void sendWidgetPcm(byte[] pcmBuffer, int dataLen , int sampleRate , long channelLayout)
    {
        // Null or empty PCM is dropped here. No state check is made at this point; handleWidgetPcm
        // discards the data on the handler thread when not recording.
        if(pcmBuffer == null || pcmBuffer.length == 0)
        {
            Logger.info(TAG, "record internal event , widget audio pcm data , but data null");
            return;
        }
        if(handler != null)
        {
            PcmData data = new PcmData();
            data.data = pcmBuffer.clone();
            data.length = dataLen;
            data.sampleRate = sampleRate;
            data.channelLayout = channelLayout;
            Message msg = handler.obtainMessage();
            msg.what = MSG_WIDGET_AUDIO;
            msg.obj = data;
            msg.sendToTarget();
        }
        else
        {
            Logger.warn(TAG, "record internal event , widget audio pcm data , but handle null");
        }
    }

    // ---------------------------------------------------------------各模块异常回调 ----------------------------------------------------------------------//

    private void sendEncoderError(int exception)
    {
        // The code rides in arg1, so handleRecordError receives it as an int without boxing.
        if(handler != null)
        {
           handler.obtainMessage(MSG_ENCODER_ERROR , exception , 0).sendToTarget();
        }
        else
        {
            Logger.warn(TAG, "record internal event , record error , but handle null");
        }
    }

    // ---------------------------------------------------------------cameraview 回调 ----------------------------------------------------------------------//

    private void sendCameraViewCreated()
    {
        if(handler != null)
        {
            Logger.info(TAG, "record internal event , camera view create , send msg ->");
            // At most one created-event stays pending, so repeated surface creations cause only
            // one restart attempt.
            handler.removeMessages(MSG_CAMERA_VIEW_CREATED);
            handler.obtainMessage(MSG_CAMERA_VIEW_CREATED).sendToTarget();
        }
        else
        {
            Logger.warn(TAG, "record internal event , camera view create , but handle null");
        }
    }

    private void sendCameraViewDestroyed()
    {
        if(handler != null)
        {
            Logger.info(TAG, "record internal event , camera view destroyed , send msg ->");
            // The handler field is read again for each call. If another thread nulls it after the
            // check, the exception is caught and logged instead of reaching the camera view's
            // callback.
            try
            {
                handler.removeMessages(MSG_PIXEL_DATA_COMING);
                handler.removeMessages(MSG_SURFACE_DATA_COMING);
                handler.removeMessages(MSG_AUDIO_DATA_COMING);
                handler.removeMessages(MSG_COVER_DATA_COMING);
                handler.removeMessages(MSG_WIDGET_ADD_SOUND);
                handler.removeMessages(MSG_WIDGET_PLAY_SOUND);
                handler.removeMessages(MSG_WIDGET_STOP_SOUND);
                handler.removeMessages(MSG_CAMERA_VIEW_DESTROYED);
                handler.obtainMessage(MSG_CAMERA_VIEW_DESTROYED).sendToTarget();
            }
            catch (Exception e)
            {
                Logger.warn(TAG, "record internal event , camera view destroyed , but handle null \uff0cignore");
            }
        }
        else
        {
            Logger.warn(TAG, "record internal event , camera view destroyed , but handle null , ignore");
        }
    }

    // ---------------------------------------------------------------视觉特效回调 ----------------------------------------------------------------------//

    private void postWidgetResult(int hasWidgetPlay, int type, Object props)
    {
        WidgetResultInfo info = new WidgetResultInfo();
        info.status = hasWidgetPlay;
        info.widgetType = type;
        info.result = props;
        // With no handler the result is applied inline on the processor's thread, so widget flags
        // and ratio stay updated even after the handler is gone.
        if(handler != null)
        {
            handler.removeCallbacksAndMessages(MSG_WIDGET_HAS_WIDGET_PLAY);
            Message msg = handler.obtainMessage();
            msg.what = MSG_WIDGET_HAS_WIDGET_PLAY;
            msg.obj = info;
            msg.sendToTarget();
        }
        else
        {
            handleWidgetResult(info);
        }
    }

    // ---------------------------------------------------------------背景音乐回调 ----------------------------------------------------------------------//

    private void sendSoundLoad(byte[] data, int length, byte[] name, int nameLength)
    {
        // Loads need both audio bytes and a name. Missing or empty input is logged and ignored.
        if(data == null || data.length == 0 || length <= 0)
        {
            Logger.warn(TAG, "record internal event , widget audio data load , but data null , ignore");
            return;
        }
        if(name == null || name.length == 0)
        {
            Logger.warn(TAG, "record internal event , widget audio data load , but name null , ignore");
            return;
        }
        if(handler != null)
        {
            Logger.info(TAG, "record internal event , widget audio data load , send msg ->");
            handler.removeMessages(MSG_WIDGET_ADD_SOUND);
            SoundLoadRequest req = new SoundLoadRequest();
            req.data = data;
            // The name is decoded with the platform default charset, and the audio array is queued
            // by reference rather than copied.
            req.name = new String(name);
            req.length = length;
            Message msg = handler.obtainMessage();
            msg.what = MSG_WIDGET_ADD_SOUND;
            msg.obj = req;
            msg.sendToTarget();
        }
        else
        {
            Logger.warn(TAG, "record internal event , widget audio data load , but handler null , ignore");
        }
    }

    private void sendSoundPlay(byte[] name , int repeat)
    {
        if(name == null || name.length == 0)
        {
            Logger.info(TAG, "record internal event , widget audio request play , but name null ,ignore");
            return;
        }
        if(handler != null)
        {
            Logger.info(TAG, "record internal event , widget audio request play , send msg ->");
            // A pending play request is replaced, so only the latest name and repeat count reach
            // the music player.
            handler.removeMessages(MSG_WIDGET_PLAY_SOUND);
            SoundPlayRequest req = new SoundPlayRequest();
            req.name = new String(name);
            req.repeat = repeat;
            Message msg = handler.obtainMessage();
            msg.what = MSG_WIDGET_PLAY_SOUND;
            msg.obj = req;
            msg.sendToTarget();
        }
        else
        {
            Logger.warn(TAG, "record internal event , widget audio request play , but handler null , ignore");
        }
    }

    private void sendSoundStop()
    {
        if(handler != null)
        {
            Logger.info(TAG, "record internal event , widget audio request stop , send msg ->");
            // Stop requests are collapsed the same way. handleSoundStop performs the stop without
            // checking state.
            handler.removeMessages(MSG_WIDGET_STOP_SOUND);
            Message msg = handler.obtainMessage();
            msg.what = MSG_WIDGET_STOP_SOUND;
            msg.sendToTarget();
        }
        else
        {
            Logger.warn(TAG, "record internal event , widget audio request stop , but handler null , ignore");
        }
    }

    private void sendSoundCompleted(String name)
    {
        // TextUtils.isEmpty rejects both null and "", so a completion without a name never reaches
        // the processor.
        if(TextUtils.isEmpty(name))
        {
            Logger.info(TAG, "record internal event , widget audio play completion , but sound name null");
            return;
        }
        if(handler != null)
        {
            Logger.info(TAG, "record internal event , widget audio play completion , name :" + name + ", send msg ->");
            handler.removeMessages(MSG_WIDGET_COMPLETE);
            Message msg = handler.obtainMessage();
            msg.what = MSG_WIDGET_COMPLETE;
            msg.obj = name;
            msg.sendToTarget();
        }
        else
        {
            Logger.warn(TAG, "record internal event , widget audio play completion , but handle null");
        }
    }

    // ====================================== 方法实现  ========================================= //

    // ========================================== 前台run ========================================================= //

    /**
     * 开始预览过程：
     *  1.检查预览参数
     *  2.真正开始预览，初始化内部配置
     */
    private void handleStartPreview(PreviewRequest req)
    {
        Logger.info(TAG, "record api handle : start camera preview");

        // State checks come before parameter checks. Any active, error or released state returns
        // silently, so a bad request in those states produces no error callback.
        if(state.isActive())
        {
            Logger.warn(TAG, "record api handle ignore waning : start camera preview , state is working");
            return;
        }
        if(state.isError())
        {
            Logger.warn(TAG, "record api handle ignore waning : start camera preview , state is error");
            return;
        }
        if(state.isReleased())
        {
            Logger.warn(TAG, "record api handle ignore waning : start camera preview , state is released");
            return;
        }
        if(req == null || req.params == null || req.view == null)
        {
            Logger.warn(TAG, "record api handle error : start camera preview  , params error");
            notifyError(ITVKMediaRecordError.MEDIA_RECORD_MODEL_JAVA_LOGIC_ERROR , ITVKMediaRecordError.MEDIA_RECORD_LOGIC_PARAMS_ERROR);
            return;
        }

        // Entering being-preview before startCamera means that if the start fails, the state stays
        // here. A later surface-created event then retries in handleCameraViewCreated, while
        // another startCameraPreview is ignored as already active.
        state.changeTo(STATE_BEING_PREVIEW);

        Logger.info(TAG , "record internal event : start camera preview step 1 : build preview params");
        // An existing config is reused. applyPreviewParams resets the preview fields but leaves
        // the record fields until the next applyRecordParams.
        this.config = (config == null ? new RecordConfig() : config);
        // This also moves cameraCallback from any previous view to the new one, so surface events
        // come from the view just supplied.
        config.applyPreviewParams(req.params , req.view , cameraCallback);

        Logger.info(TAG , "record internal event : start camera preview step 2 : do real start camera preview");
        CallResult startResult = startCamera(config);
        if(!startResult.isSuccess())
        {
            Logger.info(TAG , "record internal error : start preview failed");
            notifyError(startResult.errorModel , startResult.errorCode);
            return;
        }

        Logger.info(TAG , "record internal event : start camera preview step 3 : camera preview complete , update state , use config\n " + config);
        // Reached only after startCamera succeeded in full; the listener hears onCameraStarted
        // after the state change.
        state.changeTo(STATE_PREVIEWING);

        notifyCameraStarted();
    }

    /**
     * 停止预览，
     * 如果正在录制，先停止录制
     * 停止相机预览，释放预览资源
     */
    private void stopPreview()
    {
        // Only being-preview, previewing and recording states have anything to stop; other states
        // return here.
        if(state.isIdle() || state.isError() || state.isReleased())
        {
            Logger.warn(TAG , "record api handle warning: stop camera preview , state :" + state.toString());
            return;
        }

        // 视频录制中
        if(state.isRecording())
        {
            // The recording is stopped first because handleStopRecord calls into monetProcess,
            // which this method releases a few lines below. Afterwards the state is previewing, so
            // the next block runs.
            Logger.info(TAG , "record api handle : stop camera preview , first stop recording");
            this.handleStopRecord();
        }

        // 视频预览中
        if(state.isPreviewing() || state.isBeingPreview())
        {
            Logger.info(TAG , "record api handle : stop camera preview , stop camera preview");
            if(config != null)
            {
                // Closing the camera turns the torch off, so the flag is reset to match, and the
                // next switchFlash turns it on.
                config.flashOn = false;
            }
            if(null != monetProcess)
            {
                // 记录当前挂件播放的位置
                this.lastWidgetPlayPos = monetProcess.getHandle();
                Logger.info(TAG,"record internal event : begin sync stop render, mLastWidgetPlayPos:" + lastWidgetPlayPos);
                monetProcess.release();
                monetProcess = null;
                Logger.info(TAG,"record internal event : after sync stop render");
            }

            if(visionWidgetProcessor != null)
            {
                visionWidgetProcessor = null;
            }
            if(cameraController != null)
            {
                cameraController.stopPreview();
                cameraController.closeCamera();
            }
            if(musicPlayer != null)
            {
                musicPlayer.stopMusic();
            }
            if(audioRecord != null)
            {
                Logger.info(TAG , "record internal event : stop audio capture");
                // Capture is stopped and released, but the field is kept. startCamera fetches and
                // prepares the capture object again on the next preview.
                audioRecord.stopCapture();
                audioRecord.release();
            }
            if(mediaEncoder != null)
            {
                // Stops any encoder still held after a failed record start. The field is not
                // cleared here, and the next handleStartRecord replaces it.
                mediaEncoder.stop();
                mediaEncoder.release();
                Logger.info(TAG , "record internal event : end stop media encoder");
            }
            // Ending in idle allows handleCameraViewCreated's idle branch to restart the preview
            // when the surface comes back, as long as config still exists.
            state.changeTo(STATE_IDEL);
        }
    }


    private void switchCameraInternal()
    {
        // A switch fully stops the current preview, ending any recording, and then reopens with
        // the other face. A face of 2 becomes 1, and any other value, such as 0 or 1, becomes 2.
        if(!state.isActive())
        {
            Logger.warn(TAG ,  "record api handle warning: switch camera , state :" + state.toString());
            return;
        }
        Logger.info(TAG ,  "record api handle : switch camera , state :" + state.toString());
        // 1: 前置 2: 后置
        if(config.cameraFace == 2)
        {
            config.cameraFace = 1;
        }
        else
        {
            config.cameraFace = 2;
        }

        // 停止当前预览
        this.stopPreview();

        // stopPreview left the state idle. Moving to being-preview lets handleCameraViewCreated
        // finish the restart if the surface is not ready yet.
        state.changeTo(STATE_BEING_PREVIEW);

        // 重新启动
        config.cameraView.addViewCallBack(cameraCallback);
        // When the surface is not ready, the method returns without error and the pending restart
        // is completed by the next surface-created event.
        if(!config.cameraView.isSurfaceReady())
        {
            Logger.warn(TAG , "record preview warning : camera view not ready , wait ...");
            return;
        }
        CallResult startResult = startCamera(config);
        if(!startResult.isSuccess())
        {
            Logger.error(TAG , "record error : switch camera error");
            notifyError(startResult.errorModel , startResult.errorCode);
            return;
        }
        Logger.info(TAG , "record internal event : camera preview complete , update state , use config\n" + config);
        state.changeTo(STATE_PREVIEWING);

        notifyCameraStarted();
    }

    /**
     * 开始录制过程：
     *  1.检查录制参数
     *  2.修改internal params
     *  3.按需启动音频采集
     *  4.start encoder ; ok --> start
     */
    private void handleStartRecord(TVKRecordCommon.RecordParams params)
    {
        // Recording starts only from previewing. A request made while recording, while
        // being-preview or when idle falls to the else branch and is only logged.
        if(state == null || state.isPreviewing())
        {
            if(params == null || TextUtils.isEmpty(params.videoPath))
            {
                Logger.warn(TAG, "record api handle error : start record , params error");
                notifyError(ITVKMediaRecordError.MEDIA_RECORD_MODEL_JAVA_LOGIC_ERROR , ITVKMediaRecordError.MEDIA_RECORD_LOGIC_PARAMS_ERROR);
                return;
            }

            Logger.info(TAG, "record api handle : start record ");

            // buildEncoderConfig also writes the record fields of config through applyRecordParams
            // and reads the processor's render target, so a running preview processor is required
            // here.
            EncodeTypes.EncoderConfig encoderParams = buildEncoderConfig(config, params);

            Logger.info(TAG, "record internal event : start record step 1 : update internal params \n" + config);
            Logger.info(TAG, "record internal event : start record step 2 : build encoder params \n" + encoderParams);

            // 启动audioRecord ,可能不启动
            Logger.info(TAG, "record internal event : start record step 3 : start audio record capture");
            // 允许音频采集 && 没有挂件播放 && 没有加载音乐的情况下才启动音频采集
            if(!widgetPlaying && config.audioEnabled && (musicPlayer == null || !musicPlayer.isMusicLoaded()))
            {
                // The capture object normally exists after startCamera. It is fetched again only
                // if a release cleared it.
                if(this.audioRecord == null)
                {
                    this.audioRecord = AudioCapture.getInstance();
                }
                this.audioRecord.startCapture();
            }

            // Each recording gets a new encoder. handleStopRecord released and nulled the previous
            // one.
            this.mediaEncoder = new MediaEncoderMgr(appContext);
            mediaEncoder.setErrorListener(this.encoderListener);
            Logger.info(TAG, "record internal event : start record step 4 : prepare encoder , try : "+ TVKRecordCommon.encoder(encoderParams.encoderType));
            boolean canStart = mediaEncoder.prepare(encoderParams);
            // On a prepare failure, capture is stopped and an error is reported. The state stays
            // previewing and the prepared-but-unusable encoder remains in mediaEncoder until
            // stopPreview or the next start.
            if(!canStart)
            {
                Logger.error(TAG, "record internal error : start record step 4 : soft encoder prepare failed , call error!");
                if(audioRecord != null && config.audioEnabled)
                {
                    audioRecord.stopCapture();
                }
                notifyError(ITVKMediaRecordError.MEDIA_RECORD_MODEL_ENCODER_ERROR , ITVKMediaRecordError.MEDIA_RECORD_X264_PREPARE_FAILED_ERROR);
                return;
            }

            // Exactly one audio track is requested, by priority: widget, then loaded music, then
            // microphone. For example, with music loaded and the microphone enabled, only
            // widgetVideoTrackIndex is set, and microphone capture was not started above.
            if(widgetPlaying)
            {
                widgetAudioTrackIndex = mediaEncoder.dequeueOutputIndex(false);
            }
            else if(musicPlayer != null && musicPlayer.isMusicLoaded())
            {
                widgetVideoTrackIndex = mediaEncoder.dequeueOutputIndex(true);
            }
            else if(config.audioEnabled) // 没有播放音乐,收集声音才允许录制音频
            {
                videoTrackIndex = mediaEncoder.dequeueOutputIndex(false);
            }

            Logger.info(TAG, "record internal event : start record step 5 : start encoder , try : " + TVKRecordCommon.encoder(encoderParams.encoderType));
            // A start failure is handled like a prepare failure: stop capture, report, and stay in
            // previewing.
            boolean canCapture = mediaEncoder.start();
            if(!canCapture)
            {
                Logger.error(TAG, "record internal error : start record step 5 : soft encoder start failed , call error!");
                if(audioRecord != null && config.audioEnabled)
                {
                    audioRecord.stopCapture();
                }
                notifyError(ITVKMediaRecordError.MEDIA_RECORD_MODEL_ENCODER_ERROR , ITVKMediaRecordError.MEDIA_RECORD_X264_START_FAILED_ERROR);
                return;
            }
            Logger.info(TAG, "record internal event : start record step 6 : update camera focus mode auto");
            if(cameraController != null)
            {
                cameraController.startAutoFocus();
            }

            // The stored widget position is pushed to the processor before it starts feeding the
            // encoder. For type 2 it is pushed only when it is 0, because initMonetProcessor
            // already applied a non-zero position; that widget is resumed further below.
            if(widgetPlaying)
            {
                // 音频挂件(类型2)只在播放位置为0时seek
                if(widgetType == 2)
                {
                    if(widgetSeekPos == 0)
                    {
                        monetProcess.setLongParam(3, widgetSeekPos);
                        Logger.info(TAG, "record internal event : WIDGET_TYPE_AUDIO, seekTO : " + widgetSeekPos);
                    }
                }
                else
                {
                    monetProcess.setLongParam(3, widgetSeekPos);
                    Logger.info(TAG, "record internal event : WIDGET_TYPE_VIDEO, seekTO : " + widgetSeekPos);
                }
            }

            Logger.info(TAG, "record internal event : start record step 7 : update params to render");
            // The encoder's reported mode selects the flag value sent to the processor along with
            // the encode size. For any other value the method returns here, with the encoder
            // started but no clock reset, no listener notification and no state change.
            if(mediaEncoder.getOutputTrackIndex() == EncodeTypes.EncodeMode.MODE_SOFT)
            {
                Logger.info(TAG, "record internal event : choose soft encoder prepared");
                monetProcess.setFlag(2 , encoderParams.width, encoderParams.height);
            }
            else if(mediaEncoder.getOutputTrackIndex() == EncodeTypes.EncodeMode.MODE_HARDWARE)
            {
                Logger.info(TAG, "record internal event : choose hw encoder prepared");
                monetProcess.setFlag(1 , encoderParams.width, encoderParams.height);
            }
            else
            {
                Logger.info(TAG, "record internal event : choose unknown encoder prepared");
                return;
            }

            // 如果视效是音频 && 播放时间不为0，则恢复播放
            if(widgetPlaying && widgetType == 2 && widgetSeekPos != 0)
            {
                monetProcess.setLongParam(2, 0L);
                Logger.info(TAG, "record internal event : WIDGET_TYPE_AUDIO, resume player");
            }

            // 启动录制时钟
            if(recordClock == null)
            {
                // The clock is reset here, before any frame can be accepted, so elapsed times
                // start at the first frame of this recording.
                recordClock = new RecordClock();
            }
            else
            {
                recordClock.reset();
            }

            Logger.info(TAG, "record internal event : start record step 8 :  record start complete");

            // The listener is told before the state changes. The frame callbacks test for the
            // recording state, so frames start flowing only after the next statement.
            notifyRecordStarted();

            if(this.state != null)
            {
                this.state.changeTo(STATE_RECORDING);
            }
        }
        else
        {
            Logger.warn(TAG, "record api handle warning : start record , state is error :" + state.toString());
        }
    }

   /**
    * 停止录制，
    * 停止渲染录制和音频采集，关闭编码器，回到预览状态
    * */
    private void handleStopRecord()
    {
        // Both checks are needed: the state must be recording and an encoder must exist. If either
        // is missing, nothing is changed and no completion is sent.
        if(!state.isRecording())
        {
            Logger.warn(TAG , "record api handle warning: stop record , state:" + state.toString());
            return;
        }

        if(mediaEncoder == null)
        {
            Logger.warn(TAG  , "record api handle warning: stop record , encoder null");
            return;
        }

        Logger.info(TAG , "record api handle : stop record , state :" + state.toString());

        // 如果视效是音频 ，则自动暂停背景音乐
        if(widgetType == 2)
        {
            monetProcess.setLongParam(1, 0L);
            Logger.info(TAG, "record api handle : stop record , WIDGET_TYPE_AUDIO, pause audio");
        }
        // 停止录制内核
        monetProcess.setFlag(0, 0, 0);
        // Resetting the counter lets the next recording with a type 3 widget drop its first two
        // frames again.
        this.droppedWidgetFrames = 0;

        // 停止音频采集
        if(audioRecord != null && config.audioEnabled)
        {
            audioRecord.stopCapture();
        }

        // 停止编码器
        try
        {
            // Stop and release may throw, and the exception is only logged. The finally block
            // still clears the encoder, returns to previewing and tells the listener the recording
            // is complete.
            mediaEncoder.stop();
            mediaEncoder.release();
        }
        catch (Exception e)
        {
            Logger.info(TAG , "record api handle : stop record , catch exception : " + e.getMessage());
        }
        finally
        {
            mediaEncoder = null;
            this.state.changeTo(STATE_PREVIEWING);
            notifyRecordComplete();
        }

        if(cameraController != null)
        {
            // Returns the camera to the default focus mode that startCamera set, undoing the auto
            // focus started at record start.
            cameraController.setDefaultFocus();
        }

        // 重置录制时钟
        if(recordClock != null)
        {
            // The clock is reset so a later recording does not inherit this recording's first
            // timestamps.
            recordClock.reset();
        }
    }

    /**
     * 停止预览，释放所有资源
     */
    private void handleRelease()
    {
        // Runs on the handler thread. stopPreview first ends any recording and frees the camera,
        // processor, capture and encoder, so only references are left to drop afterwards.
        Logger.info(TAG , "record api handle : release , current state :" + state.toString());

        // 先停止预览
        stopPreview();

        // The state becomes released before the handler is recycled. Callbacks that still arrive
        // then see a released state and are ignored by the handlers that check it.
        state.changeTo(STATE_RELEASED);

        // 每项存储的对象全部置空即可回收
        this.releaseHandler();
        // releaseHandler has just removed every queued message and nulled the handler, so no
        // message can reach the fields cleared below.
        this.recordListener = null;
        this.monetProcess = null;
        this.cameraController = null;
        this.mediaEncoder = null;
        this.appContext = null;

        // Widget flags and positions are cleared so nothing is restored into a processor later,
        // although none can be created after release.
        widgetPlaying = false;
        widgetSeekPos = 0;
        lastWidgetPlayPos = 0;

        if(config != null)
        {
            config.clear();
            config = null;
        }
        if(options != null)
        {
            options.clear();
            options = null;
        }
        if(audioRecord != null)
        {
            audioRecord.removeObserver(audioEventObserver);
            audioRecord = null;
        }
        if(musicPlayer != null)
        {
            musicPlayer.releaseMusic();
            musicPlayer= null;
        }
    }

    private void handleSwitchFlash()
    {
        // Needs an active state, since cameraController exists only after startCamera. The flag in
        // config holds the torch state between toggles.
        if(!state.isActive())
        {
            Logger.warn(TAG , "record api handle error : switch flash , not previewing");
            return;
        }
        Logger.info(TAG , "record api handle : switch flash");
        // The stored flag is flipped and then applied; stopPreview resets it to false when the
        // camera closes.
        config.flashOn = !config.flashOn;
        cameraController.setTorch(config.flashOn);
    }

   /**
    * 设置焦点的区域
    * 只能在预览和录制时调用，在除此之外的其它场景下调用直接返回
    */
    private void handleFocusArea(FocusArea params)
    {
        // 非预览非编码状态下不允许进行对焦
        if(!state.isActive())
        {
            Logger.warn(TAG , "record api handle error : set focus area , not previewing or not recording");
            return;
        }
        // Coordinates, size and weight go to the controller unchanged; any range checking is left
        // to the controller.
        Logger.info(TAG , "record api handle : set focus area , params :" + params.toString());
        cameraController.setFocusArea(params.x , params.y , params.width , params.height , params.size);
    }

    /**
     * 设置相机的缩放
     * */
    private void handleZoom(int ratio)
    {
        // Outside the active states the zoom is dropped, not stored for later.
        if(!state.isActive())
        {
            Logger.warn(TAG , "record api handle error : set zoom , not previewing");
            return;
        }
        Logger.info(TAG , "record api handle : set camera zoom");
        cameraController.setZoom(ratio);
    }

    /**
     * 设置widget seek的时间
     */
    private void handleWidgetSeek(int ms)
    {
        // The seek needs an active state and a processor, but the position is only stored here. It
        // is pushed to the processor at the next record start, or on a processor rebuild for type
        // 2.
        if((!state.isActive()) || (monetProcess == null))
        {
            Logger.info(TAG , "record api handle : widget seek from : " + widgetSeekPos + " to " + ms + " failed , cos not previewing");
            return;
        }
        Logger.info(TAG , "record api handle : widget seek from : " + widgetSeekPos + " to " + ms);
        // Negative positions clamp to 0; for example, -50 ms is stored as 0.
        widgetSeekPos = ms < 0 ? 0 : ms;
    }

    /**
     * 设置接收录制结果的回调
     * */
    private void handleSetListener(ITVKMediaRecordListener listener)
    {
        // Runs on the handler thread, so every notify* call, which also runs there, sees either
        // the old or the new listener, never a half-set one.
        Logger.info(TAG , "record api handle : set media record listener");
        this.recordListener = listener;
    }

    // ======================================== 状态回调 ========================================= //

    /**
     * 内部自己发生错误，通知外部用户并上报
     * @param model
     */
    private void notifyError(int model , int code)
    {
        // Errors are reported to the listener when one is set, and always to the log reporter. The
        // recording state is left as it is.
        Logger.error(TAG, "record to app error : " + ITVKMediaRecordError.error(model) + " - " + ITVKMediaRecordError.error(code));
        if (recordListener != null)
        {
            recordListener.onMediaRecordError(model, code);
        }
        reportError(model, code);
    }


    private void reportError(int model, int code)
    {
        // Without a config, for example after release, the report uses encoder type 2 as a
        // fallback.
        int encodeType = (config != null) ? config.encoderType : 2;
        TVKRecordLogReporter.logReport(model , code , encodeType);
    }

    /**
     * 通知外部用户，摄像头初始化已经成功，正在进行预览
     */
    private void notifyCameraStarted()
    {
        Logger.info(TAG, "record to app event : camera started");
        if(recordListener != null)
        {
            recordListener.onCameraStarted();
        }
    }

    /**
     * 通知外部用户，开始录音，正在录音
     */
    private void notifyAudioRecordStarted()
    {
        // Reached from onAudioOpen. The listener hears of audio only when the current config
        // enables audio.
        Logger.info(TAG, "record to app event : audio record started");
        if(recordListener != null)
        {
            if(config.audioEnabled)
            {
                recordListener.onAudioRecordStarted();
            }
        }
    }

    /**
     * 通知外部用户，开始录像，正在录像
     */
    private void notifyRecordStarted()
    {
        Logger.info(TAG, "record to app event : media record started");
        if(recordListener != null)
        {
            recordListener.onMediaRecordStart();
        }
    }

    /**
     * 通知外部用户，录像进度(ms)
     */
    private void notifyRecordProcess(long ms)
    {
        // Called on the handler thread for each accepted video frame, with elapsed milliseconds
        // since the recording's first frame.
        if(recordListener != null)
        {
            recordListener.onMediaRecordProcess(ms);
        }
    }

    /**
     * 通知外部用户，录像完成
     */
    private void notifyRecordComplete()
    {
        Logger.info(TAG, "record out event : media record complete");
        if(recordListener != null)
        {
            recordListener.onMediaRecordComplete();
        }
    }

    /**
     * 通知外部用户，录像信息
     */
    private void notifyRecordInfo(int what)
    {
        // startCamera calls this with 0 on each successful camera start, just before the camera is
        // bound to the processor surface.
        Logger.info(TAG, "record out event : media record info, eventId:" + what);
        if(recordListener != null)
        {
            recordListener.onMediaRecordInfo(what);
        }
    }

    // ----------------------------------------------------------------- Handler 机制模型  ---------------------------------------------------------------- //

    private static class RecordMessageHandler extends Handler
    {
        /**
         * The handler is static and holds the controller only weakly, so queued messages do not
         * keep a dropped controller alive. Messages that arrive after it is collected are logged
         * and ignored.
         */
        private WeakReference<MediaRecordController> controllerRef= null;

        private RecordMessageHandler(Looper looper, MediaRecordController controller)
        {
            super(looper);
            controllerRef = new WeakReference<MediaRecordController>(controller);
        }

        @Override
        public void handleMessage(Message msg)
        {

            if (null == controllerRef)
            {
                Logger.info(TAG, "mWeakRef is null");
                return;
            }
            MediaRecordController controller = controllerRef.get();
            if (null == controller)
            {
                Logger.info(TAG, "mWeakRef record is null");
                return;
            }
            // Each case casts msg.obj to the type its sender stored. All handler methods therefore
            // run one after another on the recording thread and need no locking among themselves.
            switch (msg.what)
            {
                case MSG_START_PREVIEW:
                    controller.handleStartPreview((PreviewRequest) msg.obj);
                    break;
                case MSG_STOP_PREVIEW:
                    controller.stopPreview();
                    break;
                case MSG_START_RECORD:
                    controller.handleStartRecord((TVKRecordCommon.RecordParams) msg.obj);
                    break;
                case MSG_STOP_RECORD:
                    controller.handleStopRecord();
                    break;
                case MSG_SET_MEDIA_RECORD_LISTENER:
                    controller.handleSetListener((ITVKMediaRecordListener) msg.obj);
                    break;
                case MSG_SWITCH_CAMERA:
                    controller.switchCameraInternal();
                    break;
                case MSG_SET_ZOOM:
                    controller.handleZoom(msg.arg1);
                    break;
                case MSG_SET_FOCUS_AREA:
                    controller.handleFocusArea((FocusArea) msg.obj);
                    break;
                case MSG_SWITCH_FLASH:
                    controller.handleSwitchFlash();
                    break;
                case MSG_RELEASE:
                    controller.handleRelease();
                    break;
                case MSG_WIDGET_SEEK:
                    controller.handleWidgetSeek(msg.arg1);
                    break;
                case MSG_PIXEL_DATA_COMING:
                    controller.handlePixelData((EncodeTypes.VideoFrame) msg.obj);
                    break;
                case MSG_SURFACE_DATA_COMING:
                    controller.handleTextureData((EncodeTypes.FrameInfo) msg.obj);
                    break;
                case MSG_AUDIO_DATA_COMING:
                    controller.handleAudioData((EncodeTypes.AudioFrame) msg.obj);
                    break;
                case MSG_COVER_DATA_COMING:
                    controller.handleCoverData((EncodeTypes.MuxPacket) msg.obj);
                    break;
                case MSG_ENCODER_ERROR:
                    controller.handleRecordError(msg.arg1);
                    break;
                case MSG_CAMERA_VIEW_CREATED:
                    controller.handleCameraViewCreated();
                    break;
                case MSG_CAMERA_VIEW_DESTROYED:
                    controller.handleCameraViewDestroyed();
                    break;
                case MSG_WIDGET_ADD_SOUND:
                    controller.handleSoundLoad((SoundLoadRequest) msg.obj);
                    break;
                case MSG_WIDGET_PLAY_SOUND:
                    controller.handleSoundPlay((SoundPlayRequest) msg.obj);
                    break;
                case MSG_WIDGET_STOP_SOUND:
                    controller.handleSoundStop();
                    break;
                case MSG_WIDGET_COMPLETE:
                    controller.handleSoundCompleted((String) msg.obj);
                    break;
                case MSG_WIDGET_AUDIO:
                    controller.handleWidgetPcm((PcmData) msg.obj);
                    break;
                case MSG_WIDGET_HAS_WIDGET_PLAY:
                    controller.handleWidgetResult((WidgetResultInfo) msg.obj);
                    break;
                case MSG_VIDEO_CHANGE_RATIO:
                    controller.handleRatioChange(msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    private void createHandler()
    {
        synchronized (lock)
        {
            Logger.info(TAG, "record inner event : create api handler");
            // Recycles any existing handler first, so calling this again never leaves two handlers
            // feeding the same controller.
            releaseHandler();
            // The thread comes from the ThreadManager pool rather than being created here;
            // releaseHandler hands it back.
            handlerThread = ThreadManager.getInstance().getHandlerThread("TVK_MediaRecord");
            handler = new RecordMessageHandler(handlerThread.getLooper(), this);
        }
    }

    private void releaseHandler()
    {
        synchronized (lock)
        {
            Logger.info(TAG, "record inner event : recycle api handler");
            if (null != handler)
            {
                // Removing all callbacks and messages before recycling means nothing queued runs
                // after release, including frames and commands posted just before.
                handler.removeCallbacksAndMessages(null);
            }
            if (null != handlerThread)
            {
                ThreadManager.getInstance().recycleHandlerThread(handlerThread, handler);
            }
            handlerThread = null;
            handler = null;
        }
    }

    private void sendMessage(int msgType, int arg1, int arg2, Object o, boolean isRequireObj)
    {
        synchronized (lock)
        {
            // Each rejection is only logged: no handler after release, or a missing object for
            // messages that need one, such as start preview, focus area or listener.
            if (null == handler)
            {
                Logger.info(TAG, commandName(msgType) + "send failed , handler null");
            }
            else if (isRequireObj && null == o)
            {
                Logger.info(TAG, commandName(msgType) + "send failed , params null");
            }
            else
            {
                Message msg = handler.obtainMessage();
                msg.what = msgType;
                msg.arg1 = arg1;
                msg.arg2 = arg2;
                msg.obj = o;
                msg.sendToTarget();
            }
        }
    }

    private void removeMessages(int msgType)
    {
        // Lets the public methods drop a pending message of one type without racing a concurrent
        // releaseHandler.
        synchronized (lock)
        {
            if (null != handler)
            {
                handler.removeMessages(msgType);
            }
        }
    }

    private String commandName(int cmd)
    {
        // Builds the log prefix for sendMessage's failure lines; unlisted codes get the generic
        // unknown label.
        return cmd == MSG_START_PREVIEW ? "record api , start preview , " :
                cmd == MSG_STOP_PREVIEW ? "record api , stop preview , " :
                cmd == MSG_START_RECORD ? "record api , start record , " :
                cmd == MSG_SET_MEDIA_RECORD_LISTENER ? "record api , set listener , " :
                cmd == MSG_SWITCH_CAMERA ? "record api , switch camera , " :
                cmd == MSG_SET_ZOOM ? "record api , set zoom , " :
                cmd == MSG_SET_FOCUS_AREA ? "record api , set focus , " :
                cmd == MSG_SWITCH_FLASH ? "record api , switch flash , " :
                cmd == MSG_RELEASE ? "record api , release " :
                cmd == MSG_WIDGET_SEEK ? "record api , widget seek , " :
                cmd == MSG_PIXEL_DATA_COMING ? "record event , video pixel data , " :
                cmd == MSG_SURFACE_DATA_COMING ? "record event , video texture data , " :
                cmd == MSG_AUDIO_DATA_COMING ? "record event , audio frame data , " :
                cmd == MSG_COVER_DATA_COMING ? "record event , cover frame data , " :
                cmd == MSG_ENCODER_ERROR ? "record event , encoder error , " :
                cmd == MSG_CAMERA_VIEW_CREATED ? "record event , camera view create , " :
                cmd == MSG_CAMERA_VIEW_DESTROYED ? "record event , camera view destroy , " :
                cmd == MSG_WIDGET_ADD_SOUND ? "record event , widget audio load , " :
                cmd == MSG_WIDGET_PLAY_SOUND ? "record event , widget audio play , " :
                cmd == MSG_WIDGET_STOP_SOUND ? "record event , widget audio stop , " :
                cmd == MSG_WIDGET_COMPLETE ? "record event , widget audio complete , " :
                cmd == MSG_WIDGET_AUDIO ? "record event , widget audio pcm data , " :
                cmd == MSG_WIDGET_HAS_WIDGET_PLAY ? "record event , widget play result , " :
                cmd == MSG_VIDEO_CHANGE_RATIO ? "record event , change ratio , " :
                "record , unknown command";
    }


    // ----------------------------------------------------------------   内部结构封装  ---------------------------------------------------------------- //

    /**
     * 预览参数
     */
    private class PreviewRequest
    {
        /**
         * Bundles the preview params with the view so both travel in one message object.
         */
        private TVKRecordCommon.PreviewParams params;
        private ITVKCameraView view;
    }

    /**
     * 焦点参数
     */
    private class FocusArea
    {
        /**
         * Carries the focus request to the handler thread. size holds the weight passed by
         * setFocusAreas.
         */
        private float x;
        private float y;
        private int width;
        private int height;
        private int size;

        @Override
        public String toString()
        {
            return "focus area [ x * y :" + x + "*" + y + " w * h :" + width + "*" + height + " size :" + size + "]";
        }
    }

    /**
     * 音效加载和播放参数
     */
    private class SoundLoadRequest
    {
        /**
         * Carries a load request from the processor callback to handleSoundLoad. length travels
         * separately from data.length and is passed unchanged to the music player.
         */
        private String name;
        private byte[]  data;
        private int     length;
    }

    private class SoundPlayRequest
    {
        private String      name;
        private int         repeat;
    }

    private class PcmData
    {
        /**
         * Carries PCM to handleWidgetPcm. length is the valid byte count and may be smaller than
         * data.length.
         */
        private byte[]  data;
        private int     length;
        private int     sampleRate;
        private long    channelLayout;
    }

    /**
     * 执行简单调用结果
     */
    private class CallResult
    {
        private boolean success;
        private int     errorModel;
        private int     errorCode;

        /**
         * A new result starts as success, and failure overwrites it. Returning this lets
         * startCamera write return result.failure(...) in one step.
         */
        private CallResult()
        {
            success();
        }

        private synchronized CallResult success()
        {
            success = true;
            errorModel = 0;
            errorCode = 0;
            return this;
        }

        private synchronized CallResult failure(int model , int code)
        {
            success = false;
            errorModel = model;
            errorCode = code;
            return this;
        }

        private synchronized boolean isSuccess()
        {
            return this.success;
        }
    }


    /**
     * 录制内核状态
     */
    private class RecordState
    {
        /**
         * previous is used only for logging. changeTo accepts any value without checking
         * transitions, so callers must test the current state first.
         */
        private volatile int previous;
        private volatile int current;

        private RecordState()
        {
            previous = STATE_IDEL;
            current = STATE_IDEL;
        }

        private synchronized boolean isIdle()
        {
            return current == STATE_IDEL;
        }

        private synchronized boolean isBeingPreview()
        {
            return current == STATE_BEING_PREVIEW;
        }

        private synchronized boolean isPreviewing()
        {
            return current == STATE_PREVIEWING;
        }

        private synchronized boolean isRecording()
        {
            return current == STATE_RECORDING;
        }

        private synchronized boolean isReleased()
        {
            return current == STATE_RELEASED;
        }

        private synchronized boolean isError()
        {
            return current == STATE_ERROR;
        }

        private synchronized boolean isActive()
        {
            // Active means being-preview, previewing or recording. It is the gate for camera
            // controls, widget seek, sound requests and the zoom getters.
            return current == STATE_BEING_PREVIEW || current == STATE_PREVIEWING || current == STATE_RECORDING;
        }

        private synchronized void changeTo(int state)
        {
            // previous and current are updated together inside the synchronized method, so the
            // logged transition matches what other threads observe.
            previous = current;
            current = state;
            Logger.info(TAG , "record internal event : state change -> " + nameOf(previous) + " -> " + nameOf(current));
        }

        private String nameOf(int state)
        {
            return (state == STATE_IDEL ? "STATE_IDEL" :
                   (state == STATE_BEING_PREVIEW ? "STATE_BEING_PREVIEW" :
                   (state == STATE_PREVIEWING ? "STATE_PREVIEWING" :
                   (state == STATE_RECORDING ? "STATE_RECORDING" :
                   (state == STATE_RELEASED ? "STATE_RELEASED" :
                   (state == STATE_ERROR ? "STATE_ERROR" : "STATE_GG_UNKNOWN"))))));
        }

        @Override
        public String toString()
        {
            return "[current state :" + nameOf(current) + " | pre state :" + nameOf(previous) + "]";
        }
    }



    /**
     * 录制代码内部参数
     */
    private class RecordConfig
    {
        /**
         * Holds three groups of fields. Preview fields come from applyPreviewParams and are
         * corrected by applyPreviewSize to the camera's real size; record fields come from
         * applyRecordParams; ratio fields come from the widget.
         */
        private int                         cameraFace;
        private int                         rotation;
        private int                         previewWidth;
        private int                         previewHeight;
        private int                         cameraFps;
        private boolean                     flashOn;
        private int                         audioSource;
        private int                         audioSampleRate;
        private int                         audioChannelConfig;
        private int                         audioChannels;
        private int                         audioEncoding;
        private int                         audioBitrate;
        private int                         audioBufferSize;
        private int                         videoWidth;
        private int                         videoHeight;
        private int                         videoBitrate;
        private int                         videoFps;
        private Map<String , String>        widgetParams;
        private ITVKCameraView              cameraView;
        private ITVKCameraView.ITVKCameraViewCallBack   viewCallback;
        private String                      assetsPath;
        private String                      videoPath;
        private String                      coverPath;
        private int                         videoGop;
        private int                         encoderType;
        private boolean                     audioEnabled;

        /**
         * The requested resolution is kept here because applyPreviewSize overwrites
         * previewWidth/previewHeight with the camera's real size. applyRecordParams uses
         * defaultWidth when a widget ratio is set.
         */
        private int defaultWidth = 0;
        private int defaultHeight = 0;

        private synchronized void applyPreviewParams(TVKRecordCommon.PreviewParams params , ITVKCameraView view  , ITVKCameraView.ITVKCameraViewCallBack viewCallback)
        {
            // reset first unregisters the callback from the previous view, so an old view stops
            // delivering surface events before the new one is bound.
            this.reset();
            // 摄像头和预览相关
            this.cameraView = view;
            this.viewCallback = viewCallback;
            this.cameraFace = TVKMediaRecordStrategy.cameraFace(params.cameraFace);
            // The current display rotation is captured once per preview start and passed to the
            // camera in applyCaptureSettings.
            WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            this.rotation = wm.getDefaultDisplay().getRotation(); // 当前屏幕方向
            this.previewWidth = TVKMediaRecordStrategy.resolutionWidth(params.resolution);
            this.previewHeight = TVKMediaRecordStrategy.resolutionHeight(params.resolution);
            this.defaultWidth = TVKMediaRecordStrategy.resolutionWidth(params.resolution);
            this.defaultHeight = TVKMediaRecordStrategy.resolutionHeight(params.resolution);
            this.cameraFps = TVKMediaRecordStrategy.obtainCameraFps(params.cameraFps);
            this.widgetParams = params.widgetParams;
            this.flashOn = false;
            // 音频默认参数
            this.audioSource = 1;
            // These audio defaults are used both to prepare capture in startCamera and to
            // configure the encoder in buildEncoderConfig, so both sides agree.
            this.audioSampleRate = 44100;
            this.audioChannelConfig = 16;
            this.audioChannels = 1;
            this.audioEncoding = 2;
            this.audioBitrate = 32116;
            // The buffer size scales with the channel count: 1 channel × 2048 gives 2048.
            this.audioBufferSize = audioChannels * 2048;
            // 配乐资源
            this.assetsPath = params.assetsPath;
            // 参数绑定
            cameraView.addViewCallBack(this.viewCallback);
        }

        private synchronized void applyRecordParams(TVKRecordCommon.RecordParams params)
        {
            // Record fields are cleared before being refilled, so nothing from an earlier
            // recording, such as a cover path, carries over.
            this.resetRecordFields();
            this.encoderType = TVKMediaRecordStrategy.obtainMediaEncoder(params.encoder);
            // With a widget ratio the width stays at the requested default and the height follows
            // the ratio. For example, width 720 with ratio 9:16 gives (int)(720 × 16 / 9) = 1280.
            if(this.ratioHeight != 0 && this.ratioWidth != 0)
            {
                this.videoWidth = this.defaultWidth;
                this.videoHeight = (int)((float)this.videoWidth * this.ratioHeight / this.ratioWidth);
            }
            else
            {
                // Without a ratio, the preview dimensions are swapped. A real preview of 1280×720
                // gives a video of 720×1280.
                this.videoWidth = this.previewHeight;
                this.videoHeight = this.previewWidth;
            }

            // 高度按16位对齐
            if(this.videoHeight % 16 != 0)
            {
                // Rounds the height up to a multiple of 16. For example, 1000 becomes ((1000 + 15)
                // / 16) × 16 = 1008, while 1280 stays unchanged.
                this.videoHeight = ((this.videoHeight + 16 - 1) / 16) * 16;
            }

            Logger.info(TAG, "test:buildRecordParams--->videoCodecWidth: "
                + this.videoWidth + ", videoCodecHeight:" + this.videoHeight);
            // Frame rate and GOP come from the encoder type. Bitrate is then derived from the
            // final aligned size and the GOP, so it must be computed after the alignment above.
            this.videoFps = TVKMediaRecordStrategy.obtainVideoEncoderFps(this.encoderType);
            this.videoGop = TVKMediaRecordStrategy.obtainVideoEncoderGop(this.encoderType);
            this.videoBitrate = TVKMediaRecordStrategy.obtainVideoEncoderBitrate(this.videoWidth, this.videoHeight , this.videoGop);
            this.audioEnabled = params.audioEnable;
            // 存储路径
            this.videoPath = params.videoPath;
            this.coverPath = params.coverPath;
        }

        /**
         * Stores the camera's real size as the preview size and the provisional video size.
         * applyRecordParams recomputes the video size at record start.
         */
        private synchronized void applyPreviewSize(int width , int height)
        {
            this.previewWidth = width;
            this.previewHeight = height;
            this.videoWidth = width;
            this.videoHeight = height;
            this.videoBitrate = TVKMediaRecordStrategy.obtainVideoEncoderBitrate(this.videoWidth, this.videoHeight , this.videoGop);

            // The view's fixed size is set with height and width swapped relative to the camera
            // preview size.
            cameraView.setFixSize(height , width);
        }

        /**
         * A ratio of 0 on either side means no widget ratio. reset and applyRatio(0, 0) both
         * restore that case.
         */
        private int ratioWidth;

        private int ratioHeight;

        private synchronized void setRatio(int width, int height)
        {
            this.ratioWidth = width;
            this.ratioHeight = height;
        }

        private synchronized void reset()
        {
            // Clears preview fields and the widget ratio, so a fresh preview start drops any ratio
            // left from an earlier widget.
            this.cameraFace = 0;
            this.rotation = 0;
            this.previewWidth = 0;
            this.previewHeight = 0;
            this.cameraFps = 0;
            this.flashOn = false;
            this.audioSource = 0;
            this.audioSampleRate = 0;
            this.audioChannelConfig = 0;
            this.audioChannels = 0;
            this.audioEncoding = 0;
            this.audioBitrate = 0;
            this.audioBufferSize = 0;
            this.ratioWidth = 0;
            this.ratioHeight = 0;

            // The callback is removed from the old view before the reference is dropped; otherwise
            // that view could keep posting surface events into this controller.
            if(this.cameraView != null)
            {
                this.cameraView.removeViewCallBack(this.viewCallback);
                this.cameraView = null;
                this.viewCallback = null;
            }
        }

        private synchronized void resetRecordFields()
        {
            // Paths become "" rather than null, so TextUtils.isEmpty checks such as the one in
            // handleCoverData treat them as absent.
            this.videoWidth = 0;
            this.videoHeight = 0;
            this.videoBitrate = 0;
            this.videoFps = 0;
            this.videoGop = 0;
            this.audioEnabled = false;
            this.encoderType = 0;
            this.videoPath = "";
            this.coverPath = "";
            
        }

        private synchronized void clear()
        {
            // Used only by release, it clears both field groups and unregisters the view callback.
            this.reset();
            this.resetRecordFields();
        }

        @Override
        public String toString()
        {
            return "record internal params [ " +
                    "Camera, face :" + this.cameraFace + " , rotation :" + this.rotation +
                    " , " + this.previewWidth + "*" + this.previewHeight + "@" + this.cameraFps + "fps" +
                    " , flash :" + this.flashOn + " ] " + "\n" +
                    "record internal params [ " +
                    "Video codec :" + this.videoWidth + "*" + this.videoHeight +
                    " , @" + this.videoBitrate + "bps @" + this.videoFps + "fps" +
                    " , Gop: " + this.videoGop + " ] " + "\n" +
                    "record internal params [ " +
                    "Audio Enable : " + this.audioEnabled + " Audio codec :" + this.audioChannels + "ch " +
                    this.audioSampleRate + "Hz " + this.audioBitrate + "bps " +
                    this.audioChannelConfig + "cc " + this.audioBufferSize + " b ] " + "\n" +
                    "record internal params [ " +
                    "asset store in  :" + this.assetsPath + " ] " + "\n" +
                    "record internal params [ " +
                    "video store in  :" + this.videoPath + " ] " + "\n" +
                    "record internal params [ " +
                    "cover store in  :" + this.coverPath + " ] ";
        }
    }

    /**
     * 录制过程时钟
     */
    private class RecordClock
    {
        /**
         * Tracks elapsed time per stream. The first timestamp of each stream is the baseline, and
         * each later mark sets elapsed to current minus baseline.
         */
        private long videoElapsed;
        private long audioElapsed;
        private long coverElapsed;

        private long firstVideoTime;
        private long firstAudioTime;
        private long firstCoverTime;

        private long lastVideoTime;
        private long lastAudioTime;
        private long lastCoverTime;

        private RecordClock()
        {
            reset();
        }

        private synchronized void reset()
        {
            videoElapsed = 0L;
            audioElapsed = 0L;
            coverElapsed = 0L;
            firstVideoTime = 0L;
            firstAudioTime = 0L;
            firstCoverTime = 0L;
            lastVideoTime = 0L;
            lastAudioTime = 0L;
            lastCoverTime = 0L;
        }

        private synchronized void markAudio(long time)
        {
            // A first timestamp of 0 means unset, so the first mark becomes the baseline. For
            // example, video marks of 5,000,000,000 and then 5,033,000,000 ns give an elapsed time
            // of 33,000,000 ns.
            firstAudioTime = firstAudioTime == 0L ? time : firstAudioTime;
            audioElapsed = time - firstAudioTime;
            lastAudioTime = time;
        }

        private synchronized void markVideo(long time)
        {
            firstVideoTime = firstVideoTime == 0L ? time : firstVideoTime;
            videoElapsed = time - firstVideoTime;
            lastVideoTime = time;
        }

        private synchronized void markCover(long time)
        {
            firstCoverTime = firstCoverTime == 0L ? time : firstCoverTime;
            coverElapsed = time - firstCoverTime;
            lastCoverTime = time;
        }

        private synchronized long getLastAudioTime()
        {
            return this.lastAudioTime;
        }
    }

    /**
     * 音频采集事件回调
     */
    private class AudioEventObserver implements TVKObserver
    {
        @Override
        public void notify(Object sender, int event, Object... args)
        {
            // Event codes 1 to 8 map to capture lifecycle steps. Event 4 carries a frame in
            // args[1] to args[4], with args[0] unused there. Each cast assumes the sender supplies
            // exactly these types.
            switch (event)
            {
                case 1:
                    onAudioCreate((Boolean) args[0]);
                    break;
                case 2:
                    onAudioOpen((Boolean) args[0]);
                    break;
                case 3:
                    onAudioStarted((Boolean) args[0]);
                    break;
                case 4:
                    sendAudioFrame((byte[]) args[1] ,
                            (Integer) args[2],
                            (Integer) args[3] ,
                            (Long) args[4]);
                    break;
                case 5:
                    onAudioPaused((Boolean) args[0]);
                    break;
                case 6:
                    onAudioResumed((Boolean) args[0]);
                    break;
                case 7:
                    onAudioStopped((Boolean) args[0]);
                    break;
                case 8:
                    onAudioReleased((Boolean) args[0]);
                    break;
                default:
                    break;
            }
        }
    }

    // -------------------------------------- 音频回调实现 ----------------------------------------------//

    private void onAudioCreate(boolean success)
    {
        // Only logs. Neither branch changes state or notifies the listener, and both read config,
        // which must still exist when capture reports.
        if(!success && config.audioEnabled)
        {
            Logger.warn(TAG , "record internal error : audio record create failed");
            return;
        }
        if(success && config.audioEnabled)
        {
            Logger.info(TAG , "record internal event : audio record create success");
        }
    }

    private void onAudioOpen(boolean success)
    {
        // A successful open is what triggers the audio-started notification, not the record start.
        if(!success)
        {
            Logger.warn(TAG , "record internal error : audio record open failed");
            return;
        }
        Logger.info(TAG , "record internal event : audio record open success");
        notifyAudioRecordStarted();
    }

    private void onAudioStarted(boolean success)
    {
        if(success)
        {
            Logger.info(TAG , "record internal event : audio record started");
        }
    }

    private void onAudioPaused(boolean success)
    {
        if(success)
        {
            Logger.info(TAG , "record internal event : audio record paused");
        }
    }

    private void onAudioResumed(boolean success)
    {
        if(success)
        {
            Logger.info(TAG , "record internal event : audio record resumed");
        }
    }

    private void onAudioStopped(boolean success)
    {
        if(success)
        {
            Logger.info(TAG , "record internal event : audio record stopped");
        }
    }

    private void onAudioReleased(boolean success)
    {
        if(!success)
        {
            Logger.info(TAG , "record internal event : audio record released");
        }
    }

     // --------------------------------------------------------------------------------------处理 --------------------------------------------------------------------- //

    /**
     * 录像内部事件：视频像素格式数据
     * @param frame
     */
    private void handlePixelData(EncodeTypes.VideoFrame frame)
    {
        // Frames are dropped unless the state is recording; a frame that raced with a stop is
        // discarded here.
        if(state != null && !state.isRecording())
        {
            Logger.warn(TAG , "record internal waning : pixel data , not recording , ignore , current :" + state.toString());
            return;
        }
        // The frame and encoder are checked after the state because stop and release can null the
        // encoder while frames are still queued.
        if(frame == null)
        {
            Logger.warn(TAG , "record internal waning : pixel data , data is null , ignore");
            return;
        }
        if(mediaEncoder == null)
        {
            Logger.warn(TAG , "record internal waning : pixel data , encoder is null, ignore");
            return;
        }

        // 丢弃视频挂件的前两帧
        if(widgetPlaying && widgetType == 3 && droppedWidgetFrames < 2)
        {
            // The first two frames of a recording with a type 3 widget are not encoded, and they
            // do not advance the clock or trigger a cover.
            droppedWidgetFrames += 1;
            Logger.warn(TAG , "record internal waning : pixel data , this is widget video " + droppedWidgetFrames + " frame, ignore it");
            return;
        }

        // The cover is produced only while the clock exists and has no video baseline, which is
        // true for the first accepted frame of each recording.
        if(recordClock != null)
        {
            // The first frame of a recording (RGBA pixels) is its cover too.
            if(recordClock.firstVideoTime == 0L)
            {
                EncodeTypes.MuxPacket cover = new EncodeTypes.MuxPacket();
                // The cover shares the frame's already cloned array, and the cover message joins
                // the queue behind any frames already waiting.
                cover.data = frame.data;
                cover.width = frame.width;
                cover.height = frame.height;
                cover.bytesPerPixel = 4;
                cover.stride = frame.stride;
                cover.imagePath = config.coverPath;
                handler.obtainMessage(MSG_COVER_DATA_COMING, cover).sendToTarget();
            }
            recordClock.markVideo(frame.rawPtsNs);
            // Elapsed nanoseconds are divided by 1,000,000 to report whole milliseconds;
            // 33,500,000 ns reports as 33 ms.
            notifyRecordProcess(recordClock.videoElapsed / 1000000);
        }

        Logger.debug(TAG , "record internal event : pixel data coming");
        mediaEncoder.queueYuvFrame(frame);
    }

    /**
     * 录像内部事件：视频纹理格式数据
     * @param info
     */
    private void handleTextureData(EncodeTypes.FrameInfo info)
    {
        // Same gates as pixel frames, except there is no null check on info and no cover, so
        // texture-mode recordings produce no cover frame from this path.
        if(state != null && !state.isRecording())
        {
            Logger.warn(TAG , "record internal waning : texture data , not recording , ignore , current :" + state.toString());
            return;
        }
        if(mediaEncoder == null)
        {
            Logger.warn(TAG , "record internal waning : texture data , encoder is null, ignore");
            return;
        }

        // 丢弃视频挂件的前两帧
        if(widgetPlaying && widgetType == 3 && droppedWidgetFrames < 2)
        {
            droppedWidgetFrames += 1;
            Logger.warn(TAG , "record internal waning : texture data , this is widget video " + droppedWidgetFrames + " frame, ignore it");
            return;
        }

        if(recordClock != null)
        {
            recordClock.markVideo(info.rawPtsNs);
            notifyRecordProcess(recordClock.videoElapsed / 1000000);
        }

        Logger.debug(TAG , "record internal event : texture data coming");
        mediaEncoder.queueTextureFrame(info);
    }

    /**
     * 录像内部事件：音频PCM格式数据
     * @param frame
     */
    private void handleAudioData(EncodeTypes.AudioFrame frame)
    {
        if(state != null && !state.isRecording())
        {
            Logger.warn(TAG , "record internal waning : capture audio pcm data , not recording , ignore , current :" + state.toString());
            return;
        }
        if(mediaEncoder == null)
        {
            Logger.info(TAG , "record internal waning : capture audio data , encoder is null, ignore");
            return;
        }
        // Microphone frames also need audio enabled for this recording. Widget and music PCM in
        // handleWidgetPcm skip this check.
        if(!config.audioEnabled)
        {
            Logger.info(TAG , "record internal waning : capture audio data , param not allowed record, ignore");
            return;
        }
        if(recordClock != null)
        {
            // The microphone timestamp becomes the audio baseline and latest time, and the frame
            // keeps its own timestamp when queued.
            recordClock.markAudio(frame.timestamp);
        }
        Logger.debug(TAG , "record internal event : capture audio data coming");
        mediaEncoder.queueAudioFrame(frame);
    }

    private void handleWidgetPcm(PcmData data)
    {
        if(state != null && !state.isRecording())
        {
            Logger.warn(TAG , "record internal waning : widget audio pcm data , not recording , ignore , current :" + state.toString());
            return;
        }
        if(mediaEncoder == null)
        {
            Logger.info(TAG , "record internal waning : widget audio data , encoder is null, ignore");
            return;
        }
        if(recordClock != null)
        {
            // Widget and music PCM have no capture timestamp, so the time of handling on this
            // thread is used. markAudio stores it, and getLastAudioTime below returns that same
            // value for the frame.
            recordClock.markAudio(System.nanoTime());
        }
        Logger.debug(TAG , "record internal event : widget audio data coming ");
        EncodeTypes.AudioFrame frame = new EncodeTypes.AudioFrame();
        frame.data = data.data.clone();
        frame.size = data.length;
        // The track follows the source that delivered the latest PCM: the widget track for
        // PCM_SOURCE_WIDGET, otherwise the one dequeued for loaded music.
        frame.trackIndex = pcmSource == PCM_SOURCE_WIDGET ? widgetAudioTrackIndex : widgetVideoTrackIndex;
        frame.flags = 0;
        frame.timestamp = recordClock == null ? 0L : recordClock.getLastAudioTime();
        frame.sampleRate = data.sampleRate;
        frame.channelLayout = data.channelLayout;
        mediaEncoder.queueAudioFrame(frame);
    }

    /**
     * 录像内部事件：封面
     * */
    private void handleCoverData(EncodeTypes.MuxPacket packet)
    {
        // A cover is written only while recording, with a non-null packet, a non-empty cover path
        // and a live encoder; the first failing check logs and returns.
        if(state != null && !state.isRecording())
        {
            Logger.warn(TAG , "record internal waning : cover data , not recording , ignore , current :" + state.toString());
            return;
        }
        if(packet == null)
        {
            Logger.warn(TAG , "record internal waning : cover data , cover data null");
            return;
        }
        if(config == null || TextUtils.isEmpty(config.coverPath))
        {
            Logger.warn(TAG , "record internal waning : cover data , cover path null");
            return;
        }
        if(mediaEncoder == null)
        {
            Logger.warn(TAG , "record internal waning : cover data , encoder is null, ignore");
            return;
        }
        if(recordClock != null)
        {
            // Covers are marked with 0, so the cover baseline and elapsed time always stay 0.
            recordClock.markCover(0L);
        }
        Logger.info(TAG , "record internal event : cover data coming , being store in :" + config.coverPath);
        mediaEncoder.queueCoverFrame(packet);
    }

    /**
     * Restarts the camera when a surface appears. Being-preview completes a start that was waiting
     * for the surface or had failed, and idle with a config reopens a preview that stopPreview
     * ended, including one stopped by the app.
     */
    private void handleCameraViewCreated()
    {
        // 正在启动预览
        if(state != null && (state.isBeingPreview()) && config != null)
        {
            Logger.info(TAG , "record internal event : camera view created , state : " + state.toString());
            Logger.info(TAG , "record internal event : camera view created , start camera preview");
            CallResult startResult = startCamera(config);
            if(!startResult.isSuccess())
            {
                Logger.info(TAG , "record internal error : start preview failed");
                notifyError(startResult.errorModel , startResult.errorCode);
                return;
            }
            Logger.info(TAG , "record internal event : start camera preview complete , update state , use config\n" + config);
            state.changeTo(STATE_PREVIEWING);
            notifyCameraStarted();
        }
        else if(state != null && (state.isIdle()) && config != null)
        {
            // Unlike the being-preview branch, the state goes straight from idle to previewing, so
            // this path never passes through being-preview.
            Logger.info(TAG , "record internal event : camera view created , state : " + state.toString());
            Logger.info(TAG , "record internal event : camera view created , start camera preview");
            CallResult startResult = startCamera(config);
            if(!startResult.isSuccess())
            {
                Logger.info(TAG , "record internal error : start preview failed");
                notifyError(startResult.errorModel , startResult.errorCode);
                return;
            }
            state.changeTo(STATE_PREVIEWING);
            notifyCameraStarted();
        }
        else if(state != null)
        {
            Logger.warn(TAG , "record internal event : camera view created , but state : " + state.toString());
        }
        else
        {
            Logger.warn(TAG , "record internal event : camera view created , but state null");
        }
    }

    /**
     * Only previewing and recording stop anything. Both call stopPreview, which for a recording
     * first finalises the file, then leaves the state idle so the next surface creation can
     * restart.
     */
    private void handleCameraViewDestroyed()
    {
        if(state != null && state.isIdle())
        {
            Logger.info(TAG , "record internal event : camera view destroyed , state idel , do nothing");
        }
        else if(state != null && (state.isBeingPreview()))
        {
            Logger.info(TAG , "record internal event : camera view destroyed , state being preview");
        }
        else if(state != null && (state.isPreviewing()))
        {
            Logger.info(TAG , "record internal event : camera view destroyed , state previewing, need stop preview");
            stopPreview();
        }
        else if(state != null && (state.isRecording()))
        {
            Logger.info(TAG , "record internal event : camera view destroyed , state recording , need stop record , stop preview");
            stopPreview();
        }
        else if(state != null && (state.isReleased()))
        {
            Logger.info(TAG , "record internal event : camera view destroyed , state release , do nothing");
        }
        else if(state != null && (state.isError()))
        {
            Logger.info(TAG , "record internal event : camera view destroyed , state error , do nothing");
        }
        else
        {
            Logger.info(TAG , "record internal event : camera view destroyed , but don't know state");
        }
    }

    /**
     * Routes encoder errors by state and code. Prepare and start codes are left out in both
     * previewing and recording. Stop-failure codes while recording are reported without stopping,
     * and any other code while recording is reported and then ends the recording.
     */
    private void handleRecordError(int exception)
    {
        if(state == null)
        {
            Logger.error(TAG , "record internal event : record error , but state null , code :" + ITVKMediaRecordError.error(exception));
        }
        else if(state.isIdle())
        {
            Logger.error(TAG , "record internal event : record error , but state idel , ignore");
        }
        else if(state.isBeingPreview())
        {
            Logger.error(TAG , "record internal event : record error , but state being preview , ignore");
        }
        else if(state.isError())
        {
            Logger.error(TAG , "record internal event : record error , but state error , ignore");
        }
        else if(state.isReleased())
        {
            Logger.error(TAG , "record internal event : record error , but state released , ignore");
        }
        else if(state.isPreviewing() && (exception == ITVKMediaRecordError.MEDIA_RECORD_X264_PREPARE_FAILED_ERROR
                || exception == ITVKMediaRecordError.MEDIA_RECORD_MEDIACODEC_PREPARE_FAILED_ERROR
                || exception == ITVKMediaRecordError.MEDIA_RECORD_X264_START_FAILED_ERROR
                || exception == ITVKMediaRecordError.MEDIA_RECORD_MEDIACODEC_START_FAILED_ERROR))
        {
            // 预览状态下的编码器准备/启动错误不在此处理
        }
        else if(state.isPreviewing())
        {
            Logger.error(TAG , "record internal event : record error , state previewing , stop audio , need notify app");
            // In previewing, an encoder error stops microphone capture and is reported, but the
            // state does not change.
            if(audioRecord != null && config.audioEnabled)
            {
                audioRecord.stopCapture();
            }

            notifyError(ITVKMediaRecordError.MEDIA_RECORD_MODEL_ENCODER_ERROR , exception);
        }
        else if(state.isRecording() && (exception == ITVKMediaRecordError.MEDIA_RECORD_X264_PREPARE_FAILED_ERROR
                || exception == ITVKMediaRecordError.MEDIA_RECORD_MEDIACODEC_PREPARE_FAILED_ERROR
                || exception == ITVKMediaRecordError.MEDIA_RECORD_X264_START_FAILED_ERROR
                || exception == ITVKMediaRecordError.MEDIA_RECORD_MEDIACODEC_START_FAILED_ERROR))
        {
            // 录制状态下的编码器准备/启动错误不在此处理
        }
        else if(state.isRecording() && exception == ITVKMediaRecordError.MEDIA_RECORD_MEDIACODEC_STOP_FAILED_ERROR)
        {
            Logger.error(TAG , "record internal event : record error , state recording , back to previewing");
            // A stop failure is reported but handleStopRecord is not called. The state stays
            // recording until the app calls stopRecord.
            notifyError(ITVKMediaRecordError.MEDIA_RECORD_MODEL_ENCODER_ERROR , exception);
        }
        else if(state.isRecording() && exception == ITVKMediaRecordError.MEDIA_RECORD_X264_STOP_FAILED_ERROR)
        {
            Logger.error(TAG , "record internal event : record error , state recording , back to previewing");
            notifyError(ITVKMediaRecordError.MEDIA_RECORD_MODEL_ENCODER_ERROR , exception);
        }
        else if(state.isRecording())
        {
            Logger.error(TAG , "record internal event : record error , state recording , stop record and back to previewing");
            // The error is reported before the stop, so the listener sees onMediaRecordError and
            // then onMediaRecordComplete from handleStopRecord.
            notifyError(ITVKMediaRecordError.MEDIA_RECORD_MODEL_ENCODER_ERROR , exception);
            handleStopRecord();
        }
    }

    /**
     * Loads need an active state and a music player, which startCamera creates; otherwise the load
     * is dropped and the sound is not available for later play requests.
     */
    private void handleSoundLoad(SoundLoadRequest req)
    {
        if(state == null)
        {
            Logger.warn(TAG , "record internal event : widget audio load request , but state null , ignore audio :" + req.name);
            return;
        }
        if(!state.isActive())
        {
            Logger.warn(TAG , "record internal event : widget audio load request , but state not working , ignore audio :" + req.name);
            return;
        }
        if(musicPlayer == null)
        {
            Logger.warn(TAG , "record internal event : widget audio load request , but music drawer null , ignore audio :" + req.name);
            return;
        }
        Logger.info(TAG , "record internal event : widget audio load request , call music drawer load sound :" + req.name);
        musicPlayer.loadMusic(req.name , req.data , req.length);
    }

    /**
     * Play requests use the same gates as loads. The name refers to a sound loaded earlier through
     * handleSoundLoad.
     */
    private void handleSoundPlay(SoundPlayRequest req)
    {
        if(state == null)
        {
            Logger.warn(TAG , "record internal event : widget audio play request , but state null , ignore audio :" + req.name);
            return;
        }
        if(!state.isActive())
        {
            Logger.warn(TAG , "record internal event : widget audio play request , but state not working , ignore audio :" + req.name);
            return;
        }
        if(musicPlayer == null)
        {
            Logger.warn(TAG , "record internal event : widget audio play request , but music drawer null , ignore audio :" + req.name);
            return;
        }
        Logger.info(TAG , "record internal event : widget audio play request , call music drawer play sound :" + req.name);
        musicPlayer.playMusic(req.name , req.repeat);
    }

    /**
     * Stop checks only that the player exists, so it works in any state, including after
     * stopPreview.
     */
    private void handleSoundStop()
    {
        if(musicPlayer == null)
        {
            Logger.warn(TAG , "record internal event : awidget udio stop request , but music drawer null , ignore ");
            return;
        }
        Logger.info(TAG , "record internal event : widget audio stop request , call music drawer stop");
        musicPlayer.stopMusic();
    }

    /**
     * Completion needs a live processor. Without one, for example during a camera switch, the
     * event is dropped.
     */
    private void handleSoundCompleted(String name)
    {
        if(monetProcess == null)
        {
            Logger.warn(TAG , "record internal event : widget audio play completion , but vision widget null , ignore sound :" + name);
            return;
        }
        if(TextUtils.isEmpty(name))
        {
            Logger.warn(TAG , "record internal event : widget audio play completion , but sound name null");
            return;
        }
        Logger.info(TAG , "record internal event : widget audio play completion , notify vision widget sound completion :" + name);
        monetProcess.setStringParam(2, 0, name);
    }

    private void handleWidgetResult(WidgetResultInfo rs)
    {
        if(rs != null)
        {
            // Any status other than 1 means no widget is playing. The type is stored even then,
            // and it keeps affecting handleStopRecord's pause step.
            widgetPlaying = (rs.status == 1);
            widgetType = rs.widgetType;
            if(widgetPlaying && widgetType == 3 && rs.result != null)
            {

                // The payload is read as text in "width:height" form, decoded with the platform
                // default charset.
                String sizeStr = new String((byte[])rs.result);

                // With no colon, the ratio is left as it was. For example, "9:16" gives
                // applyRatio(9, 16).
                int index = sizeStr.indexOf(":");
                if (index != -1)
                {
                    int ratioWidth = Integer.valueOf(
                        sizeStr.substring(0, index));
                    int ratioHeight = Integer.valueOf(
                        sizeStr.substring(index + 1));
                    applyRatio(ratioWidth ,ratioHeight);


                    Logger.error(TAG, "handleOnWidgetPlayerResult HAS_WIDGET_PLAY: " + widgetPlaying + ", ratioWidth:" + ratioWidth
                        + ", ratioHeight:" + ratioHeight);
                }
            }
            else
            {
                // Any other result, including a type 3 widget without a payload, clears the ratio.
                applyRatio(0, 0);
            }
        }
    }

    private void handleRatioChange(Object data)
    {
        if(widgetPlaying && widgetType == 3 && data != null)
        {
            String sizeStr = "";
            try
            {
                // Decodes as UTF-8. If decoding fails, the string stays empty, no colon is found,
                // and the ratio is left unchanged.
                sizeStr = new String((byte[]) data, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
            }
            int index = sizeStr.indexOf(":");
            if (index != -1)
            {
                int ratioWidth = Integer.valueOf(sizeStr.substring(0, index));
                int ratioHeight = Integer.valueOf(sizeStr.substring(index + 1));
                applyRatio(ratioWidth, ratioHeight);
                Logger.info(TAG, "CHANGE_VIDEO_RATIO, ratioWidth:" + ratioWidth + ", ratioHeight:" + ratioHeight);
            }
        }
        else
        {
            // A ratio event with no playing type 3 widget, or with no data, clears the ratio.
            applyRatio(0, 0);
        }

    }

    /**
     * Bundles a widget result for the handler: status 1 means playing, widgetType is the reported
     * type, and result holds an optional ratio payload.
     */
    private class WidgetResultInfo
    {
        int status;
        int widgetType;
        Object result;
    }

    private int getSensorRotation(int cameraFace)
    {
        int sensorRotation = 0;
        // Face 2 gives 270, or 90 on models in the back-camera list. Face 1 gives 90, or 270 on
        // models in the front-camera list. Any other face gives 0. The value is passed to
        // monetProcess.setMode.
        if(cameraFace == 2) // 后置
        {
            // 某些手机系统版本 预览反转
            if(TVKMediaRecordStrategy.isModelInBackReverseBlackList())
            {
                sensorRotation = 90;
            }
            else
            {
                sensorRotation = 270;
            }
        }
        else if(cameraFace == 1) // 前置
        {
            // 某些手机系统版本 预览反转
            if(TVKMediaRecordStrategy.isModelInFrontReverseBlackList())
            {
                sensorRotation = 270;
            }
            else
            {
                sensorRotation = 90;
            }
        }
        return sensorRotation;
    }

    /**
     * Read on the caller's thread. It returns null when no preview is running, and a new instance
     * after each camera start.
     */
    @Override
    public ITVKVisionWidget getVisionWidget()
    {
        return visionWidgetProcessor;
    }

    private void applyRatio(int ratioWidth, int ratioHeight)
    {
        // Without a config or view, for example before the first preview or after release, the
        // ratio is dropped rather than stored.
        if(config != null && config.cameraView != null)
        {
            config.setRatio(ratioWidth, ratioHeight);
            config.cameraView.setRatio(ratioWidth, ratioHeight);
        }
    }

    private EncodeTypes.EncoderConfig buildEncoderConfig(RecordConfig config, TVKRecordCommon.RecordParams params)
    {
        // The record fields are refreshed first, so every value copied below belongs to this
        // recording.
        config.applyRecordParams(params);
        EncodeTypes.EncoderConfig encoderConfig = new EncodeTypes.EncoderConfig();
        encoderConfig.outputPath = config.videoPath;
        encoderConfig.width = config.videoWidth;
        encoderConfig.height = config.videoHeight;
        encoderConfig.bitrate = config.videoBitrate;
        encoderConfig.frameRate = config.videoFps;
        encoderConfig.gopSize = config.videoGop;
        // The encoder receives the processor's render target. This is why a preview processor must
        // exist before recording can start.
        encoderConfig.eglContext = monetProcess.getRenderTarget();
        encoderConfig.audioSampleRate = config.audioSampleRate;
        encoderConfig.audioChannelConfig = config.audioChannelConfig;
        encoderConfig.audioChannels = config.audioChannels;
        encoderConfig.audioBitrate = config.audioBitrate;
        encoderConfig.audioBufferSize = config.audioBufferSize;
        encoderConfig.encoderType = config.encoderType;
        // 采集音频、背景音乐或挂件播放任一存在时编码音频
        encoderConfig.enableAudio = config.audioEnabled || musicPlayer != null && musicPlayer.isMusicLoaded() || widgetPlaying;
        // Video is always encoded; only audio depends on the sources above.
        encoderConfig.enableVideo = true;
        return encoderConfig;
    }

    /**
     * Brings a camera up in a fixed order and returns a CallResult instead of throwing. Each
     * failing step returns at once with its own model and code, without undoing earlier steps.
     */
    private CallResult startCamera(RecordConfig config)
    {
        CallResult result = new CallResult();
        Logger.info(TAG, "record internal event : do real start camera preview step 1: construct camera capture");

        if (null == this.cameraController)
        {
            // The controller is fetched once and kept across preview restarts until release nulls
            // it.
            this.cameraController = CameraController.getInstance();
        }
        Logger.info(TAG, "record internal event : do real start camera preview step 2: open camera device");

        if (this.cameraController.openCamera(config.cameraFace))
        {
            Logger.info(TAG, "record internal event : do real start camera preview step 3: init camera params");

            if (!this.cameraController.applyCaptureSettings(config.rotation, config.previewWidth, config.previewHeight, config.cameraFps))
            {
                Logger.warn(TAG, "record preview error : set camera init params error");
                return result.failure(ITVKMediaRecordError.MEDIA_RECORD_MODEL_DEVICE_ERROR , ITVKMediaRecordError.MEDIA_RECORD_CAMERA_SET_INIT_PARAM_ERROR);
            }

            // Native processing availability is checked only after the camera has been opened and
            // configured.
            if (!TVKPlayerStrategy.isSelfPlayerAvailable(appContext))
            {
                Logger.warn(TAG, "record preview error : ProcessNative is not available");
                return result.failure(ITVKMediaRecordError.MEDIA_RECORD_MODEL_PROCESS_ERROR , ITVKMediaRecordError.MEDIA_RECORD_PROCESS_NOT_AVAILABLE);
            }

            //对焦状态置为默认
            if(!cameraController.setDefaultFocus())
            {
                // A focus failure only logs; the preview continues.
                Logger.warn(TAG, "record preview warning : set camera focus default failed .");
            }

            Logger.info(TAG, "record internal event : do real start camera preview step 4: obtain camera params & update internal params");
            TVKRecordCommon.Size realPreviewSize = cameraController.getPreviewSize();
            // A missing or non-positive real size fails the start. Otherwise it replaces the
            // requested size, so the processor and encoder match what the camera delivers.
            if(realPreviewSize == null || realPreviewSize.width <= 0 || realPreviewSize.height <= 0)
            {
                Logger.warn(TAG, "record preview error : get camera real preview size error");
                return result.failure(ITVKMediaRecordError.MEDIA_RECORD_MODEL_DEVICE_ERROR , ITVKMediaRecordError.MEDIA_RECORD_CAMERA_GET_INIT_PARAM_ERROR);
            }
            config.applyPreviewSize(realPreviewSize.width , realPreviewSize.height);

            Logger.info(TAG, "record internal event : do real start camera preview step 5: init monet processor");
            // The processor must exist before step 8, which hands its surface texture to the
            // camera.
            if (!this.initMonetProcessor(config))
            {
                Logger.warn(TAG, "record preview error : init monet processor error");
                return result.failure(ITVKMediaRecordError.MEDIA_RECORD_MODEL_PROCESS_ERROR , ITVKMediaRecordError.MEDIA_RECORD_PROCESS_PREPARE_ERROR);
            }

            Logger.info(TAG, "record internal event : do real start camera preview step 6: create & open audio device");
            // Capture is prepared on each camera start, but it only starts capturing in
            // handleStartRecord.
            this.audioRecord = AudioCapture.getInstance();
            audioEventObserver = this.audioEventObserver == null ? new AudioEventObserver() : this.audioEventObserver;
            this.audioRecord.addObserver(this.audioEventObserver);
            this.audioRecord.prepare(config.audioSource, config.audioSampleRate, config.audioChannelConfig, config.audioChannels, config.audioEncoding , config.audioBufferSize);

            Logger.info(TAG, "record internal event : do real start camera preview step 7: create & init widget music drawer");
            // The music player is created once per controller and survives preview restarts,
            // keeping loaded sounds; only release frees it.
            if(musicPlayer == null)
            {
                musicPlayer = new MusicPlayerMgr(appContext);
                musicPlayer.initMusic(config.assetsPath , musicListener);
            }

            notifyRecordInfo(0);

            Logger.info(TAG, "record internal event : do real start camera preview step 8: obtain render surface & start camera preview");
            // The camera renders into the processor's surface texture, and step 9 sends the
            // processor's output to the view's surface.
            if (monetProcess == null || !cameraController.setPreviewTexture((SurfaceTexture) monetProcess.getSurfaceTexture()))
            {
                Logger.warn(TAG, "record preview error : start camera preview error");
                return result.failure(ITVKMediaRecordError.MEDIA_RECORD_MODEL_DEVICE_ERROR , ITVKMediaRecordError.MEDIA_RECORD_CAMERA_START_PREVIEW_ERROR);
            }

            Logger.info(TAG, "record internal event : do real start camera preview step 9: set surface");
            if (monetProcess != null)
            {
                monetProcess.setSurface(this.config.cameraView.getSurfaceTexture());
            }

            return result.success();
        }
        else
        {
            Logger.warn(TAG, "record preview error : create camera error");
            return result.failure(ITVKMediaRecordError.MEDIA_RECORD_MODEL_DEVICE_ERROR , ITVKMediaRecordError.MEDIA_RECORD_CAMERA_OPEN_ERROR);
        }
    }

    private boolean initMonetProcessor(RecordConfig config)
    {
        // A new processor and widget wrapper are built for every camera start, replacing the ones
        // stopPreview released.
        this.monetProcess = new MonetProcessMgr(appContext);
        this.visionWidgetProcessor = new VisionWidgetProcessor((MonetProcessMgr) monetProcess);
        monetProcess.createHandle(0);
        monetProcess.setMode(getSensorRotation(config.cameraFace));
        // Height and width are passed swapped relative to the camera preview size, matching
        // applyPreviewSize's call to setFixSize.
        monetProcess.setSize(config.previewHeight, config.previewWidth);

        visionWidgetProcessor.setVideoParams(config.previewHeight, config.previewWidth, config.cameraFps);
        monetProcess.setCallback(monetCallback);

        // 应用widget参数
        int ret = monetProcess.applyOptions(config.widgetParams);
        // Face detection is switched off through a string param when the strategy disables it.
        // This happens before the applyOptions result is checked.
        if (!TVKMediaRecordStrategy.isEnableFaceDetect())
        {
            monetProcess.setStringParam(3, 0, "");
        }
        // Only a return of -1 from applyOptions fails initialisation; any other value continues.
        if (ret == -1)
        {
            Logger.warn(TAG, "record preview error : start camera preview error");
            return false;
        }

        // The processor is started before a default composition sized to the preview is installed.
        monetProcess.start();
        // 初始化默认composition
        TVKMonetComposition composition = new TVKMonetComposition();
        long defaultId = composition.initDefault(config.previewHeight, config.previewWidth, 25);
        monetProcess.updateComposition(defaultId, composition);

        // 恢复挂件播放位置
        if(this.widgetPlaying)
        {
            // A type 3 widget resumes at the position saved by stopPreview. A type 2 widget
            // prefers a non-zero stored seek position and pauses there; otherwise it also resumes
            // at the saved position.
            if(widgetType == 3)
            {
                Logger.info(TAG, "record internal event : do real start camera preview step 8: need seekTo : " + lastWidgetPlayPos);
                monetProcess.setLongParam(3, lastWidgetPlayPos);
            }
            else if(widgetType == 2)
            {
                if(widgetSeekPos != 0)
                {
                    // 音频挂件：seek并暂停
                    Logger.info(TAG, "record internal event : do real start camera preview step 8: need seekTo : " + widgetSeekPos+"\uff0cand pause");
                    monetProcess.setLongParam(3, widgetSeekPos);
                    monetProcess.setLongParam(1, 0L);
                }
                else
                {
                    Logger.info(TAG, "record internal event : do real start camera preview step 8: need seekTo : " + lastWidgetPlayPos);
                    monetProcess.setLongParam(3, lastWidgetPlayPos);
                }
            }
        }
        return true;
    }

}
