/*
 * Drives a single player engine through a small state machine: IDLE, then OPENING on open,
 * PREPARED when the engine reports message 2, PLAYING on start, and back to IDLE through reset
 * after stop, error or completion. Engine callbacks are forwarded as Messages to a
 * PlayerMsgHandler on a worker thread obtained from ThreadManager, which updates state and relays
 * events to the PlayerListener. Losing the surface moves the manager to SUSPENDED, stopping the
 * engine and remembering the position. When a surface becomes ready again, the same URL is
 * reopened from that position. Settings such as mute, loop, speed and gain are kept in fields so
 * createPlayer can reapply them to every newly built engine, and a broadcast receiver passes
 * headset changes to the engine.
 */
package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.BaseInfo;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig.PlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ThreadManager;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.UrlUtils;
import com.tencent.qqlive.multimedia.tvkmonet.api.ITVKPlayerProcess;
import com.tencent.qqlive.multimedia.tvkmonet.process.MonetProcessFactory;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKVideoViewBase;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerMsg;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;
import com.tencent.qqlive.multimedia.tvkplayer.player.TVKPlayerBaseFactory;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;

import java.lang.ref.WeakReference;
import java.util.Map;

public class TVKSimpleMediaPlayerMgr extends TVKMediaPlayerMgrBase {
    /**
     * The state codes are compared by value throughout. STATE_COMPLETED lasts only for an instant
     * inside handleComplete, because the reset that follows moves the state straight back to
     * STATE_IDLE.
     */
    public static int STATE_IDLE = 100001;
    public static int STATE_OPENING = 100004;
    public static int STATE_PREPARED = 100005;
    public static int STATE_PLAYING = 100006;
    public static int STATE_COMPLETED = 100007;
    public static int STATE_SUSPENDED = 100012;

    private Context context;
    private TVKPlayerVideoInfo videoInfo = null;
    private TVKUserInfo userInfo = null;
    private PlayerListener listener;
    private FormatHelper reporter;
    private boolean loopback = false;
    private boolean outputMute = false;
    /**
     * A gain of 1.0 counts as unset, and createPlayer only forwards a different value. reset
     * leaves this field alone, so a gain set during one play is reapplied to the engine of the
     * next.
     */
    private float audioGainRatio = 1.0F;
    /**
     * A value of -1, or any value that is not positive, means no speed was requested. createPlayer
     * forwards it only when it is above zero, and reset returns it to -1.
     */
    private float playSpeedRatio = -1.0F;
    /**
     * startPosition and endPosition are the open range passed to the engine. startPosition is also
     * the reported position while IDLE or OPENING, and continueLastPlay overwrites it with
     * lastPosition when reopening after a surface loss.
     */
    private long startPosition = 0L;
    private long endPosition = 0L;
    private long loopStartPosition = 0L;
    private long loopEndPosition = 0L;
    /**
     * Used only as a substitute when the engine reports a negative position, or when an error
     * arrives without a positive play time; it starts at 0.
     */
    private long fallbackPosition = 0L;
    /**
     * Holds the position captured when the surface was destroyed. getCurrentPosition returns it
     * while SUSPENDED or restarting, and continueLastPlay reopens from it.
     */
    private long lastPosition = 0L;
    private long duration = 0L;
    /**
     * createPlayer always sets this to 2, and handlePrepared only applies a pending seek when it
     * equals 2.
     */
    private int playerType = 2;
    private String url = null;
    private ITVKPlayerBase player;
    /**
     * -1 means no seek is pending. A seek issued while OPENING with an engine present is stored
     * here so that handlePrepared repeats it once the engine is prepared.
     */
    private int pendingSeekPosition = -1;
    /**
     * -1 until a size is known; until then the getters fall back to asking the engine.
     */
    private int videoHeight = -1;
    private int videoWidth = -1;
    /**
     * isRestarting is true from continueLastPlay until startPlayback, which makes
     * getCurrentPosition keep reporting lastPosition while the engine reopens. continuePlaying is
     * set by continueLastPlay and cleared by handlePrepared and reset.
     */
    private boolean isRestarting = false;
    private boolean continuePlaying = false;
    private int state = STATE_IDLE;
    private TVKPlayerVideoView videoView;
    /**
     * Created by initHandlerThread on open and set to null by reset and release. Surface callbacks
     * that find it null post nothing.
     */
    private PlayerMsgHandler workHandler;
    /**
     * Marked volatile. It is set by handleSelfPlayerError and cleared by reset, which stop can
     * call from the caller's thread.
     */
    private volatile boolean isProcessingError = false;
    /**
     * Set when the engine becomes prepared before the view's surface is ready; handleSurfaceReady
     * then delivers the delayed onVideoPrepared.
     */
    private boolean pendingPrepared = false;
    private HandlerThread handlerThread = null;
    /**
     * Extra engine parameters from setExtraParams, applied by createPlayer after every other
     * setting. reset clears and drops the map, so they last for one play only.
     */
    private Map<Integer, Integer> extraParams = null;
    /**
     * Kept so that continueLastPlay can push it to a rebuilt engine.
     */
    private String dataProperty = null;
    /**
     * Created lazily by getProcess; release releases it and drops it.
     */
    private com.tencent.qqlive.multimedia.tvkmonet.process.MonetProcess monetProcess = null;

    /**
     * Only forwards each engine event to workHandler, so all state changes caused by engine events
     * happen in PlayerMsgHandler on the worker looper.
     */
    private ITVKPlayerBase.IPlayerBaseCallBack playerCallback = new ITVKPlayerBase.IPlayerBaseCallBack() {
        @Override
        public void onEvent(int msg, int arg1, int arg2, Object param) {
            MessageUtils.sendMessage(workHandler, msg, arg1, arg2, param);
        }
    };

    private ITVKMediaPlayer.OnVideoOutputFrameListener videoFrameListener;
    private ITVKMediaPlayer.onAudioPcmDataListener audioPcmListener;
    /**
     * Installed on every engine by createPlayer. It reads the listener fields at call time, so
     * listeners set later still receive frames. Video frames are passed on with 0 as the fifth
     * argument, and YUV plane output is discarded.
     */
    private ITVKPlayerBase.IAVFrameOutCallBack avFrameCallback = new ITVKPlayerBase.IAVFrameOutCallBack() {

        @Override
        public void onVideoOutput(byte[] data, int width, int height, int avPixelfmt, long pts) {
            if (videoFrameListener != null) {
                videoFrameListener.OnVideoOutputFrame(data, width, height, avPixelfmt, 0, pts);
            }
        }

        @Override
        public void onVideoYuvOutput(byte[] yData, byte[] uData, byte[] vData, int width, int height, int avPixelfmt, long pts) {
        }

        @Override
        public void onAudioOutput(byte[] pcmData, int avError, int avSampleFmt, long pts) {
            if (audioPcmListener != null) {
                audioPcmListener.onAudioPcmData(pcmData, avError, avSampleFmt, pts);
            }
        }
    };

    /**
     * Registered by the constructor and by each open, and unregistered by reset and release. The
     * null check in registerNetworkReceiver keeps it to one registration at a time.
     */
    private BroadcastEventReceiver networkReceiver = null;

    /**
     * Surface events arrive from the view. Work that changes the engine's lifecycle is posted to
     * workHandler so it runs in order with engine messages.
     */
    private ITVKVideoViewBase.IVideoViewCallBack videoViewCallBack = new ITVKVideoViewBase.IVideoViewCallBack() {
        @Override
        public void onSurfaceCreated(Object holder) {
            Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "onSurfaceCreated, mMgrState:" + state);
            // When this config flag is on, the new surface is handed to the engine at once on the
            // callback's thread, before the posted handler work runs; a failure is only logged.
            if (PlayerConfig.set_display_mul_times_surfaceCreate.getValue()) {
                try {
                    if (player != null) {
                        player.updateRenderSurface(videoView);
                    }
                } catch (Throwable e) {
                    Logger.warn("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "onSurfaceCreated : " + e.toString());
                }
            }
            if (workHandler != null) {
                workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        TVKSimpleMediaPlayerMgr.this.handleSurfaceReady();
                    }
                });
            }
        }

        @Override
        public void onSurfaceDestroy(Object holder) {
            // In IDLE nothing is playing, and in SUSPENDED the engine was already stopped, so a
            // destroy is ignored in both states.
            if ((state == TVKSimpleMediaPlayerMgr.STATE_IDLE) || (state == TVKSimpleMediaPlayerMgr.STATE_SUSPENDED)) {
                Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "OnSurfaceDestory, return,state error: " + state);
                return;
            }
            Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "OnSurfaceDestory, State: " + state);
            if (workHandler != null) {
                workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        TVKSimpleMediaPlayerMgr.this.handleSurfaceDestroyed();
                    }
                });
            }
        }

        @Override
        public void onSurfaceChanged(Object holder) {
            if ((state == TVKSimpleMediaPlayerMgr.STATE_IDLE) || (state == TVKSimpleMediaPlayerMgr.STATE_SUSPENDED)) {
                Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "onSurfaceChanged, return,state error: " + state);
                return;
            }
            // A surface change never restarts anything. It only rebinds the surface, and only when
            // this config flag is on.
            if (PlayerConfig.set_display_mul_times_surfacechange.getValue()) {
                try {
                    if (player != null) {
                        player.updateRenderSurface(videoView);
                    }
                } catch (Throwable e) {
                    Logger.warn("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "onSurfaceChanged : " + e.toString());
                }
            }
        }
    };

    /**
     * Only prepares the listener, reporter and receiver; no worker thread or engine exists until
     * openMediaPlayerByUrl. Only a TVKPlayerVideoView is kept as the view. Any other
     * ITVKVideoViewBase leaves videoView null, so playback runs without a surface and
     * handlePrepared reports prepared immediately.
     */
    public TVKSimpleMediaPlayerMgr(Context context, ITVKVideoViewBase view) {
        Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "Create TVKMediaPlayerManager, version: " + BaseInfo.getPlayerVersion());

        this.state = STATE_IDLE;
        // The application context is stored instead of the given one, so the receiver registration
        // is tied to the application context rather than to the caller's.
        this.context = context.getApplicationContext();
        this.userInfo = new TVKUserInfo();
        this.listener = new PlayerListener();
        this.reporter = new FormatHelper();

        if ((view != null) && ((view instanceof TVKPlayerVideoView))) {
            videoView = ((TVKPlayerVideoView) view);
        } else {
            videoView = null;
        }
        if (videoView != null) {
            videoView.addViewCallBack(videoViewCallBack);
        }
        try {
            this.registerNetworkReceiver();
        } catch (Throwable e) {
            Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "registerNetworkStateListener Exception, " + e.toString());
        }

        // CPU information is initialized on the shared pool, off the calling thread; nothing in
        // this class waits for it.
        MessageUtils.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                com.tencent.qqlive.multimedia.tvkcommon.utils.CpuUtils.initialize(TVKSimpleMediaPlayerMgr.this.context);
            }
        });
    }

    @Override
    public void openMediaPlayerByUrl(Context context, String videoUrl, long startPos, long endPos) {
        openMediaPlayerByUrl(context, videoUrl, startPos, endPos, null, null);
    }

    @Override
    public synchronized void openMediaPlayerByUrl(Context context, String videoUrl, long startPos, long endPos, TVKUserInfo user, TVKPlayerVideoInfo video) {
        if (!com.tencent.qqlive.multimedia.tvkcommon.wrapper.AuthWrapper.isAuthorized()) {
            Logger.error("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "OpenMediaPlayerByUrl fail, because unAuthorized or authorized failed!");
            notifyError(200, 111005, 0, 0, "", null);
            return;
        }
        if (this.state != STATE_IDLE) {
            Logger.error("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "OpenMediaPlayerByUrl, state error: " + this.state);
            notifyError(200, 111003, 0, 0, "", null);
            return;
        }
        if (TextUtils.isEmpty(videoUrl)) {
            Logger.error("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "OpenMediaPlayerByUrl fail, because param is invalid!");
            notifyError(200, 111002, 0, 0, "", null);
            return;
        }
        // The worker thread must exist before the engine is created, because engine callbacks are
        // posted to workHandler.
        initHandlerThread();

        // The context and receiver are set up again here because reset, which runs after every
        // stop, error or completion, unregisters the receiver.
        this.context = context.getApplicationContext();
        try {
            this.registerNetworkReceiver();
        } catch (Throwable e) {
            Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "registerNetworkStateListener Exception, " + e.toString());
        }
        // reset removes the view callback, so it is added again for each new play.
        if (this.videoView != null) {
            this.videoView.addViewCallBack(this.videoViewCallBack);
        }
        this.userInfo = user;
        if (this.userInfo == null) {
            this.userInfo = new TVKUserInfo();
        }
        // The caller's TVKPlayerVideoInfo object is kept and is changed in place by setPlayType
        // below.
        this.videoInfo = video;
        if (this.videoInfo == null) {
            this.videoInfo = new TVKPlayerVideoInfo();
        }
        // Play type 1 is left alone. Otherwise a URL accepted by isNetworkUrl becomes type 5 and
        // anything else type 4. createPlayer then sets "offline" to "true" on the engine for type
        // 4.
        if (this.videoInfo.getPlayType() != 1) {
            if (UrlUtils.isNetworkUrl(videoUrl)) {
                this.videoInfo.setPlayType(5);
            } else {
                this.videoInfo.setPlayType(4);
            }

        }
        // Setting OPENING before openPlayer means a failure there goes through a full reset in
        // notifyError. That reset stops the engine and releases the worker thread and receiver,
        // unlike the reset that does nothing after the earlier checks.
        this.state = STATE_OPENING;
        this.url = videoUrl;
        this.startPosition = startPos;
        this.endPosition = endPos;

        Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "OpenMediaPlayerByUrl, url: " + videoUrl + " startpos: " + startPos);
        // The listener gets onVideoPreparing before the engine starts opening. Prepared arrives
        // later as message 2 on the worker thread.
        if (this.listener != null) {
            this.listener.onVideoPreparing(this);
        }
        openPlayer();
    }

    /**
     * A TVKInternException, including the wrapped factory failure from createPlayer, is reported
     * with its own code, and any other exception with 111003. Both paths reset the manager to IDLE
     * through notifyError.
     */
    private void openPlayer() {
        try {
            createPlayer();
            // Success is not returned here; handlePrepared runs when message 2 comes back through
            // playerCallback.
            player.openPlayerByURL(this.url, null, this.startPosition, this.endPosition);
        } catch (TVKInternException e) {
            Logger.printException("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", e);
            Logger.error("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "OpenMediaPlayerByUrl,open error: " + e.toString());
            notifyError(200, e.getErrorCode(), 0, 0, "", null);
        } catch (Exception e) {
            Logger.printException("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", e);
            Logger.error("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "OpenMediaPlayerByUrl,open error: " + e.toString());
            notifyError(200, 111003, 0, 0, "", null);
        }
    }

    /**
     * Builds a fresh engine and sends it every setting in a fixed order. First come the surface
     * and callbacks, then the decoder choice and frame output formats, then the stored user
     * settings. Buffer and retry parameters from PlayerConfig follow, then composition parameters,
     * and extraParams last. It is called from openPlayer and continueLastPlay, which open the URL
     * afterwards.
     */
    private void createPlayer() {
        this.playerType = 2;
        if (this.listener != null) {
            // The listener gets info 31 with the engine type before the engine exists, so it is
            // sent even when creation fails.
            this.listener.onInfo(this, 31, this.playerType);
        }
        // Any failure in creating the engine or binding the surface is rethrown as a
        // TVKInternException with code 111006, which openPlayer and continueLastPlay report
        // through notifyError.
        try {
            player = TVKPlayerBaseFactory.CreateSelfDevelopedMediaPlayer(this.context);
            player.updateRenderSurface(this.videoView);
        } catch (Exception e) {
            throw new TVKInternException(111006, e.toString());
        }
        player.setPlayerCallBack(this.playerCallback);
        // Hardware decoding is disabled when TVKPlayerStrategy rejects it. Requesting raw RGB or
        // YUV frames below also forces software decoding.
        if (!TVKPlayerStrategy.isEnabledHWDec(this.context)) {
            player.forcedToSoftwareDecoder();
        }
        if (this.videoInfo != null) {
            // The "video_frame_output" config value is compared as text, ignoring case, with the
            // RGB or YUV constant. Any other value, including the empty default, leaves frame
            // output off.
            if (Integer.toString(TVKPlayerMsg.PLAYER_VIDEO_FRAME_OUTPUT_FORMAT_RGB).equalsIgnoreCase(this.videoInfo.getConfigMapValue("video_frame_output", ""))) {
                player.forcedToSoftwareDecoder();
                player.setVideoFrameOutput(ITVKPlayerBase.PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_V_RGB565);
            } else if (Integer.toString(TVKPlayerMsg.PLAYER_VIDEO_FRAME_OUTPUT_FORMAT_YUV).equalsIgnoreCase(this.videoInfo.getConfigMapValue("video_frame_output", ""))) {
                player.forcedToSoftwareDecoder();
                player.setVideoFrameOutput(ITVKPlayerBase.PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_V_YUV);
            }
        }
        player.setAVFrameOutCallBack(this.avFrameCallback);

        // Stored user settings are replayed here so that a rebuilt engine, for example after a
        // surface loss, keeps the mute, loop range, gain and speed of the previous one. A loop is
        // replayed through setLoopback with the stored range, even if it came from
        // setLoopbackRange.
        if (this.loopback) {
            player.setLoopback(this.loopback, this.loopStartPosition, this.loopEndPosition);
        }
        if (this.outputMute) {
            player.setOutputMute(this.outputMute);
        }
        if (this.audioGainRatio != 1.0F) {
            player.setAudioGainRatio(this.audioGainRatio);
        }
        if (this.playSpeedRatio > 0.0F) {
            player.setPlaySpeedRatio(this.playSpeedRatio);
        }
        if (this.videoInfo != null && 4 == this.videoInfo.getPlayType()) {
            player.setConfigMap("offline", "true");
        }
        // The timeout config is multiplied by 1000 before it is passed, so a configured 10 becomes
        // 10000. The same scaling applies to the minimum and maximum buffering times below.
        player.setExtraParameters(45, PlayerConfig.max_play_timeout.getValue() * 1000, PlayerConfig.max_retry_times.getValue(), 0L);
        if (this.videoInfo != null && Integer.toString(TVKPlayerMsg.PLAYER_AUDIO_FRAME_OUTPUT_FORMAT_PCM).equals(this.videoInfo.getConfigMapValue("audio_frame_output", ""))) {
            player.setAudioPcmOutput(ITVKPlayerBase.PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_A_PCM);
        }
        //设置引擎预加载buffer大小
        player.setExtraParameters(13, PlayerConfig.preload_buffer_size_vod.getValue());
        player.setExtraParameters(71, 0);
        // Parameter 14 is chosen by the first matching rule: min_buffer_mode equal to 1, then play
        // type 1 with the special live_type value, then play type 1, otherwise the average pool
        // size. A min_buffer_mode that cannot be parsed counts as 0.
        if (this.videoInfo != null && 1 == ParseUtils.parseInt(this.videoInfo.getConfigMapValue("min_buffer_mode", ""), 0)) {
            player.setExtraParameters(14, PlayerConfig.player_buffer_min_size.getValue());
        } else if ((this.videoInfo != null) && (this.videoInfo.getPlayType() == 1)) {
            if ((this.videoInfo != null) && ("QAGame".equals(this.videoInfo.getConfigMapValue("live_type", "")))) {
                player.setExtraParameters(14, PlayerConfig.buffer_pool_livestreaming_dati.getValue());
            } else {
                player.setExtraParameters(14, PlayerConfig.buffer_pool_liveStreaming.getValue());
            }
        } else {
            player.setExtraParameters(14, PlayerConfig.buffer_pool_avgSize.getValue());
        }
        player.setExtraParameters(1, 0, PlayerConfig.min_buffering_time.getValue() * 1000, 0L);
        player.setExtraParameters(2, 0, PlayerConfig.max_buffering_time.getValue() * 1000, 0L);
        // The same live_type value also selects a separate set of primary, backup and per-attempt
        // retry counts.
        if ((this.videoInfo != null) && ("QAGame".equals(this.videoInfo.getConfigMapValue("live_type", "")))) {
            player.setExtraParameters(6, PlayerConfig.primary_url_retry_times_dati.getValue());
            player.setExtraParameters(7, PlayerConfig.bak_url_retry_times_dati.getValue());
            player.setExtraParameters(8, PlayerConfig.max_retry_times_once_dati.getValue());
        } else {
            player.setExtraParameters(6, PlayerConfig.primary_url_retry_times.getValue());
            player.setExtraParameters(7, PlayerConfig.bak_url_retry_times.getValue());
            player.setExtraParameters(8, PlayerConfig.max_retry_times_once.getValue());
        }
        // Only a positive configured size is sent; 0 or less leaves the engine's default.
        if (PlayerConfig.least_buffer_size_for_seeking.getValue() > 0) {
            player.setExtraParameters(21, PlayerConfig.least_buffer_size_for_seeking.getValue());
        }

        if (PlayerConfig.hls_keep_alive.getValue()) {
            player.setExtraParameters(31, 1);
        }
        if (PlayerConfig.is_calculate_sample_diff.getValue()) {
            player.setExtraParameters(40, 1);
        }
        // In video composition mode each entry of the edit map is sent as a parameter. Key 511
        // alone goes through the four-argument form, with its value as the third argument.
        // Software decoding is then forced unless "software_play" is set to text that
        // Boolean.valueOf reads as false, meaning anything other than "true" in any case.
        if (this.videoInfo != null && "video_composition".equals(this.videoInfo.getConfigMapValue("playmode", ""))) {
            player.setExtraParameters(3, 9);
            Map<Integer, Integer> configMap = this.videoInfo.getVideoEditParametersMap();
            if (configMap != null) {
                for (Map.Entry<Integer, Integer> entry : configMap.entrySet()) {
                    if (entry.getKey() == 511) {
                        player.setExtraParameters(entry.getKey(), 0, entry.getValue(), 0L);
                    } else {
                        player.setExtraParameters(entry.getKey(), entry.getValue());
                    }
                    Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "moka player config : " + entry.getKey() + " - " + entry.getValue());
                }
            }
            if (Boolean.valueOf(this.videoInfo.getConfigMapValue("software_play", "true"))) {
                player.forcedToSoftwareDecoder();
            }
        }
        // extraParams follow the same key 511 rule and are sent last, so for a key also set above
        // they are the last value the engine receives.
        if ((this.extraParams != null) && (!this.extraParams.isEmpty())) {
            for (Map.Entry<Integer, Integer> entry : this.extraParams.entrySet()) {
                if (entry.getKey() == 511) {
                    player.setExtraParameters(entry.getKey(), 0, entry.getValue(), 0L);
                } else {
                    player.setExtraParameters(entry.getKey(), entry.getValue());
                }
                Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "moka player config : " + entry.getKey() + " - " + entry.getValue());
            }
        }
        // The processing chain is attached and prepared only when it already has at least one
        // effect. getProcess attaches it to an existing engine without preparing it.
        if (this.monetProcess != null && this.monetProcess.getEffectCount() > 0) {
            Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "setPlayerParams, current effect size > 0, now prepare monet process ");
            player.setMonetProcess(this.monetProcess);
            this.monetProcess.prepare();
        }

        Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "To create: " + this.reporter.format(3, this.playerType));

    }

    @Override
    public void updatePlayerVideoView(ITVKVideoViewBase view) {
        if (view == this.videoView) {
            Logger.error("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "updatePlayerVideoView, the same");
            return;
        }
        Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "updatePlayerVideoView, is null: " + (view == null));
        ITVKVideoViewBase old = this.videoView;
        if (old != null) {
            old.removeViewCallBack(this.videoViewCallBack);
        }
        if ((view != null) && ((view instanceof TVKPlayerVideoView))) {
            this.videoView = ((TVKPlayerVideoView) view);
        } else {
            this.videoView = null;
        }
        if (this.videoView != null) {
            this.videoView.addViewCallBack(this.videoViewCallBack);
            Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "updatePlayerVideoView, ready:" + this.videoView.isSurfaceReady() + ", NO: " + this.videoView.getSerialNO());

            // A view without a parent or root is treated as no view at all, although the callback
            // added to it above stays in place.
            if ((this.videoView.getParent() == null) || (this.videoView.getRootView() == null)) {
                Logger.error("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "updatePlayerVideoView, parent is null:");
                this.videoView = null;
            }
            // A suspended manager whose new view already has a ready surface resumes here
            // directly, on the caller's thread, instead of waiting for a posted surface callback.
            if ((this.state == STATE_SUSPENDED) && (this.videoView != null) && (this.videoView.isSurfaceReady())) {
                handleSurfaceReady();
            }
        }
        if (this.player != null) {
            player.updateRenderSurface(this.videoView);
        }

        if (old != null) {
            if (view == null) {
                old.resetView(false);
            } else {
                old.resetView(true);
            }

        }
    }

    @Override
    public void start() {
        Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "start, state: " + this.state);
        if (STATE_PREPARED == this.state) {
            startPlayback();
        } else {
            resumePlayback();
        }
    }

    /**
     * The state is set to PLAYING before the engine starts. An IllegalStateException pauses and
     * stops the engine and reports 111001 through notifyError, ending in IDLE. Any other exception
     * is only logged, and the state stays PLAYING.
     */
    public void startPlayback() {
        try {
            if (this.player == null) {
                Logger.error("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "StartVideo, mMediaPlayer is null");
                return;
            } else {
                Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "StartVideo");
                this.state = STATE_PLAYING;
                player.start();
                // A size read right after start is cached only if both sides are positive, so a
                // zero from an engine that has not decoded yet never replaces a known size.
                int vW = player.getVideoWidth();
                int vH = player.getVideoHeight();
                if ((vH > 0) && (vW > 0)) {
                    this.videoWidth = vW;
                    this.videoHeight = vH;
                }
                // Clearing isRestarting here makes getCurrentPosition return the engine's live
                // position instead of lastPosition.
                if (true == this.isRestarting) {
                    this.isRestarting = false;
                }
            }

        } catch (IllegalStateException e) {
            Logger.warn("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "StartVideo, IllegalStateException happened: " + e.toString());
            try {
                if (this.player != null) {
                    this.player.pause();
                }
            } catch (Exception e1) {

            }
            try {
                if (this.player != null) {
                    player.stopAsync();
                }
            } catch (Exception e1) {
                Logger.printException("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", e1);
            }
            notifyError(200, 111001, 0, 0, "", null);
        } catch (Exception e) {
            Logger.warn("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "StartVideo, Exception happened: " + e.toString());
            Logger.printException("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", e);
            return;
        }
    }

    /**
     * Only restarts a paused engine and does not change state, since pause never leaves PLAYING
     * either.
     */
    public void resumePlayback() {
        try {
            if ((this.player == null) || (STATE_PLAYING != this.state)) {
                Logger.warn("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "ResumeVideo, mMediaPlayer is null or state error: " + this.state);
                return;
            }
            Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "ResumeVideo");
            player.start();
        } catch (Exception e) {
            Logger.printException("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", e);
        }
    }

    @Override
    public void pause() {
        Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "Pause");
        try {
            if (this.player != null) {
                this.player.pause();
            } else {
                Logger.warn("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "Pause, mMediaPlayer is null ");
            }
        } catch (Exception e) {
            Logger.warn("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "Pause, Exception happened: " + e.toString());
        }
    }

    @Override
    public void stop() {
        Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "Stop,  curpos: " + this.lastPosition);
        if (this.state == STATE_IDLE) {
            Logger.error("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "Stop, state error: " + this.state);
            return;
        }
        try {
            if (this.player != null) {
                Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "Stop, position: " + this.player.getCurrentPositionMs());
                this.player.stopAsync();
                this.player = null;
            }
            reset();
        } catch (Exception e) {
            Logger.warn("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "Stop, Exception happened: " + e.toString());
            Logger.printException("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", e);
            reset();
        }
    }

    @Override
    public void release() {
        Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "release!");

        unregisterNetworkReceiver();

        if (this.monetProcess != null) {
            this.monetProcess.release();
            this.monetProcess = null;
        }

        if (this.listener != null) {
            this.listener.release();
            this.listener = null;
        }
        if (this.handlerThread != null) {
            // The thread and its handler are returned to ThreadManager together, and workHandler
            // is then dropped.
            ThreadManager.getInstance().recycle(this.handlerThread, this.workHandler);
            this.handlerThread = null;
        }
        this.workHandler = null;
        if (this.videoView != null) {
            this.videoView.removeViewCallBack(this.videoViewCallBack);
            this.videoView = null;
        }
        this.context = null;
    }

    /**
     * Every error path ends here. The manager is reset, which does nothing while already IDLE, the
     * engine reference is dropped, and 50000 is added to the detail type, so the callers' 200
     * reaches the listener as 50200. dwErrorCode is not forwarded.
     */
    private void notifyError(int detailType, int errorcode, int dwErrorCode, int curPlayTime, String playFileId, Object vid) {

        Logger.error("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "callOnErrorCB = " + detailType + ",errcode = " + errorcode + ",dwErrorCode= " + dwErrorCode + ", position: " + curPlayTime + ", detail: " + playFileId);
        reset();
        this.player = null;
        detailType += 50000;
        if (this.listener != null) {
            this.listener.onError(this, detailType, errorcode, curPlayTime, playFileId, vid);
        }
    }

    /**
     * Returns early in IDLE, so a second call does nothing and failures before open never touch
     * the view or thread.
     */
    private void reset() {
        Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "reset, game over");
        if (this.state == STATE_IDLE) {
            Logger.error("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "reset, state error");
            return;
        }
        if (this.player != null) {
            try {
                this.player.stopAsync();
            } catch (Throwable e) {
                Logger.warn("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "reset," + e.toString());
            }
            this.player = null;
        }
        // Clears the per-play fields. endPosition, lastPosition, fallbackPosition, url,
        // dataProperty, the video size and audioGainRatio are kept.
        this.state = STATE_IDLE;

        this.startPosition = 0L;
        this.loopStartPosition = 0L;
        this.loopEndPosition = 0L;
        this.duration = 0L;
        this.isRestarting = false;
        this.continuePlaying = false;
        this.loopback = false;
        this.outputMute = false;
        this.pendingSeekPosition = -1;
        this.playSpeedRatio = -1.0F;
        this.pendingPrepared = false;
        this.isProcessingError = false;

        // The map given to setExtraParams is emptied in place, not only dropped.
        if (this.extraParams != null) {
            this.extraParams.clear();
            this.extraParams = null;
        }

        if (this.videoView != null) {
            try {
                // The last frame stays on screen only when the video info has "keep_last_frame"
                // set to "true", in any case.
                if ((this.videoInfo == null) || (!"true".equalsIgnoreCase(this.videoInfo.getConfigMapValue("keep_last_frame", "")))) {
                    this.videoView.resetView(true);
                }
                this.videoView.removeViewCallBack(this.videoViewCallBack);
            } catch (Exception e) {
                Logger.printException("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", e);
            }
        }

        if (this.handlerThread != null) {
            ThreadManager.getInstance().recycle(this.handlerThread, this.workHandler);
            this.handlerThread = null;
        }

        this.workHandler = null;
        this.unregisterNetworkReceiver();
    }

    @Override
    public void seekTo(int seekPos) {
        seekInternal(false, false, seekPos);
    }

    @Override
    public void seekToAccuratePos(int seekPos) {
        seekInternal(true, false, seekPos);
    }

    @Override
    public void seekToAccuratePosFast(int seekPos) {
        seekInternal(true, true, seekPos);
    }

    /**
     * In IDLE or OPENING without an engine, the position only replaces startPosition, which
     * openMediaPlayerByUrl overwrites with its own start. With an engine it seeks at once with
     * mode 18 or 2, and records the position so handlePrepared seeks again with mode 2; isFast has
     * no effect there. In PREPARED or PLAYING, accurate and fast gives 50, inaccurate gives 2,
     * otherwise 18. Any other state drops the seek.
     */
    private void seekInternal(boolean isAccurate, boolean isFast, int seekPos) {
        int seekModel = 18;
        Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "SeekTo, state: " + this.state + ", postion = " + seekPos + ", isAccurate: " + isAccurate);
        if ((STATE_IDLE == this.state) || (STATE_OPENING == this.state)) {
            if (this.player == null) {
                this.startPosition = seekPos;
            } else {
                try {
                    if (isAccurate) {
                        seekModel = 18;
                    } else {
                        seekModel = 2;
                    }
                    player.seekTo(seekPos, seekModel);
                } catch (Exception e) {
                    Logger.warn("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "SeekTo, Exception happened: " + e.toString());
                    Logger.printException("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", e);
                }
                this.pendingSeekPosition = seekPos;
            }
            return;
        }
        if ((this.state == STATE_PLAYING) || (STATE_PREPARED == this.state)) {
            if (isAccurate && isFast) {
                seekModel = 50;
            } else if (!isAccurate) {
                seekModel = 2;
            }
            try {
                this.player.seekTo(seekPos, seekModel);

            } catch (Exception e) {
                Logger.warn("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "SeekTo, Exception happened: " + e.toString());
            }
        } else {
            Logger.error("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "SeekTo, state error: " + this.state);
        }
    }

    @Override
    public boolean setOutputMute(boolean isMute) {
        this.outputMute = isMute;
        try {
            if (this.player != null) {
                return player.setOutputMute(isMute);
            }
        } catch (Exception e) {
            return false;
        }
        return false;

    }

    @Override
    public boolean getOutputMute() {
        if (this.player != null) {
            return player.isOutputMute();
        }
        return this.outputMute;
    }

    @Override
    public boolean isLoopBack() {
        return this.loopback;
    }

    @Override
    public void setLoopback(boolean looping) {
        Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "setLoopback, isLoopback: " + looping);
        this.loopback = looping;
        this.loopStartPosition = this.startPosition;
        this.loopEndPosition = this.endPosition;
        if (this.player != null) {
            player.setLoopback(this.loopback, this.startPosition, this.endPosition);
        }
    }

    /**
     * Unlike setLoopback, this sends an explicit range through a different engine call. Both store
     * the range for createPlayer, which replays it with setLoopback.
     */
    public void setLoopbackRange(boolean loop, long startTime, long endTime) {
        Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "setSeekToStartTimeAndLoopBack, isLoopback: " + loop + ", start:" + startTime + " - endTime :" + endTime);
        this.loopback = loop;
        this.loopStartPosition = startTime;
        this.loopEndPosition = endTime;
        if (this.player != null) {
            player.setSeekToStartTimeAndLoopBack(loop, startTime, endTime);
        }
    }

    @Override
    public long getDuration() {
        if (this.duration <= 0L) {
            this.duration = 0L;
            try {
                if (this.player != null) {
                    this.duration = player.getDurationMs();
                }
            } catch (Exception e) {
            }
        }
        return this.duration;
    }

    @Override
    public long getCurrentPosition() {
        long curPos = 0L;
        if ((!this.isRestarting) && (this.state != STATE_SUSPENDED)) {
            if ((this.state == STATE_IDLE) || (this.state == STATE_OPENING)) {
                curPos = this.startPosition;
            } else {
                if (this.player == null) {
                    Logger.error("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "getCurrentPositionMs, mMediaPlayer == null");
                } else {
                    long pos = 0L;
                    try {
                        pos = this.player.getCurrentPositionMs();
                    } catch (Exception e) {
                    }
                    if (pos < 0L) {
                        pos = this.fallbackPosition;
                    }
                    curPos = pos;
                }
            }
        } else if (this.lastPosition >= 0L) {
            curPos = this.lastPosition;
        }
        return curPos;
    }

    @Override
    public int getVideoWidth() {
        return this.videoWidth > 0 ? this.videoWidth : this.player == null ? 0 : player.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return this.videoHeight > 0 ? this.videoHeight : this.player == null ? 0 : player.getVideoHeight();
    }

    @Override
    public boolean isPlaying() {
        if (this.state == STATE_PLAYING) {
            try {
                return this.player.isPlaying();
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean isPausing() {
        return (this.state == STATE_PLAYING) && (this.player != null) ? this.player.isPausing() : false;
    }

    @Override
    public boolean isContinuePlaying() {
        return (this.state == STATE_SUSPENDED) || (this.continuePlaying);
    }

    @Override
    public void setOnVideoPreparingListener(ITVKMediaPlayer.OnVideoPreparingListener listener) {
        this.listener.setOnVideoPreparingListener(listener);
    }

    @Override
    public void setOnVideoPreparedListener(ITVKMediaPlayer.OnVideoPreparedListener listener) {
        this.listener.setOnVideoPreparedListener(listener);
    }

    @Override
    public void setOnCompletionListener(ITVKMediaPlayer.OnCompletionListener listener) {
        this.listener.setOnCompletionListener(listener);
    }

    @Override
    public void setOnVideoSizeChangedListener(ITVKMediaPlayer.OnVideoSizeChangedListener listener) {
        this.listener.setOnVideoSizeChangedListener(listener);
    }

    @Override
    public void setOnLoopbackChangedListener(ITVKMediaPlayer.OnLoopBackChangedListener listener) {
        this.listener.setOnLoopbackChangedListener(listener);
    }

    @Override
    public void setOnSeekCompleteListener(ITVKMediaPlayer.OnSeekCompleteListener listener) {
        this.listener.setOnSeekCompleteListener(listener);
    }

    @Override
    public void setOnErrorListener(ITVKMediaPlayer.OnErrorListener listener) {
        this.listener.setOnErrorListener(listener);
    }

    @Override
    public void setOnInfoListener(ITVKMediaPlayer.OnInfoListener listener) {
        this.listener.setOnInfoListener(listener);
    }

    @Override
    public void setOnNetVideoInfoListener(ITVKMediaPlayer.OnNetVideoInfoListener listener) {
        this.listener.setOnNetVideoInfoListener(listener);
    }

    @Override
    public void setOnVideoOutputFrameListener(ITVKMediaPlayer.OnVideoOutputFrameListener listener) {
        this.videoFrameListener = listener;
    }

    @Override
    public void setOnAudioPcmDataListener(ITVKMediaPlayer.onAudioPcmDataListener listener) {
        this.audioPcmListener = listener;
    }

    @Override
    public void setAudioGainRatio(float ratio) {
        this.audioGainRatio = ratio;
        try {
            if (this.player != null) {
                player.setAudioGainRatio(ratio);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public int getSecondBufferPercent() {
        return 0;
    }

    @Override
    public void setPlaySpeedRatio(float ratio) {
        this.playSpeedRatio = ratio;
        if (this.player != null) {
            player.setPlaySpeedRatio(this.playSpeedRatio);
        }
    }

    /**
     * Holds the manager through a WeakReference, so the registration on the application context
     * does not by itself keep the manager reachable. Events that arrive after the manager is
     * collected are dropped.
     */
    static class BroadcastEventReceiver extends BroadcastReceiver {

        private WeakReference<TVKSimpleMediaPlayerMgr> managerRef;

        public BroadcastEventReceiver(TVKSimpleMediaPlayerMgr player) {
            this.managerRef = new WeakReference<>(player);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity broadcasts are dropped (this == matches the same interned string, and
            // any other connectivity action falls through to no branch).
            if (ConnectivityManager.CONNECTIVITY_ACTION == intent.getAction()) {
                return;
            }
            // Becoming noisy tells the engine the headset is unplugged. A HEADSET_PLUG with state
            // 1 tells it one is plugged in, while state 0 is only logged. The headset type passed
            // is always 0.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                Logger.info("MediaPlayermgr", "耳机拔出");
                TVKSimpleMediaPlayerMgr manager = this.managerRef.get();
                if (manager != null) {
                    manager.setHeadsetPlug(0, false);
                }
            } else {
                if (("android.intent.action.HEADSET_PLUG".equals(intent.getAction())) && (intent.hasExtra("state"))) {
                    if (intent.getIntExtra("state", 0) == 0) {
                        Logger.info("MediaPlayermgr", "耳机拔出");
                    } else if (intent.getIntExtra("state", 0) == 1) {
                        Logger.info("Mediaplayermgr", "耳机连接");
                        TVKSimpleMediaPlayerMgr manager = this.managerRef.get();
                        if (manager != null) {
                            manager.setHeadsetPlug(0, true);
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private class PlayerMsgHandler extends Handler {
        public PlayerMsgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 27 is the only code that is not logged.
            if (msg.what != 27) {
                Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "PlayerCore msg arrives: " + TVKSimpleMediaPlayerMgr.this.reporter.format(1, msg.what) + ", value: " + msg.what + ", arg1: " + msg.arg1 + ", arg2: " + msg.arg2);
            }
            switch (msg.what) {
                // Each of these engine error codes goes to handleSelfPlayerError. An exception
                // thrown there is logged rather than allowed to escape the handler.
                case 112100:
                case 112101:
                case 112105:
                case 112106:
                case 112107:
                case 112111:
                case 112112:
                case 112113:
                case 112141:
                case 112142:
                case 112160:
                case 112161:
                case 112162:
                    try {
                        TVKSimpleMediaPlayerMgr.this.handleSelfPlayerError(msg);
                    } catch (Exception e) {
                        Logger.printException("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", e);
                    }
                    break;
                // Some engine codes are passed on as listener info under another number: 7 becomes
                // 28, and 38 becomes 53 with msg.obj. Codes 23 and 24 keep their numbers.
                case 7:
                    if (TVKSimpleMediaPlayerMgr.this.listener != null) {
                        TVKSimpleMediaPlayerMgr.this.listener.onInfo(TVKSimpleMediaPlayerMgr.this, 28, msg.arg1);
                    }
                    break;
                case 34:
                    Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "player get sw decode slow fps " + msg.arg1);
                    break;
                case 35:
                    Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "player get hw decode slow fps " + msg.arg1);
                    break;
                case 2:
                    TVKSimpleMediaPlayerMgr.this.handlePrepared(msg);
                    break;
                case 38:
                    if (TVKSimpleMediaPlayerMgr.this.listener != null) {
                        TVKSimpleMediaPlayerMgr.this.listener.onInfo(TVKSimpleMediaPlayerMgr.this, 53, msg.obj);
                    }
                    break;
                case 0:
                    TVKSimpleMediaPlayerMgr.this.handleComplete(msg);
                    break;
                case 10:
                    TVKSimpleMediaPlayerMgr.this.handleABLoopChanged();
                    break;
                // The size goes to the listener first and is cached afterwards. A getVideoWidth
                // call made inside the listener therefore sees the previously cached size, if one
                // exists.
                case 3:
                    if (TVKSimpleMediaPlayerMgr.this.listener != null) {
                        TVKSimpleMediaPlayerMgr.this.listener.onVideoSizeChanged(TVKSimpleMediaPlayerMgr.this, msg.arg1, msg.arg2);
                    }
                    TVKSimpleMediaPlayerMgr.this.videoWidth = msg.arg1;
                    TVKSimpleMediaPlayerMgr.this.videoHeight = msg.arg2;
                    break;
                case 1:
                    if (TVKSimpleMediaPlayerMgr.this.listener != null) {
                        TVKSimpleMediaPlayerMgr.this.listener.onSeekComplete(TVKSimpleMediaPlayerMgr.this);
                    }
                    break;
                case 23:
                    if (TVKSimpleMediaPlayerMgr.this.listener != null) {
                        TVKSimpleMediaPlayerMgr.this.listener.onInfo(TVKSimpleMediaPlayerMgr.this, 23, null);
                    }
                    break;
                case 24:
                    if (TVKSimpleMediaPlayerMgr.this.listener != null) {
                        TVKSimpleMediaPlayerMgr.this.listener.onInfo(TVKSimpleMediaPlayerMgr.this, 24, msg.arg1);
                    }
                    break;
                // Codes 20 to 22 are accepted and ignored, so they do not reach the default
                // warning.
                case 20:
                case 21:
                case 22:
                    break;
                // Loop boundaries become info 55 and 56 through handleOneLoopComplete and
                // handleOneLoopStart.
                case 11:
                    TVKSimpleMediaPlayerMgr.this.handleOneLoopComplete();
                    break;
                case 12:
                    TVKSimpleMediaPlayerMgr.this.handleOneLoopStart();
                    break;
                default:
                    Logger.warn("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "TVKMediaPlayerManager.handleMessage() doesn't handle this msg!!");
            }
        }
    }

    /**
     * Reached from the posted surface-created work, or directly from updatePlayerVideoView. A
     * suspended manager reopens playback; otherwise a prepared notice held back by handlePrepared
     * is released. That notice is posted, not called, so it runs on the worker looper after this
     * synchronized method returns.
     */
    private synchronized void handleSurfaceReady() {
        try {
            if (this.state == STATE_SUSPENDED) {
                continueLastPlay();
            } else if (this.pendingPrepared) {
                Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "onSurfaceCreated, open MediaPlayer really, url:" + this.url + ", mStartPosition:" + this.startPosition);
                pendingPrepared = false;
                workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (TVKSimpleMediaPlayerMgr.this.listener != null) {
                            TVKSimpleMediaPlayerMgr.this.listener.onVideoPrepared(TVKSimpleMediaPlayerMgr.this);
                        }
                    }
                });
            }

        } catch (Exception e) {
            Logger.printException("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", e);
        }
    }

    /**
     * Remembers where playback stood, marks the manager SUSPENDED, then stops and drops the
     * engine. The URL and open range stay so that continueLastPlay can rebuild. Without an engine
     * it does nothing, and the state stays as it was.
     */
    private synchronized void handleSurfaceDestroyed() {
        try {
            if (this.player == null) {
                Logger.warn("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "OnSurfaceDestroy,Pointer 'mMediaPlayer' is NullPointer!!");
                return;
            }
            // Before playback has started, the open position is used instead of asking the engine.
            // For example, a surface lost while OPENING from 30000 ms resumes from 30000.
            if (this.state == STATE_OPENING) {
                this.lastPosition = this.startPosition;
            } else if (this.state == STATE_PREPARED) {
                this.lastPosition = this.startPosition;
            } else {
                // The engine position is truncated through an int cast before being stored.
                this.lastPosition = (int) this.player.getCurrentPositionMs();
            }
            this.state = STATE_SUSPENDED;
            Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "OnSurfaceDestroy, stop player, lastPosition: " + this.lastPosition + " isPaused: " + this.player.isPausing());
            // Pause failures are ignored so that the stop still runs.
            try {
                this.player.pause();
            } catch (Exception e2) {

            }
            this.player.stopAsync();
            this.player = null;
        } catch (Exception e) {
            Logger.warn("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "OnSurfaceDestroy,stop mediaplayer, Exception happened: " + e.toString());
            Logger.printException("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", e);
        }
    }

    /**
     * Rebuilds the engine at lastPosition with the same URL and end position, moving from
     * SUSPENDED to OPENING with isRestarting set; handlePrepared then follows the normal path.
     * continuePlaying is set even when the URL is empty and the method gives up, which leaves the
     * state SUSPENDED.
     */
    private void continueLastPlay() {
        if (this.state != STATE_SUSPENDED) {
            Logger.warn("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "ContinueLastPlay, state error: " + this.state);
            return;
        }
        this.continuePlaying = true;
        if (TextUtils.isEmpty(this.url)) {
            Logger.warn("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "ContinueLastPlay, url is null");
            return;
        }
        try {
            this.isRestarting = true;
            this.state = STATE_OPENING;

            Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "ContinueLastPlay, startpos: " + this.lastPosition + ", url: " + this.url);
            createPlayer();

            // startPosition is updated only after the open call. A failure therefore keeps the old
            // start position, while the error is reported at lastPosition.
            player.openPlayerByURL(this.url, null, this.lastPosition, this.endPosition);

            this.startPosition = this.lastPosition;
            // A data property stored by updateDataProperty is pushed to the new engine after it is
            // opened.
            if (!TextUtils.isEmpty(this.dataProperty)) {
                player.updateDataProperty(this.dataProperty);
            }
        } catch (TVKInternException e) {
            Logger.printException("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", e);
            Logger.error("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "ContinueLastPlay error: " + e.getErrorMsg());
            notifyError(200, e.getErrorCode(), 0, (int) this.lastPosition, "", null);
        } catch (Exception e) {
            Logger.printException("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", e);
            Logger.error("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "ContinueLastPlay error: " + e.toString());
            notifyError(200, 111003, 0, (int) this.lastPosition, "", null);
        }
    }

    /**
     * Ignores the message unless OPENING. It then moves to PREPARED, caches the size and duration,
     * and replays a pending seek with mode 2. The prepared notice is withheld while a view exists
     * without a ready surface, and handleSurfaceReady delivers it later. With no listener, nothing
     * is held back.
     */
    private synchronized void handlePrepared(Message msg) {
        if (this.state != STATE_OPENING) {
            Logger.error("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "onPrepared, state error: " + this.state);
            return;
        }
        this.continuePlaying = false;
        this.state = STATE_PREPARED;
        if (this.player != null) {
            this.videoWidth = this.player.getVideoWidth();
            this.videoHeight = this.player.getVideoHeight();
        }
        if ((this.duration == 0L) && (this.player != null)) {
            // getDuration fills the duration field as a side effect; its return value is not
            // needed here.
            getDuration();
        }
        //加载就跳
        if ((this.player != null) && (this.pendingSeekPosition >= 0) && (2 == this.playerType)) {
            Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "onPrepared, seekWhenPrepared = " + this.pendingSeekPosition);
            try {
                player.seekTo(this.pendingSeekPosition, 2);
            } catch (Exception e) {
                Logger.warn("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "onPrepared, seekTo : " + e.toString());
            }
            this.pendingSeekPosition = -1;
        }
        Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "onPrepared, start ");
        if (this.listener != null) {

            if ((this.videoView != null) && (!this.videoView.isSurfaceReady())) {
                this.pendingPrepared = true;
                Logger.warn("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "PLAYER_PREPARED, surface have not create, wait surface create");
            } else {
                this.listener.onVideoPrepared(this);
            }
        }
    }

    /**
     * Completion resets the manager before the listener hears of it, so inside onCompletion the
     * state is already IDLE and the engine is gone. A repeated completion message is then dropped
     * by the state check.
     */
    private void handleComplete(Message msg) {
        if ((this.state == STATE_IDLE) || (this.state == STATE_SUSPENDED) || (this.state == STATE_COMPLETED)) {
            Logger.error("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "handleComplete, state error: " + this.state);
            return;
        }
        this.state = STATE_COMPLETED;
        reset();
        if (this.listener != null) {
            this.listener.onCompletion(this);
        }
    }

    /**
     * As in the loop handlers below, events arriving in IDLE, SUSPENDED or COMPLETED are logged
     * and dropped, so messages arriving after a reset do not reach the listener.
     */
    private void handleABLoopChanged() {
        if ((this.state == STATE_IDLE) || (this.state == STATE_SUSPENDED) || (this.state == STATE_COMPLETED)) {
            Logger.error("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "handleABLoopChanged, state error: " + this.state);
            return;
        }
        if (this.listener != null) {
            Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "handleABLoopChanged");
            this.listener.onLoopBackChanged(this);
        }
    }

    private void handleOneLoopComplete() {
        if ((this.state == STATE_IDLE) || (this.state == STATE_SUSPENDED) || (this.state == STATE_COMPLETED)) {
            Logger.error("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "handleOneLoopComplete, state error: " + this.state);
            return;
        }
        if (this.listener != null) {
            this.listener.onInfo(this, 55, null);
        }
    }

    private void handleOneLoopStart() {
        if ((this.state == STATE_IDLE) || (this.state == STATE_SUSPENDED) || (this.state == STATE_COMPLETED)) {
            Logger.error("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "handleOneLoopStart, state error: " + this.state);
            return;
        }
        if (this.listener != null) {
            this.listener.onInfo(this, 56, null);
        }
    }

    /**
     * Error messages are handled at most once per play: isProcessingError is set before
     * notifyError, and reset clears it for the next open.
     */
    private synchronized void handleSelfPlayerError(Message msg) {
        if ((this.state == STATE_IDLE) || (this.state == STATE_SUSPENDED) || (this.state == STATE_COMPLETED)) {
            Logger.error("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "handleSelfPlayerError, state error: " + this.state);
            return;
        }
        Logger.info("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "Current mMgrState: " + this.state);

        if (this.player == null) {
            Logger.error("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "handleSelfPlayerError, mediaplayer is null,: " + this.state);
            return;
        }
        if (this.isProcessingError) {
            Logger.warn("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "handleSelfPlayerError, mIsProcessPlayError = " + this.isProcessingError + ", ignore it");
            return;
        }
        if (msg == null) {
            Logger.error("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", "handleSelfPlayerError, msg is null,: " + this.state);
            return;
        }
        this.isProcessingError = true;
        // msg.arg1 is used as the play time and msg.arg2 as the error code. For example, arg1 of 0
        // with fallbackPosition 0 and startPosition 15000 reports the error at 15000 ms.
        long curPlayTime = msg.arg1;
        if (curPlayTime <= 0L) {
            curPlayTime = this.fallbackPosition > 0L ? this.fallbackPosition : this.startPosition;
        }
        notifyError(200, msg.arg2, 0, (int) curPlayTime, "", null);
    }

    /**
     * Does nothing without an engine. A plug event during a surface loss is not stored for the
     * rebuilt engine.
     */
    private void setHeadsetPlug(int headsetType, boolean isplug) {
        if (this.player != null) {
            player.setHeadPhonePlug(headsetType, isplug);
        }
    }

    /**
     * Registers at most one receiver and needs a non-null context. reset and release unregister it
     * and null the field, which lets the next open register again.
     */
    private void registerNetworkReceiver() {
        if (this.networkReceiver == null) {
            this.networkReceiver = new BroadcastEventReceiver(this);
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            iFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            iFilter.addAction("android.intent.action.HEADSET_PLUG");
            this.context.registerReceiver(this.networkReceiver, iFilter);
        }
    }

    private void unregisterNetworkReceiver() {
        // If unregistering throws, the field stays set, so a later register call is skipped.
        if (this.networkReceiver != null) {
            try {
                this.context.unregisterReceiver(this.networkReceiver);
                this.networkReceiver = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Obtains a worker thread named TVK_SimpleMP from ThreadManager and binds a PlayerMsgHandler
     * to its looper, doing nothing if a thread is already held. When obtaining fails, other
     * loopers are tried, ending with the main looper.
     */
    private void initHandlerThread() {
        if (this.handlerThread == null) {
            try {
                this.handlerThread = ThreadManager.getInstance().obtain("TVK_SimpleMP");
                this.workHandler = new PlayerMsgHandler(this.handlerThread.getLooper());
            } catch (Throwable e) {
                Logger.printException("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", e);
                try {
                    Looper looper = Looper.myLooper();
                    Looper.prepare();
                    this.workHandler = new PlayerMsgHandler(looper);
                    Looper.loop();
                } catch (Throwable e1) {
                    Logger.printException("MediaPlayerMgr[TVKSimpleMediaPlayerMgr.java]", e1);
                    this.workHandler = new PlayerMsgHandler(Looper.getMainLooper());
                }
            }
        }
    }

    /**
     * The map is used by the next createPlayer and is cleared in place by reset, so it has to be
     * set again for each play.
     */
    public void setExtraParams(Map<Integer, Integer> configMap) {
        this.extraParams = configMap;
    }

    /**
     * The value is stored even when empty, which stops continueLastPlay from reapplying an older
     * one. An empty value returns 0 without touching the engine, as does a missing engine.
     */
    public int updateDataProperty(String value) {
        this.dataProperty = value;
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        return player != null ? player.updateDataProperty(this.dataProperty) : 0;
    }

    @Override
    public ITVKPlayerProcess getProcess() {
        if (this.monetProcess == null) {
            this.monetProcess = MonetProcessFactory.createProcess(this.context);
            if (null != this.monetProcess) {
                if (player != null) {
                    player.setMonetProcess(this.monetProcess);
                }
            }
        }
        return this.monetProcess;
    }
}
