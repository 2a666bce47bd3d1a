package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.annotation.SuppressLint;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.TVKFactoryManager;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamBuilder;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.PlayStatsReporter;
import com.tencent.qqlive.multimedia.tvkmonet.api.TVKPlayerEffect;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.LivePlayer;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.TVKLiveVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.newvideoad.ITVKAdMgr;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginManager;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;
import com.tencent.qqlive.multimedia.tvkplayer.report.QualityReportBase;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdBreak;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdItem;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PauseAdManager;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PostAdManager;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PreAdManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class MediaPlayerManager implements ITVKMediaPlayer {
    private TVKVideoInfo videoInfo;
    private TVKLiveVideoInfo liveVideoInfo;
    private HashMap<String, TVKVideoInfo> videoInfoMap;
    private ArrayList<Integer> definitionQueue;
    private StringBuilder logBuilder;
    private ITVKPlayerBase player;
    private String interActiveUrl;
    private PlayerHandler handler;
    private boolean buffering;
    private TVKPlayerVideoInfo nextVideoInfo;
    private ITVKAdMgr adMgr;    // interface for ad manager
    private PreAdManager adManager;
    private PostAdManager postAdManager;
    private PauseAdManager midAd;
    private List<AdBreak> adItems;
    private boolean keepAdManager;
    private String logTag = "MediaPlayerMgr[TVKMediaPlayerManager.java]";
    private int preAdState = 200001;
    private int postAdState = 200001;
    private int midAdState = 200001;
    private int lastMidAdState = 200001;
    private int loopAdState = 200001;
    private boolean adIsVip = false;
    private boolean adDownloadDone = false;
    private boolean isPrePlaying = false;
    private List<AdItem> adItemList = null;
    private long startTime = 0L;
    private long stopTime = 0L;
    private int mgrState = 100001;
    private boolean adSkipped = false;
    private boolean isPrepared = false;
    private boolean isStarted = false;
    private volatile int playerState = 100001;
    private ITVKPlayerBase.PlayerState basePlayerState = ITVKPlayerBase.PlayerState.IDLE;
    private LivePlayer liveCgi = null;
    private TVKNetVideoInfo netVideoInfo = null;
    private DownloadListener downloadListener = null;
    private TVKPlayerVideoInfo playerVideoInfo = null;
    private TVKPlayerVideoInfo currentVideoInfo = null;
    private int switchDefPlayId = -1;
    private int vodPlayId = -1;
    private int livePlayId = -1;
    private ITVKPlayManager playManager = null;
    private boolean isPreparedDownload = false;
    private int cachedBufferPercent = 0;
    private int proxyCheckRetryCount = 0;
    private PlayerPlugin logoPlugin = null;
    private PlayerPlugin subtitlePlugin = null;
    private PlayerPlugin dynamicLogoPlugin = null;
    private PlayerPlugin bossCmdReporter = null;
    private String errorDetail = "";
    private int bufferingCount = 0;
    private PlayStatsReporter reporter = new PlayStatsReporter();
    private String definition = "";
    private long startPosition = 0L;
    private long lastCheckPos = 0L;
    private long lastSeekTime = 0L;
    private float playbackSpeed = -1.0F;
    private long lastPlayPosition = 0L;
    private long lastProgressTime = 0L;
    private boolean autoPlayRequested = false;
    private boolean adSkipFlag = false;
    private String currentTrackName = "";
    private boolean forceH264 = false;
    private boolean isLivePlayed = false;
    private int formatType = 0;
    private boolean isFirstFrame = false;
    private int seekPosition = -1;
    private boolean isPlayerInit = false;
    private int bufferTimes = -1;
    private long openStartTime = 0L;
    private long loadStartTime = 0L;
    private int playCount = 0;
    private int playerType = 1;
    private boolean isLoadingReported = false;
    private boolean isLoopVod = false;
    private boolean autoPlayFlag = false;
    private volatile boolean isEnded = false;
    private boolean aacSwitchPending = false;
    private boolean isAdWaiting = false;
    private int drmFlags = 0;
    private boolean checkWidevine = true;
    private String drmUrl = null;
    private int drmError = 0;
    private String audioTrack = null;
    private String audioTrackCache = null;
    private int audioTrackIndex = -1;
    private long audioPrePlayStart = 0L;
    private int audioTaskId = -1;
    private HandlerThread handlerThread = null;
    private long playStartTimeMs = 0L;
    private boolean audioCapChanged = false;
    private TVKPlayerEffect playerEffect = null;
    private int interActivePlayId = -1;
    private PlaybackStats eventListeners = new PlaybackStats();
    private AudioCapabilities audioCapabilities = null;
    private boolean isInnerSwitchNotified = false;
    private int audioRetryCount = 0;
    private PeriodicTimer timerTask = null;
    private int bufferCheckCount = 0;
    private int bufferingTotal = 0;
    private boolean interActiveFlag = false;
    private boolean isForceBuffer = false;
    private int innerPlayerState;
    private PlayerListener playerListener;
    private TVKPlayerVideoView videoView;
    private PluginManager pluginManager;          // sub-module manager

    private void notifyError(int errorModel, int what, int extra, int position, String detail, Object obj) {
        boolean isLocalVideo = false;
        Logger.e(logTag, "callOnErrorCB = " + errorModel +
                ",what = " + what + ",dwErrorCode= " + extra + ", position: " + position + ", detail: " + detail);
        isLocalVideo = TVKFactoryManager.getPlayManager() == null ?
                false : (TVKFactoryManager.getPlayManager().isLocalVideo(this.vodPlayId));

        // The pre-ad state is read once here. The ad manager is told of the error only while the
        // pre-ad is in one of these four states. The state becomes 200006 first, so any callback
        // coming out of onPlayerError sees the new state. This has to run before the teardown
        // below, because reset releases and nulls adManager.
        int preAdStateCache = this.preAdState;
        if (preAdStateCache == 200002
                || preAdStateCache == 200005
                || preAdStateCache == 200003
                || preAdStateCache == 200004) {

            Logger.e(logTag, "callOnErrorCB, preAd is running, so wait, model:" + errorModel
                    + ",what = " + what + ",extra= " + position);
            try {
                if (this.adManager != null) {
                    this.preAdState = 200006;
                    this.adManager.onPlayerError();
                }
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }

        }

        ParamBuilder paramBuilder = new ParamBuilder<>();
        // The effect check writes into the same ParamBuilder that is later extended with "code"
        // and "currentposition" and sent with event 108. Build a new one here and those entries
        // would be lost.
        EffectChecker.check(this.playManager, this.vodPlayId, paramBuilder.getParams());
        resetPlayState();

        // errorDetail is copied before resetDefault, because reset always sets it back to "".
        // detail2 is the only copy left for the what rewrite and the error code below.
        String detail2 = this.errorDetail;
        resetDefault();
        // resetPlayState runs both before and after resetDefault. Player position, state and the
        // ended flag end up idle whether or not reset returns early on an idle manager.
        resetPlayState();
        this.player = null;
        Logger.info(logTag, "callOnErrorCB,model:" + errorModel + ",errcode = " + what + "detailcode" + extra);
        // A local video turns every model except 104 into 201. The result is then offset by 50000,
        // so 201 becomes 50201.
        if (errorModel != 104 && isLocalVideo) {
            errorModel = 201;
        }
        int model = 50000 + errorModel;
        // For what 1300401, the second dot-separated part of the saved detail replaces what. A
        // detail of "1300401.12" gives what 12. A non-numeric part gives 0. A detail with no dot
        // leaves what as it is.
        if (what == 1300401 && !TextUtils.isEmpty(detail2)) {
            String[] errInfo = detail2.split("[.]");
            if (errInfo != null && errInfo.length > 1) {
                what = ParseUtils.parseInt(errInfo[1], 0);
            }
        }
        if (this.playerListener != null) {
            this.playerListener.onError(this, model, what, position, detail, obj);
        }

        // The reported code drops the 50000 offset again. With model 50101 and what 5 and no
        // detail it is "101.5", or "101.5.1" when the download type is 3. With detail "1300401.12"
        // it is "101.1300401.12".
        String errCode = TextUtils.isEmpty(detail2) ?
                ((this.playManager != null && this.playManager.getDWType() == 3) ? (String.valueOf(model > 50000 ? model - 50000 : model)
                        + "." + String.valueOf(what) + ".1") : (String.valueOf(model > 50000 ? model - 50000 : model)
                        + "." + String.valueOf(what)))
                : (String.valueOf(model > 50000 ? model - 50000 : model)
                + "." + detail2);
        // With download type 3, what is reported offset by 50000000, so 5 is reported as
        // "50000005".
        if (this.playManager != null && this.playManager.getDWType() == 3) {
            this.reporter.reportError(String.valueOf(50000000 + what), this.definition);
        } else {
            this.reporter.reportError(String.valueOf(what), this.definition);
        }
        dispatchEvent(108, 0, 0, "", paramBuilder.put("code", errCode).put("currentposition", getCurrentPosition()).build());
    }

    /**
     * Returns null when playId is not positive, when there is no play manager, or when the error
     * string has fewer than two ';' parts. Otherwise it returns {first part, code taken from the
     * second part}.
     */
    private int[] parseErrorCode(int playId, String errorCode) {
        int[] retCode = null;
        if (playId <= 0 || this.playManager == null) {
            return retCode;
        }
        // A non-empty error string from the play manager for this playId takes precedence over the
        // errorCode argument.
        String errorCode2 = this.playManager.getPlayErrorCodeStr(playId);
        if (!TextUtils.isEmpty(errorCode2)) {
            errorCode = errorCode2;
        }

        if (!TextUtils.isEmpty(errorCode) && errorCode.split(";").length >= 2) {
            retCode = new int[2];
            String[] parts = errorCode.split(";");
            retCode[0] = ParseUtils.parseInt(parts[0], 0);
            // The full second part, dots included, is kept in errorDetail. notifyError later reads
            // it to build the reported code.
            this.errorDetail = parts[1];
            if (!TextUtils.isEmpty(parts[1]) && parts[1].contains(".")) {
                String[] errInfo = parts[1].split("[.]");
                // A second part starting with 1403000 yields the number after the first dot.
                // "101;1403000.22" gives {101, 22}. Any other dotted value yields the number
                // before the dot: "101;1401.5" gives {101, 1401}.
                if (ParseUtils.parseInt(errInfo[0], 0) == 1403000 && errInfo.length > 0) {
                    parts[1] = errInfo[1];
                } else {
                    parts[1] = errInfo[0];
                }
            }
            retCode[1] = ParseUtils.parseInt(parts[1], 0);
        }
        Logger.info(logTag, String.format("FacadeFactory.getFacade().stopPlay(playId=%d), err:%s", playId, errorCode));
        return retCode;
    }

    private void resetDefault() {
        reset(false);
    }

    /**
     * Returns at once when mgrState is already 100001. In that case nothing is released and
     * eventListeners is not reset either. Every path that goes on to the end leaves mgrState at
     * 100001.
     */
    private void reset(boolean releaseNative) {
        Logger.info(logTag, "reset, game over");
        if (this.mgrState == 100001) {
            Logger.e(logTag, "reset, state error");
            return;
        } else {
            if (this.player != null) {
                try {
                    // The player is stopped and dropped before the proxy play tasks are stopped.
                    // Exceptions from stopAsync are only logged, so teardown carries on.
                    this.player.stopAsync();
                } catch (Throwable e) {
                    Logger.d(logTag, "reset," + e.toString());
                }
                this.player = null;
            }

            if (this.vodPlayId > 0 && this.playManager != null) {
                Logger.info(logTag, "FacadeFactory.getFacade().stopPlay(mVodPlayDWID=" + (this.vodPlayId) + ")");
                // The play listener is cleared together with each stopped task, and each id is set
                // to -1. A second reset therefore never stops the same task twice.
                this.playManager.stopPlay(this.vodPlayId);
                this.playManager.setPlayListener(null);
                this.vodPlayId = -1;
            }

            if (this.switchDefPlayId > 0 && this.playManager != null) {
                Logger.info(logTag, "FacadeFactory.getFacade().stopPlay(mVodSwitchDefDwID=" + (this.switchDefPlayId) + ")");
                this.playManager.stopPlay(this.switchDefPlayId);
                this.playManager.setPlayListener(null);
                this.switchDefPlayId = -1;
            }

            if (this.audioTaskId > 0 && this.playManager != null) {
                this.playManager.stopPlay(this.audioTaskId);
                this.audioTaskId = -1;
            }

            // adMgr is released under the instance lock. With keepAdManager set it survives this
            // reset. keepAdManager is then cleared further down, so the next reset releases it
            // unless the flag is set again.
            synchronized (this) {
                if (this.adMgr != null) {
                    if (!this.keepAdManager) {
                        if (this.pluginManager != null && this.adMgr instanceof PlayerPlugin) {
                            this.pluginManager.removePlugin((PlayerPlugin) this.adMgr);
                        }
                        this.adMgr.setListener((ITVKAdMgr.AdMgrListener) null);
                        this.adMgr.stop();
                        this.adMgr.release();
                        this.adMgr = null;
                        Logger.info(logTag, "reset , not reuse ad manager ,clear");
                    }
                }
            }

            this.playCount = 0;
            this.openStartTime = 0;
            this.loadStartTime = 0;
            this.errorDetail = "";
            this.mgrState = 100001;
            this.preAdState = 200001;
            this.midAdState = 200001;
            this.postAdState = 200001;
            this.loopAdState = 200001;
            this.lastMidAdState = 200001;
            this.forceH264 = false;
            this.innerPlayerState = 100001;
            this.logBuilder = null;
            this.isPlayerInit = false;
            this.stopTimer();
            this.formatType = 0;
            this.isLoopVod = false;
            this.isFirstFrame = false;
            this.cachedBufferPercent = 0;
            this.startPosition = 0;
            this.lastProgressTime = 0;
            this.definition = "";
            this.isLoadingReported = false;
            this.isPrepared = false;
            this.isStarted = false;
            this.vodPlayId = -1;
            this.switchDefPlayId = -1;
            this.adDownloadDone = false;
            this.bufferingCount = 0;
            this.isPrePlaying = false;
            this.isPreparedDownload = false;
            this.adIsVip = false;
            this.adSkipped = false;
            this.autoPlayRequested = false;
            this.adSkipFlag = false;
            this.seekPosition = -1;
            this.aacSwitchPending = false;

            this.netVideoInfo = null;
            this.definitionQueue = null;
            this.autoPlayFlag = false;
            this.currentTrackName = "";

            this.adItems = null;
            this.currentTrackName = "";
            this.currentVideoInfo = null;
            this.playStartTimeMs = 0;
            this.playbackSpeed = -1f;
            this.isLivePlayed = false;
            this.lastCheckPos = 0;
            this.lastSeekTime = 0;
            this.bufferingTotal = 0;
            this.isForceBuffer = false;
            this.interActiveFlag = false;
            this.audioTrackIndex = -1;
            this.audioTrack = null;
            this.audioTrackCache = null;
            this.audioPrePlayStart = 0;
            this.audioTaskId = -1;
            this.bufferTimes = -1;
            this.audioRetryCount = 0;
            this.keepAdManager = false;
            this.isAdWaiting = false;
            this.drmFlags = 0;
            this.checkWidevine = true;
            this.drmUrl = null;
            this.drmError = 0;
            this.buffering = false;
            this.audioCapChanged = false;
            nextVideoInfo = null;
            this.interActivePlayId = -1;
            this.interActiveUrl = "";
            this.audioCapabilities = null;
            isInnerSwitchNotified = false;

             try {
                if(this.playerEffect != null && null != this.getProcess()){
                    this.getProcess().removeEffect(this.playerEffect);
                }
            } catch (Exception e) {
            }
             
            
            if (this.downloadListener != null) {
                this.downloadListener.setCallback(null);
                this.downloadListener = null;
            }

            // Event 2001 is sent with the view while the view still carries its callback.
            // resetView and removeViewCallBack run only after it.
            this.dispatchEvent(2001, 0, 0,
                    "", this.videoView);

            if (this.videoView != null) {
                int porpReleaseNative = releaseNative ? 1 : 0;
                try {
                    // resetView(true) is called only when native resources are not being released.
                    // The view callback is removed in both cases.
                    if (porpReleaseNative == 0) {
                        this.videoView.resetView(true);
                    }

                    this.videoView.removeViewCallBack(this.videoViewCallBack);
                } catch (Exception e) {
                    Logger.printException(logTag, e);
                }

            }


            if (this.adManager != null) {
                try {
                    this.adManager.setListener((PreAdManager.PreAdListener) null);
                    this.adManager.release();
                    this.adManager = null;
                } catch (Exception e) {
                    Logger.printException(logTag, e);
                }
            }

            if (this.midAd != null) {
                try {
                    this.midAd.setListener((PauseAdManager.MidRollAdListener) null);
                    this.midAd.release();
                    this.midAd = null;
                } catch (Exception e) {
                    Logger.printException(logTag, e);
                }
            }

            if (this.postAdManager != null) {
                try {
                    this.postAdManager.setListener((PostAdManager.PostAdListener) null);
                    this.postAdManager.release();
                    this.postAdManager = null;
                } catch (Exception e) {
                    Logger.printException(logTag, e);
                }
            }
            if (liveCgi != null) {
                liveCgi.setListener(null);
            }

            // Clearing all pending messages and callbacks drops permission-timeout runnables that
            // onTimingTick has already posted. Otherwise they could call stop() and fire listener
            // callbacks after this reset.
            if (this.handler != null) {
                this.handler.removeCallbacksAndMessages(null);
            }

            // The live task is stopped only when a live id and liveCgi are both present. Its
            // listener has already been detached just above, so the stop does not call back into
            // this manager.
            if (this.livePlayId > 0 && this.liveCgi != null) {
                Logger.info(logTag, "reset, stop livePlay, mLivePlayID: " + this.livePlayId);
                this.liveCgi.stopPlay(this.livePlayId);
                this.livePlayId = -1;
                this.liveVideoInfo = null;
            }

            if (this.videoInfoMap != null) {
                this.videoInfoMap.clear();
                this.videoInfoMap = null;
            }

            if (this.handlerThread != null) {
                this.handlerThread.quit();
                this.handlerThread = null;
            }

            try {
                if (this.logoPlugin != null && this.pluginManager != null) {
                    this.logoPlugin.release();
                    this.pluginManager.removePlugin(this.logoPlugin);
                    this.logoPlugin = null;
                }
            } catch (Exception e) {
            }

            try {
                if (this.dynamicLogoPlugin != null && this.pluginManager != null) {
                    this.dynamicLogoPlugin.release();
                    this.pluginManager.removePlugin(this.dynamicLogoPlugin);
                    this.dynamicLogoPlugin = null;
                }
            } catch (Exception e) {
            }

            if (this.subtitlePlugin != null && this.pluginManager != null) {
                this.pluginManager.removePlugin(this.subtitlePlugin);
                this.subtitlePlugin = null;
            }
            // When early push is enabled, the play manager is told that playback has ended
            // ("is_playing" is "0").
            if (TVKMediaPlayerConfig.PlayerConfig.early_push_enable.getValue()) {
                Map<String, Object> userData = new HashMap<String, Object>();
                userData.put("is_playing", String.valueOf(0));
                TVKFactoryManager.getPlayManager().setUserData(userData);
            }

        }
        if (this.eventListeners != null) {
            this.eventListeners.reset();
        }
    }

    private void resetPlayState() {
        this.lastPlayPosition = 0;
        this.proxyCheckRetryCount = 0;
        this.playerState = 100001;
        this.basePlayerState = ITVKPlayerBase.PlayerState.IDLE;
        this.isEnded = false;
    }

    /**
     * Any running timer is released before a new one starts, so only one tick loop exists at a
     * time. If start returns a negative value, timerTask stays null and no ticks happen.
     */
    private void startTimer() {
        if (timerTask != null) {
            timerTask.release();
            timerTask = null;
        }

        timerTask = new PeriodicTimer();
        if (timerTask.start("TVK_TimerTask") < 0) {
            timerTask = null;
        } else {
            // Ticks run on the timer's thread every check_buffing_time, starting at once. Work
            // that touches the UI is posted to handler instead of being done here. An exception in
            // one tick is logged and does not stop later ticks.
            timerTask.schedule(0, TVKMediaPlayerConfig.PlayerConfig.check_buffing_time.getValue(),
                    new Runnable() {
                        @Override
                        public void run() {
                            long position = getCurrentPosition();
                            try {
                                onTimingTick(position);

                                reportBufferRemainTime();
                                updateBufferingCount();
                                setPrePlayPosition(position);
                            } catch (Exception e) {
                                Logger.printException(logTag, e);
                            }
                        }
                    });
        }
    }

    private void stopTimer() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask.release();
            timerTask = null;
        }
    }
    
    /**
     * The remaining buffer is sent only on every fifth tick while playing. The counter does not
     * move while paused, and it restarts after each attempt.
     */
    private void reportBufferRemainTime() {
        if (isPlayerPlaying()) {
            ++bufferCheckCount;
            if (bufferCheckCount < 5) {
                return;
            }

            try {
                if (player != null && playManager != null
                        && playManager.getDWType() != 3 ) {

                    if (1 == playerType) {
                        int bufferingPercent = player.getBufferPercent();
                        // The buffered position is worked out from the buffer percent. Duration
                        // 600000 ms, 50 % buffered and position 100000 ms give (300000 − 100000) /
                        // 1000 = 200 s. Other player types read the buffer length directly.
                        int bufferingTime = (int) ((getDuration() * bufferingPercent / 100L - getCurrentPosition()) / 1000L);
                        playManager.setRemainTime(vodPlayId, bufferingTime);
                    } else {
                        int bufferingTime = (int) (player.getPlayerBufferLenMs() / 1000L);
                        playManager.setRemainTime(vodPlayId, bufferingTime);
                    }
                }
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }
            bufferCheckCount = 0;
        }
    }

    /**
     * Runs once per timer tick with the position read at the start of that tick.
     */
    private void onTimingTick(long position) {

        if (!TextUtils.isEmpty(audioTrack) && videoInfo != null && playerVideoInfo != null
                && (2 == playerVideoInfo.getPlayType() ||
                3 == playerVideoInfo.getPlayType())) {
            TVKNetVideoInfo.AudioTrackInfo currentInfo = videoInfo.getAudioTrackByTrackName(audioTrack);
            // A pre-play audio track is allowed from 15 s before audioPrePlayStart, but not below
            // 0, up to audioPrePlayStart plus the pre-play time. With start 60000 ms and pre-play
            // 30 s, positions 45000 to 89999 are allowed. Leaving that range stops playback on the
            // handler thread.
            if (currentInfo != null && currentInfo.getAudioPrePlayTime() > 0
                    && (position < (audioPrePlayStart - 15 * 1000 >= 0 ? audioPrePlayStart
                    - 15 * 1000 : 0) ||
                    position >= currentInfo.getAudioPrePlayTime() * 1000 + audioPrePlayStart)) {
                Logger.info(logTag, "timingTask(), audio track handlePermissionTimeout! current audio track: "
                        + audioTrack + ", prePlayTime: " + currentInfo.getAudioPrePlayTime() +
                        ", startPrePlayTime:" + audioPrePlayStart + ", currentPosition:" + position);

                if (handler != null) {
                    // Without a handler, the timeout is not handled on this tick. It is checked
                    // again on the next one.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.info(logTag, "timingTask(), audio track handlePermissionTimeout execute on UI Thread");
                            stop();
                            if (playerListener != null) {
                                if (playerListener.isPermissionTimeoutEnabled()) {
                                    playerListener.onPermissionTimeout(MediaPlayerManager.this);
                                } else {
                                    playerListener.onCompletion(MediaPlayerManager.this);
                                }
                            }
                        }
                    });
                }
            }
        } else if ((isSpecialVideo(netVideoInfo)) && playerVideoInfo != null
                && (2 == playerVideoInfo.getPlayType() ||
                3 == playerVideoInfo.getPlayType())) {
            boolean overTime;
            // With dolby preview enabled, the limit is the pre-play end position. Otherwise it is
            // the pre-play duration. Both are in seconds and are compared in milliseconds.
            if (TVKMediaPlayerConfig.PlayerConfig.enable_dolby_preview.getValue()) {
                overTime = position >= netVideoInfo.getPrePlayEndPos() * 1000;
            } else {
                overTime = position >= netVideoInfo.getPrePlayTime() * 1000;
            }
            if (overTime) {
                Logger.info(logTag, "timingTask(), vod handlePermissionTimeout!, prePlayTime: "
                        + netVideoInfo.getPrePlayTime());
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.info(logTag, "timingTask(), vod handlePermissionTimeout execute on UI Thread");
                            stop();
                            if (playerListener != null) {
                                if (playerListener.isPermissionTimeoutEnabled()) {
                                    playerListener.onPermissionTimeout(MediaPlayerManager.this);
                                } else {
                                    playerListener.onCompletion(MediaPlayerManager.this);
                                }
                            }
                        }
                    });
                }
            }
        }

        // Progress events and ad checks run only while playing, and only for play types 2 to 5 or
        // when there is no video info. The mid-roll check also needs the video info. The post-roll
        // check needs a handler.
        if (playerVideoInfo == null || 2 == playerVideoInfo.getPlayType()
                || 3 == playerVideoInfo.getPlayType()
                || 5 == playerVideoInfo.getPlayType()
                || 4 == playerVideoInfo.getPlayType()) {
            if (isPlayerPlaying()) {
                dispatchEvent(6000, 0, 0, null, Long.valueOf(position));

                if (playerVideoInfo != null) {
                    checkMidAdTrigger(position);
                }
                checkPreloadNextAd(position);
                if (handler != null) {
                    tryStartPostrollAd(position);
                }
            }
        }
    }

    /**
     * Each playing tick of a matching type adds one timer interval in milliseconds to
     * bufferingTotal. Types 2 to 5 are skipped under forced buffering. Types 1 and 8 are skipped
     * while interActiveFlag is set.
     */
    private void updateBufferingCount() {
        if (isPlayerPlaying() && playerVideoInfo != null) {
            if ((2 == playerVideoInfo.getPlayType()
                    || 5 == playerVideoInfo.getPlayType()
                    || 4 == playerVideoInfo.getPlayType()
                    || 3 == playerVideoInfo.getPlayType())
                    && !isForceBuffer) {
                bufferingTotal += TVKMediaPlayerConfig.PlayerConfig.check_buffing_time.getValue();

            } else if (8 == playerVideoInfo.getPlayType()
                    || 1 == playerVideoInfo.getPlayType()) {
                if (!interActiveFlag) {
                    bufferingTotal += TVKMediaPlayerConfig.PlayerConfig.check_buffing_time.getValue();
                }
            }
            if (bossCmdReporter != null) {
                try {
                    ((QualityReportBase) bossCmdReporter).addPlayTime(TVKMediaPlayerConfig.PlayerConfig.check_buffing_time.getValue());
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * The last position is stored only for play types 2 to 5 while playing. resetPlayState sets it
     * back to 0.
     */
    private void setPrePlayPosition(long position) {
        if (isPlayerPlaying() && (2 == playerVideoInfo.getPlayType()
                || 5 == playerVideoInfo.getPlayType()
                || 4 == playerVideoInfo.getPlayType()
                || 3 == playerVideoInfo.getPlayType())) {
            lastPlayPosition = position;
        }
    }
    
    /**
     * Sends message 900008 with arg1 set to 1 for playing and 0 for not playing.
     */
    private void sendPlayingState(boolean isPlaying) {
        MessageUtils.sendMessage(this.handler, 900008, (isPlaying ? 1 : 0), 0, null);
    }

}
