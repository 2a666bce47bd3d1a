package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.TVKFactoryManager;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.BaseInfo;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.config.PlayConfig;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig.AdConfig;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig.PlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.CpuUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.DeviceStateReceiver;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamsBuilder;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.PlayStatsReporter;
import com.tencent.qqlive.multimedia.tvkcommon.utils.PlayerThreadHolder;
import com.tencent.qqlive.multimedia.tvkcommon.utils.UrlUtils;
import com.tencent.qqlive.multimedia.tvkcommon.wrapper.AuthWrapper;
import com.tencent.qqlive.multimedia.tvkmonet.api.ITVKPlayerProcess;
import com.tencent.qqlive.multimedia.tvkmonet.api.TVKPlayerEffect;
import com.tencent.qqlive.multimedia.tvkmonet.process.MonetProcess;
import com.tencent.qqlive.multimedia.tvkmonet.process.MonetProcessFactory;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKVideoViewBase;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo.DefnInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerMsg;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.backupapi.ITVKUrlMgr;
import com.tencent.qqlive.multimedia.tvkplayer.backupapi.TVKUrlMgrImpl;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.ErrorDetail;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.LivePlayer;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.LiveRequestFactory;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.TVKLiveVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.newvideoad.ITVKAdMgr;
import com.tencent.qqlive.multimedia.tvkplayer.newvideoad.VideoAdFactory;
import com.tencent.qqlive.multimedia.tvkplayer.newvideoad.data.MidAdBreak;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;
import com.tencent.qqlive.multimedia.tvkplayer.player.TVKPlayerBaseFactory;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.capability.DefinitionCapability;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginManager;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.logo.LogoManagerFactory;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.subtitle.SubtitleManager;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;
import com.tencent.qqlive.multimedia.tvkplayer.report.BasicReport;
import com.tencent.qqlive.multimedia.tvkplayer.report.BossReportManager;
import com.tencent.qqlive.multimedia.tvkplayer.report.QualityReportBase;
import com.tencent.qqlive.multimedia.tvkplayer.report.ReportPlugin;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdBreak;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdItem;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdManager2;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.LoopAdFactory;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.OverlayAdController;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PauseAdManager;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PreAdManager;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * 播放管理器
 */
@SuppressLint({"HandlerLeak"})
public class MediaPlayerManager implements ITVKMediaPlayer {
    private TVKPlayerVideoView videoView;
    private TVKVideoInfo videoInfo;
    private HashMap<String, TVKVideoInfo> videoInfoMap;
    private TVKLiveVideoInfo liveVideoInfo;
    private PlayerThreadHolder threadHolder;
    private TVKPlayerVideoInfo nextVideoInfo;
    private PreAdManager adManager;
    private PauseAdManager midAd;
    private OverlayAdController overlayAdController;
    private ITVKAdMgr adMgr;
    private ArrayList<Integer> definitionQueue;
    private boolean keepAdManager;
    private String logTag = "MediaPlayerMgr[TVKMediaPlayerManager.java]";
    private int preAdState = 200001;
    private int postAdState = 200001;
    private int midAdState = 200001;
    private int loopAdState = 200001;
    private int pauseAdState = 200001;
    private boolean adIsVip = false;
    private boolean isAdPrepared = false;
    private boolean isMidAdPending = false;
    private TVKVideoInfo switchVideoInfo;
    private String interActiveUrl;
    private boolean buffering;
    private List<AdBreak> adBreaks;
    private AdBreak currentAdBreak;
    private StringBuilder logBuilder;
    private ITVKPlayerBase player;
    private int playType;
    private ITVKMediaPlayer.OnGetUserInfoListener userInfoListener;
    private long startTime = 0L;
    private long cgiStartTime;
    private long lastProgressTime = 0L;
    private ViewGroup containerView = null;
    private int mgrState = 100001;
    private boolean adSkipped = false;
    private boolean isSeeking = false;
    private boolean isSwitchingDefinition = false;
    private volatile int playerState = 100001;
    private ITVKPlayerBase.PlayerState playerBaseState = ITVKPlayerBase.PlayerState.IDLE;
    private LivePlayer liveCgi = null;
    private String playUrl = null;
    private String[] backupUrls = null;
    private String captureUrl = null;
    private TVKNetVideoInfo netVideoInfo = null;
    private Map<String, String> cdnHttpHeaders = null;
    private DownloadListener downloadListener = null;
    private TVKPlayerVideoInfo playerVideoInfo = null;
    private TVKPlayerVideoInfo currentVideoInfo = null;
    private TVKUserInfo userInfo = null;
    private int playId = -1;
    private int prevPlayId = -1;
    private int livePlayId = -1;
    private ITVKPlayManager playManager = null;
    private boolean useProxy = false;
    private int cachedBufferPercent = 0;
    private int proxyCheckRetryCount = 0;
    private int liveSwitchCount = 0;
    private SparseArray<Object> realTimeInfo = null;
    TVKUrlMgrImpl urlMgr = null;
    private PlayerPlugin logoPlugin = null;
    private PlayerPlugin subtitlePlugin = null;
    private PlayerPlugin dynamicLogoPlugin = null;
    private PlayerPlugin bssCmdRPglugin = null;
    private PlayerPlugin reportPlugin = null;
    private PlayerPlugin eventPlugin = null;
    private PlayerPlugin monitorPlugin = null;
    private PlayerPlugin debugPlugin = null;

    private String definition = "";
    private int retryCount = 0;
    private PlayStatsReporter reporter = new PlayStatsReporter();
    private String sessionId = "";
    private long startPosition = 0L;
    private long endPosition = 0L;
    private long lastCheckPos = 0L;
    private long lastSeekTime = 0L;
    private float pendingSpeedRatio = -1.0F;
    private long lastPlayPosition = 0L;
    private long currentPosition = 0L;
    private long duration = 0L;
    private boolean adSkipFlag = false;
    private boolean isLoopback = false;
    private float audioGainRatio = 1.0F;
    private int videoHeight = -1;
    private int videoWidth = -1;
    private String currentTrackName = "";
    private boolean forceH264 = false;
    private boolean isLivePlayed = false;
    private int formatType = 0;
    private boolean isFirstFrame = false;
    private int seekPosition = -1;
    private boolean isPlayerInit = false;
    private boolean isSeekingLive = false;
    private boolean useLivePlayback = true;
    private int switchDefinitionId = -1;
    private long loadStartTime = 0L;
    private long openStartTime = 0L;
    private int playCount = 0;
    private boolean resetDecoderOnDefSwitch = TVKMediaPlayerConfig.PlayerConfig.reset_decoder_on_def_switch.getValue().booleanValue();
    private int playMode = 1;
    private boolean isPaused = false;
    private boolean isPausedBeforeBackground = false;
    private boolean isReopening = false;

    private volatile boolean isEnded = false;
    private boolean aacSwitchPending = false;
    private boolean isAdWaiting = false;
    private int errorRetryCount = 0;
    private boolean isFirstLoad = true;

    private String drmUrl = null;
    private int audioTrackType = 0;

    private String audioTrack = null;
    private String audioTrackCache = null;
    private int audioTrackIndex = -1;
    private long audioPrePlayStart = 0L;
    private int audioTaskId = -1;
    private HandlerThread handlerThread = null;
    private int postProcessingModel = 0;
    private long liveInfoTime = 0L;
    private long liveInfoExpireTime = 0L;
    private boolean hasPrePlayRetried = false;
    private boolean audioCapChanged = false;
    private MonetProcess monetProcess = null;
    private TVKPlayerEffect playerEffect = null;
    private int interActivePlayId = -1;
    private int downloadType = 0;
    private PlaybackStats eventListeners = new PlaybackStats();

    // Surface lifecycle callback from the video view. Create and change push the new surface to
    // the main player and every ad player. Destroy and create also raise a foreground/background
    // event before any state check.
    private ITVKVideoViewBase.IVideoViewCallBack videoViewCallBack = new ITVKVideoViewBase.IVideoViewCallBack() {
        @Override
        public void onSurfaceCreated(Object surface) {
            // Create is handled in every manager state, unlike destroy and change, which ignore
            // states 100001 and 100012.
            Logger.info(MediaPlayerManager.this.logTag, "onSurfaceCreated, mMgrState:" + MediaPlayerManager.this.mgrState + ", mAdState:" + MediaPlayerManager.this.preAdState + ", MidAdState: " + MediaPlayerManager.this.midAdState + ", mPostRollAdState:" + MediaPlayerManager.this.postAdState);
            // Event 901 carries the return position in whole seconds. For example, 83500 ms gives
            // 83, along with the wall-clock time in milliseconds.
            MediaPlayerManager.this.dispatchEvent(901, 0, 0, "", (new ParamsBuilder())
                    .put("returnforeptime", Long.valueOf(MediaPlayerManager.this.getCurrentPosition() / 1000L))
                    .put("returnforeoptime", Long.valueOf(System.currentTimeMillis())).build());
            // Rebinding the surface on every create is gated by config. When it is off, only the
            // posted resume below runs.
            if (TVKMediaPlayerConfig.PlayerConfig.set_display_mul_times_surfaceCreate.getValue().booleanValue()) {
                // One catch covers all four rebinds, so a throw from the main player skips the ad
                // players for this callback.
                try {
                    // The main player gets the view itself, while the ad managers get the raw
                    // surface object passed in.
                    if (MediaPlayerManager.this.player != null) {
                        MediaPlayerManager.this.player.updateRenderSurface(MediaPlayerManager.this.videoView);
                    }

                    if (MediaPlayerManager.this.adManager != null) {
                        MediaPlayerManager.this.adManager.updateSurface(surface);
                    }

                    if (MediaPlayerManager.this.midAd != null) {
                        MediaPlayerManager.this.midAd.updateSurface(surface);
                    }

                    if (MediaPlayerManager.this.adManager2 != null) {
                        MediaPlayerManager.this.adManager2.updateSurface(surface);
                    }
                } catch (Throwable throwable) {
                    Logger.error(MediaPlayerManager.this.logTag, "onSurfaceCreated : " + throwable.toString());
                }
            }

            // The resume runs later on the handler's thread, not inside the view callback. With no
            // handler yet, nothing is resumed.
            if (MediaPlayerManager.this.handler != null) {
                MediaPlayerManager.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MediaPlayerManager.this.resumeAfterSurfaceCreated();
                    }
                });
            }

        }

        @Override
        public void onSurfaceDestroy(Object surface) {
            // Event 900 mirrors 901 with the position when leaving the foreground, in seconds. It
            // is sent even when the state check below rejects the callback.
            MediaPlayerManager.this.dispatchEvent(900, 0, 0, "", (new ParamsBuilder()).put("enterbackptime", Long.valueOf(MediaPlayerManager.this.getCurrentPosition() / 1000L)).put("enterbackoptime", Long.valueOf(System.currentTimeMillis())).build());
            // States 100001 and 100012 are skipped for destroy handling. 100001 is also the
            // initial value of mgrState.
            if (MediaPlayerManager.this.mgrState != 100001 && MediaPlayerManager.this.mgrState != 100012) {
                Logger.info(MediaPlayerManager.this.logTag, "OnSurfaceDestroy, State: " + MediaPlayerManager.this.mgrState + ", mAdState: " + MediaPlayerManager.this.preAdState + ", midAdState: " + MediaPlayerManager.this.midAdState + ", postrollAdState: " + MediaPlayerManager.this.postAdState);
                if (MediaPlayerManager.this.handler != null) {
                    // Teardown is posted to the handler rather than run inline, so it runs after
                    // anything already queued there. It is dropped silently if the handler is
                    // null.
                    MediaPlayerManager.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            MediaPlayerManager.this.onSurfaceDestroy2();
                        }
                    });
                }
            } else {
                Logger.info(MediaPlayerManager.this.logTag, "OnSurfaceDestroy, return,state error: " + MediaPlayerManager.this.mgrState);
            }

        }

        @Override
        public void onSurfaceChanged(Object surface) {
            // Same state filter as destroy, so a surface change in 100001 or 100012 neither
            // rebinds nor reports a size.
            if (MediaPlayerManager.this.mgrState != 100001 && MediaPlayerManager.this.mgrState != 100012) {
                // Gated by its own config key, separate from the create one. The order differs
                // too: the pre-roll manager is updated before the main player here.
                if (TVKMediaPlayerConfig.PlayerConfig.set_display_mul_times_surfacechange.getValue().booleanValue()) {
                    try {
                        if (MediaPlayerManager.this.adManager != null) {
                            MediaPlayerManager.this.adManager.updateSurface(surface);
                        }

                        if (MediaPlayerManager.this.player != null) {
                            MediaPlayerManager.this.player.updateRenderSurface(MediaPlayerManager.this.videoView);
                        }

                        if (MediaPlayerManager.this.midAd != null) {
                            MediaPlayerManager.this.midAd.updateSurface(surface);
                        }

                        if (MediaPlayerManager.this.adManager2 != null) {
                            MediaPlayerManager.this.adManager2.updateSurface(surface);
                        }
                    } catch (Throwable throwable) {
                        Logger.error(MediaPlayerManager.this.logTag, "onSurfaceChanged : " + throwable.toString());
                    }
                }

                // Guarded separately from the rebind block, so a failed rebind still lets the size
                // report run.
                try {
                    // Report the video size only while no pre-, mid- or post-roll ad is active
                    if (MediaPlayerManager.this.videoView != null && MediaPlayerManager.this.player != null && (MediaPlayerManager.this.preAdState == 200006 || MediaPlayerManager.this.preAdState == 200001) && (MediaPlayerManager.this.midAdState == 200006 || MediaPlayerManager.this.midAdState == 200001) && (MediaPlayerManager.this.postAdState == 200006 || MediaPlayerManager.this.postAdState == 200001)) {
                        // Event 3000 reports the last known width and height. Both are -1 until a
                        // size has been recorded.
                        MediaPlayerManager.this.dispatchEvent(3000, MediaPlayerManager.this.videoWidth, MediaPlayerManager.this.videoHeight, "", MediaPlayerManager.this.videoView);
                    }
                } catch (Exception exception) {
                    Logger.printException(MediaPlayerManager.this.logTag, exception);
                }
            } else {
                Logger.info(MediaPlayerManager.this.logTag, "onSurfaceChanged, return,state error: " + MediaPlayerManager.this.mgrState);
            }
        }
    };

    private long adDuration = 0L;
    private Context context;

    private int playerType = 1;

    private boolean isLoopVod = false;

    private VodCallback playerCallback = new VodCallback() {
        @Override
        public void onPlayInfoData(int id, TVKVideoInfo info) {
            Logger.info(logTag, "onPlayInfoDataPlayer (playId:" + id);

            if (null != playerListener) {
                playerListener.onInfo(MediaPlayerManager.this, 34, System.currentTimeMillis());
            }

            // Video info is passed on to the handler rather than processed here, so that the work
            // happens on the handler's thread.
            MessageUtils.sendMessage(handler, 900004, id, 0, info);
        }

        @Override
        public void onPlayInfoError(int id, int code, Object obj) {
            Logger.info(logTag, "onPlayInfoErrorPlayer (playId:" + id);

            if (null != playerListener) {
                playerListener.onInfo(MediaPlayerManager.this, 34, System.currentTimeMillis());
            }

            MessageUtils.sendMessage(handler, 900005, id, code, obj);
        }

        @Override
        public long getCurrentPosition() {
            return MediaPlayerManager.this.getCurrentPosition();
        }

        @Override
        public long getPlayerBufferLength() {
            return (player != null) ? player.getPlayerBufferLenMs() : 0L;
        }

        @Override
        public int getCurrentPlayClipNo() {
            return (player != null) ? player.getPlayingSliceNO() : 0;
        }

        @Override
        public long getAdvRemainTime() {
            // Remaining ad time is reported only while the pre-roll ad is in state 200005;
            // otherwise it is 0.
            if (null != adManager2 && 200005 == preAdState) {
                return adManager2.getRemainTime();
            }

            return 0L;
        }

        @Override
        public void onPlayError(int returnID, int what, String extra) {
            Logger.info(logTag, "onPlayError, playId = " + returnID + ", errorGlobalCode="
                    + what + ", errorCode" + extra + "Current mMgrState: " + mgrState);

            int errorCode = 0;
            if (!TextUtils.isEmpty(extra)) {
                // extra is a semicolon-separated list: the first field becomes the error code (0
                // if it cannot be parsed), and the optional second field replaces what; for
                // example, "1201;50" gives errorCode 1201 and what 50.
                String[] totalfieldArray = extra.split(";");
                if (totalfieldArray.length > 0) {

                    errorCode = ParseUtils.parseInt(totalfieldArray[0], 0);

                    // 处理curerr字段.
                    if (totalfieldArray.length > 1) {
                        what = ParseUtils.parseInt(totalfieldArray[1], what);
                    }
                }
            }

            // Player errors are acted on only in states 100004, 100005 and 100006; in any other
            // manager state the error is logged and dropped.
            if (mgrState != 100004 && mgrState != 100005 && mgrState != 100006) {
                Logger.error(logTag, "onPlayError, MgrState = " + mgrState + ", ignore it");
            } else if (isEnded) {
                Logger.error(logTag, "onPlayError, mIsProcessPlayError = "
                        + isEnded + ", ignore it");
            } else if (proxyCheckRetryCount
                    < TVKMediaPlayerConfig.PlayerConfig.proxy_check_exception_player_retry_times.getValue().intValue()) {

                proxyCheckRetryCount++;

                // Play type 2 retries by switching to the current definition at the current
                // position; this path runs only when the proxy-check exception switch is enabled.
                if (2 == playerVideoInfo.getPlayType()
                        && TVKMediaPlayerConfig.PlayerConfig.is_allow_proxy_check_exception.getValue().booleanValue()) {
                    // An error from an older play id belongs to a superseded request and must not
                    // trigger a retry; the retry counter has already been incremented at this
                    // point.
                    if (returnID != playId) {
                        Logger.error(logTag, "onPlayError, id not equal error, returnID: " + returnID);
                        return;
                    }

                    Logger.error(logTag,
                            "onPlayError, mProxyCheckExceptionPlayerRetryTimes: " + proxyCheckRetryCount);
                    Logger.error(logTag,
                            "onPlayError, mMgrStateBeforeSwitchPlayer: " + playerState);

                    isEnded = true;
                    // playerState only ever moves up to mgrState here, so a later state recorded
                    // before the switch is not lowered.
                    if (playerState < mgrState) {
                        playerState = mgrState;
                    }
                    if (null != player && player.isPausing()) {
                        playerBaseState = ITVKPlayerBase.PlayerState.PAUSED;
                    } else {
                        playerBaseState = ITVKPlayerBase.PlayerState.IDLE;
                    }

                    if (definitionQueue != null) {
                        // The current player type is pushed to the front of the queue so the
                        // switch retries with the same player type first.
                        definitionQueue.add(0, playerType);
                    }

                    // 尝试按当前清晰度重新切换继续播放.
                    if (netVideoInfo != null && netVideoInfo.getCurDefinition() != null
                            && !TextUtils.isEmpty(netVideoInfo.getCurDefinition().getDefn())) {
                        // The definition reported by the net info is preferred; the locally stored
                        // definition is used only when the net info has none or an empty one.
                        switchDefinitionAt(netVideoInfo.getCurDefinition()
                                .getDefn(), getCurrentPosition());
                    } else {
                        switchDefinitionAt(definition, getCurrentPosition());
                    }
                } else if (8 == playerVideoInfo.getPlayType()) {

                    // Loop playback (type 8) recovers only from state 100006; in 100004 or 100005
                    // the error is dropped even though a retry was counted.
                    if (mgrState != 100006) {
                        Logger.error(logTag, "onPlayError, state error: " + mgrState);
                        return;
                    }

                    try {
                        // pause failing is logged and tolerated so that the stop and reopen below
                        // still run.
                        player.pause();
                    } catch (Exception e) {
                        Logger.error(logTag, e.toString());
                    }

                    try {
                        Logger.info(logTag, "onPlayError, PLAYER_TYPE_LOOP_VOD");

                        isEnded = true;
                        isLoopVod = true;
                        if (playerState < mgrState) {
                            playerState = mgrState;
                        }

                        // The old player is stopped and released before reopening, so
                        // openPlayerWithPosition builds a fresh player that starts from position
                        // 0.
                        player.stopAsync();
                        player = null;

                        openPlayerWithPosition(playerType, 0L);

                    } catch (Exception e) {
                        Logger.error(logTag, "onPlayError, exception:" + e.toString());
                    }
                } else {
                    Logger.error(logTag,
                            "onPlayError, ignore propcess the play type:" + playerVideoInfo.getPlayType());
                }
            } else if (TVKMediaPlayerConfig.PlayerConfig.is_allow_proxy_check_exception.getValue().booleanValue()) {
                // Past the retry limit, an error from a stale play id is also ignored.
                if (returnID != playId) {
                    Logger.error(logTag, "onPlayError, id not equal error, returnID: " + returnID);
                    return;
                }

                isEnded = true;

                String definition = null;
                if (playerVideoInfo != null && netVideoInfo != null) {
                    definition =
                            DefinitionSelector.selectDefinition(netVideoInfo.getCurDefinition(),
                                    netVideoInfo.getDefinitionList(), playerVideoInfo.getPlayType());
                }
                // A fallback definition exists, so playback switches to it instead of failing; the
                // retry counter is reset so the new definition gets the full retry budget.
                if (null != definition) {
                    Logger.error(logTag,
                            "onPlayError, mMgrStateBeforeSwitchPlayer: " + playerState);

                    proxyCheckRetryCount = 0;

                    if (playerState < mgrState) {
                        playerState = mgrState;
                    }

                    // Clearing the queue drops any player types queued by earlier retries before
                    // switching to the new definition.
                    definitionQueue = null;

                    switchDefinitionAt(definition, getCurrentPosition());
                } else {
                    // 如果出错,在这里解析出什么错误.
                    int errModel = 0;
                    int code = 0;
                    if (playManager != null) {
                        // A nonzero model from the download module takes priority; otherwise the
                        // error falls back to the code and the curerr value parsed from extra.
                        int[] errcodeArr = parseErrorCode(returnID, "");
                        if (errcodeArr != null) {
                            errModel = errcodeArr[0];
                            code = errcodeArr[1];
                        }
                    }
                    Logger.info(logTag, "MODEL_DOWNLOAD_ERR, detailModel=" + errModel + ", errorCode" + code);
                    if (0 != errModel) {
                        notifyError(errModel, code, 0, (int) getCurrentPosition(), null, null);
                    } else {
                        notifyError(errorCode, what, 0, (int) getCurrentPosition(), null, null);
                    }
                }
            }
        }

        @Override
        public void onCurrentVideoAllDownloadFinish(int returnId) {
            Logger.info(logTag, "onCurrentVideoAllDownloadFinish, playId = " + returnId);

            // While loop ads are downloading, each finished download starts the next ad URL and
            // removes it from the list; only when the list is empty does the state reset and the
            // main video download start.
            if (200005 == loopAdState) {
                Logger.info(logTag,
                        "onCurrentVideoAllDownloadFinish, current ad download finished ");
                if (!(null == adItems2 || adItems2.isEmpty())) {
                    Logger.info(logTag,
                            "onCurrentVideoAllDownloadFinish, continue to download ad");
                    if (TVKFactoryManager.getPlayManager() != null) {
                        // The download is started from the first list entry before that entry is
                        // removed; if no play manager is available, the list is left as it is.
                        playId = TVKFactoryManager.getPlayManager().StartPlayByUrl(0,
                                3, 3, "", "", 0,
                                false, TVKCommParams.getStaGuid(), 0, 0, adItems2.get(0).getUrl());
                        adItems2.remove(0);
                    }
                } else {

                    try {
                        Logger.info(logTag,
                                "onCurrentVideoAllDownloadFinish, no ad to download, start download video");

                        loopAdState = 200001;

                        int usecacheflag = ParseUtils.parseInt(
                                currentVideoInfo.getConfigMapValue("usecacheflag", ""), 0);

                        playId = playManager.startOnlineOrOfflinePlay(context,
                                3,
                                currentVideoInfo.getCid(), currentVideoInfo.getVid(), definition,
                                currentVideoInfo.isNeedCharge(), false, usecacheflag,
                                downloadListener,
                                playerVideoInfo.getProxyExtraMap(),
                                currentVideoInfo.getExtraRequestParamsMap());

                        setPreloadInfo2Download(playId);

                    } catch (Throwable e) {
                        Logger.error(logTag,
                                "dealVideoRequest, download start failed, " + e.toString());
                        // A failure to start the main download is reported at the original start
                        // position, since nothing has played yet.
                        notifyError(200, 111001, 0,
                                (int) startPosition, "", null);
                    }

                }

            } else {
                // Outside loop-ad download, a finished download means the current video is fully
                // cached, so the listener is told it can fetch the next video.
                Logger.info(logTag, "onCurrentVideoAllDownloadFinish, fetch next video");
                if (null != playerListener) {
                    playerListener.onInfo(MediaPlayerManager.this, 36, null);
                    playerListener.onInfo(MediaPlayerManager.this, 58, null);
                }
            }

        }

        @Override
        public void onLoopVideoStartPlay(String videoId) {
            Logger.info(logTag, "onLoopVideoStartPlay");
            dispatchEvent(6401, 0, 0, null, new ParamsBuilder().put("vid", videoId).build());
            if (null != playerListener) {
                playerListener.onInfo(MediaPlayerManager.this, 38, videoId);
            }
        }

        @Override
        public void onLoopAdvStartPlay(String videoId) {
            Logger.info(logTag, "onLoopAdvStartPlay");
            dispatchEvent(6400, 0, 0, null, new ParamsBuilder().put("vid", videoId).build());
            if (null != playerListener) {
                playerListener.onInfo(MediaPlayerManager.this, 37, adDuration);
            }
        }

        @Override
        public Object onPlayCallback(int msgCode, Object arg1,
                                     Object arg2, Object arg3) {
            Logger.info(logTag, "onPlayCallback, message:" + msgCode);

            switch (msgCode) {
                case 1:
                    // playerListener is used here without a null check, unlike in the other
                    // callbacks.
                    playerListener.onInfo(MediaPlayerManager.this, 39, null);

                    break;

                case 2:

                    // arg1 holds JSON text; every top-level key is turned into a string entry. If
                    // parsing fails part way, the entries collected so far are still dispatched.
                    String setData = arg1.toString();

                    Map<String, String> extradata = new HashMap<String, String>();
                    try {

                        JSONObject object = new JSONObject(setData);

                        Iterator<?> it = object.keys();

                        while (it.hasNext()) {
                            String key = it.next().toString();
                            String value = object.get(key).toString();

                            extradata.put(key, value);
                        }

                    } catch (Throwable e) {
                        Logger.error(logTag, e);
                    }

                    Logger.info(logTag, "onPlayCallback, message:" + msgCode + ",switchUrlInfo:" + setData);

                    dispatchEvent(5501, 0, 0, "", extradata);

                    break;

                case 3:
                    if (arg1 instanceof String) {
                        Logger.info(logTag, "handle seamless switchdefition message from download module, def:" + (String) arg1);

                        // A definition string sent by the download module triggers a seamless
                        // switch; any other argument type is ignored.
                        switchDefinitionCore(userInfo, playerVideoInfo, (String) arg1, false, 1, 0);
                    }
                    break;

                case 4:
                    Logger.info(logTag, "handle switchdefintion request.");
                    // Returning TRUE tells the download module that the switch request is
                    // accepted; every other message code returns null.
                    return Boolean.TRUE;

                default:
                    break;
            }

            return null;
        }

        @Override
        public String getPlayInfo(int type) {
            // type 0 returns the play count, 1 the ad play duration, 2 the time from load start to
            // open start, and 3 the player type; any other value returns null.
            if (type == 0) {
                return String.valueOf(playCount);
            } else if (type == 1) {
                return String.valueOf(adPlayDuration);
            } else if (type == 2) {
                return String.valueOf(openStartTime - loadStartTime);
            } else if (type == 3) {
                return String.valueOf(playerType);
            }
            return null;
        }

    };

    private LivePlayer.LiveCallback liveInfoCallback = new LivePlayer.LiveCallback() {

        /**
         * 请求Live视频信息成功.
         */
        @Override
        public void onGetLiveInfoSucceed(int returnId, TVKLiveVideoInfo tvkContext) {

            if (null != playerListener) {
                playerListener.onInfo(MediaPlayerManager.this, 34, System.currentTimeMillis());
            }

            // Live info results are likewise posted to the handler, with arg1 and arg2 set to 0
            // instead of the returned id.
            MessageUtils.sendMessage(handler, 900006, 0, 0, tvkContext);
        }

        /**
         * 请求Live视频信息失败.
         */
        @Override
        public void onGetLiveInfoFailed(int returnId, TVKLiveVideoInfo tvkContext) {
            if (null != playerListener) {
                playerListener.onInfo(MediaPlayerManager.this, 34, System.currentTimeMillis());
            }

            MessageUtils.sendMessage(handler, 900007, 0, 0, tvkContext);
        }
    };

    private AudioCapabilities audioCapabilities = null;

    private boolean isInnerSwitchNotified = false;

    private int audioRetryCount = 0;

    private PeriodicTimer timerTask = null;

    private int bufferCheckCount = 0;
    private int errorCodeCount = 0;

    private int bufferingTotal = 0;
    private boolean interActiveFlag = false;

    private long adPlayDuration = 0L;

    private Object lockObject = "";

    /**
     * Pre-roll ad states. The values are not in step order: PRE_AD_PLAYERREADY (200005) is set
     * after PRE_AD_PREPARED (200004), so compare states by equality, never by magnitude.
     */
    private static final int PRE_AD_INIT = 200001; // 初始化
    private static final int PRE_AD_RECEIVED = 200003; // 拉取信息成功
    private static final int PRE_AD_PREPARED = 200004; // 广告准备好
    private static final int PRE_AD_COMPLETED = 200006; // 广告播放完成
    private static final int PRE_AD_PLAYERREADY = 200005; // 广告已开始播放

    private AdManager2 adManager2;//中插启播广告
    private List<AdBreak> adItems;

    private PlayerListener playerListener;
    private boolean adDownloadDone = false;
    /**
     * Manager states. MGR_STATE_SEEK means content has already taken over and sought to the resume
     * point, so any pre-roll that arrives later must be dropped.
     */
    private final static int MGR_STATE_INIT = 100001; // 初始状态
    private final static int MGR_STATE_PREPARED = 100003;// 播放器已准备好
    private final static int MGR_STATE_SEEK = 100006; // 前贴切正片之后，seek到历史播放点已经结束

    private List<AdItem> adItems2 = null;

    private boolean isPreparedDownload = false;

    private int adStatus = 0;

    /**
     * Pre-roll callbacks. Every path that ends the ad (completion, play error, fetch error, direct
     * skip) sets PRE_AD_COMPLETED and then calls sendPlayingState(false), so content starts once
     * per ad outcome.
     */
    private PreAdManager.PreAdListener playerAdCallback = new PreAdManager.PreAdListener() {
        @Override
        public void onReceivedAd(long alldructaion) {
            try {
                if (playerListener != null) {
                    Logger.info(logTag, "ad receive time = " + System.currentTimeMillis());
                    playerListener.onInfo(MediaPlayerManager.this, 49, 0);
                }

                if (videoView != null) {
                    postProcessingModel = videoView.getCurrentRenderType();
                }

                Logger.info(logTag, "OnReceivedAd, allduration: " + alldructaion);
                // Reports the total ad duration first, then a second event with no payload;
                // listeners may rely on this order.
                dispatchEvent(302, 0, 0, "",
                        (new ParamsBuilder())
                                .put("adduration", alldructaion).build());
                dispatchEvent(500, 0, 0, "",
                        null);

                preAdState = PRE_AD_RECEIVED;

                // The ad may already be prepared before the info arrives. In that case start it
                // here on the handler thread, because onAdPrepared has already run and will not
                // start it.
                if (adManager != null) {
                    if (adManager.isAdPrepared()) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // If the app wants to decide on its own, hand it the prepared
                                // duration and let it call start; otherwise start the ad directly.
                                if (playerListener != null && playerListener.hasPreAdPreparedListener()) {
                                    playerListener.onPreAdPrepared(MediaPlayerManager.this,
                                            adManager.getAdDuration());
                                } else {
                                    preAdState = PRE_AD_PLAYERREADY;
                                    adManager.start();
                                }
                            }
                        });
                    }
                }

                // Stored only after the handler post is queued, so the posted runnable does not
                // read adDuration.
                adDuration = alldructaion;
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }
        }

        @Override
        public void onAdCompletion(int playDuration) {
            try {
                Logger.info(logTag, "OnAdCompletion ");

                // Release before restoring the render model, and set adManager to null so later
                // callbacks such as onAdPrepared see it as gone.
                preAdState = PRE_AD_COMPLETED;
                if (adManager != null) {
                    adManager.release();
                    adManager = null;
                }

                if (videoView != null) {
                    videoView.setPostProcessingModel(postProcessingModel);
                }

                dispatchEvent(
                        503,
                        0,
                        0,
                        "",
                        (new ParamsBuilder()).put("adloadingplayduration",
                                playDuration / 1000.0F)
                                .put("adloadingpetime",
                                        System.currentTimeMillis()).build());

                // false hands playback to the content.
                sendPlayingState(false);
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }
        }

        @Override
        public void onGetAdError(int error, boolean isVip, boolean noErrorCode) {
            Logger.error(logTag, "OnGetAdError pre ad: , error: " + error + ", isvip: " + isVip);
            try {
                if (playerListener != null) {
                    Logger.info(logTag, "ad receive errcode  = " + error);
                    playerListener.onInfo(MediaPlayerManager.this, 49, error);
                }

                // A fetch failure also ends the pre-roll. No manager is released here, since
                // nothing was played.
                adIsVip = isVip;
                preAdState = PRE_AD_COMPLETED;

                ParamsBuilder paramBuilder = new ParamsBuilder();
                // adcode is left out when the ad layer reports no meaningful code, so listeners
                // should treat a missing key as "no code", not as 0.
                if (!noErrorCode) {
                    paramBuilder.put("adcode", String.valueOf(error));
                }
                dispatchEvent(302, 0, 0, "", paramBuilder.build());

                // 广告失败要做的播放一系列操作
                sendPlayingState(false);
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }
        }

        @Override
        public void onPlayAdError(int error, int midadtype) {
            try {
                Logger.error(logTag, "OnPlayAdError error: " + error);

                preAdState = PRE_AD_COMPLETED;
                if (adManager != null) {
                    adManager.release();
                    adManager = null;
                }

                if (videoView != null) {
                    videoView.setPostProcessingModel(postProcessingModel);
                }

                dispatchEvent(
                        503,
                        0,
                        0,
                        "",
                        (new ParamsBuilder()).put("adloadingcode",
                                String.valueOf(error))
                                .put("adloadingpetime",
                                        System.currentTimeMillis()).build());

                // 广告失败要做的播放一系列操作
                sendPlayingState(false);
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }
        }

        @Override
        public boolean isNeedPlayAd() {
            Logger.info(logTag, "IsNeedPlayAd, state: " + mgrState);
            // Once the player has sought to the history point the ad would play over content, so
            // it is declined.
            return mgrState != MGR_STATE_SEEK;
        }

        @Override
        public void onAdPrepared(long allDuration) {
            // adManager is null after a completion, error or skip, so a late prepared callback is
            // ignored.
            if (adManager == null) {
                Logger.info(logTag, "OnAdPrepared, mVideoPreAdBase is null , state: " + mgrState);
                return;
            } else {
                Logger.info(logTag, "OnAdPrepared, mgrState: " + mgrState);
                try {
                    // 处理seek到某个点播放的广告准备好需要立即终止的流程
                    if (mgrState == MGR_STATE_SEEK) {
                        adManager.stop();
                        adManager.release();
                        adManager = null;
                        preAdState = PRE_AD_COMPLETED;
                        return;
                    }

                    dispatchEvent(501, 0, 0, "", null);
                    preAdState = PRE_AD_PREPARED;

                    // The app is asked only when the ad is not flagged as prepared yet; otherwise
                    // onReceivedAd already handles the callback, and this branch starts the ad
                    // directly.
                    if (playerListener != null && playerListener.hasPreAdPreparedListener()
                            && !adManager.isAdPrepared()) {
                        if (playerListener != null) {
                            playerListener.onPreAdPrepared(MediaPlayerManager.this, allDuration);
                        }
                    } else {
                        // Start is posted to the handler so the ad begins on the handler's thread,
                        // not inside the ad layer's callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                preAdState = PRE_AD_PLAYERREADY;
                                adManager.start();
                                dispatchEvent(502,
                                        0, 0, "", null);
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.printException(logTag, e);
                }
            }
        }

        @Override
        public void onAdStarted() {
        }

        @Override
        public void onClickSkip(final int skipType, final boolean isskipDirect,
                final boolean isWarnerVideo, final int playtime) {
            Logger.info(logTag, "OnClickSkip, isskipDirect: " + isskipDirect + " isWarnerVideo: "
                    + isWarnerVideo);

            try {
                // A direct skip ends the ad here. Otherwise the app decides, and with no listener
                // the ad keeps playing.
                if (isskipDirect) {
                    // 如果开始播放正片，停止前贴
                    if (adManager != null) {
                        adManager.release();
                        adManager = null;
                    }
                    if (videoView != null) {
                        // 前贴播放过渲染器变化
                        videoView.setPostProcessingModel(postProcessingModel);
                    }
                    preAdState = PRE_AD_COMPLETED;
                    sendPlayingState(false);
                } else {
                    if (playerListener != null) {
                        // 通知应用层广告切换
                        playerListener.onAdSkipClick(MediaPlayerManager.this, isWarnerVideo, playtime);
                    } else {
                        Logger.info(logTag, "OnClickSkip, skipClickListener is null, resume ad");
                    }
                }
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }
        }

        @Override
        public void onReturnClick(int clickType) {
            try {
                Logger.info(logTag, "OnReturnClick ");

                if (videoView != null) {
                    // 前贴播放过渲染器变化
                    videoView.setPostProcessingModel(postProcessingModel);
                }

                if (playerListener != null) {
                    playerListener.onAdReturnClick(MediaPlayerManager.this);
                }
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }
        }

        @Override
        public void onFullScreenClick() {
            Logger.info(logTag, "OnFullScreenClick ");

            if (playerListener != null) {
                playerListener.onAdFullScreenClick(MediaPlayerManager.this);
            }
        }

        @Override
        public void onExitFullScreenClick() {
            Logger.info(logTag, "OnExitFullScreenClick ");

            if (playerListener != null) {
                playerListener.onAdExitFullScreenClick(MediaPlayerManager.this);
            }
        }

        @Override
        public void onAdDownloadDone() {
            Logger.info(logTag, "OnAdDownloadDone, mMgrState: " + mgrState);
            try {
                // Set even when playManager is null, so a later step can see the ad is fully
                // downloaded.
                adDownloadDone = true;
                if (playManager == null) {
                    Logger.warn(logTag, "OnAdDownloadDone, download is null ,return");
                    return;
                }

                // Content preloading starts only after both the ad download is finished and the
                // player is prepared. isPreparedDownload keeps prepareMP4 from being called twice
                // for the same playId.
                if (mgrState == MGR_STATE_PREPARED) {
                    // 开始下载
                    Logger.info(logTag, "OnAdDownloadDone, start prepared download, mIsPreparedDownload: "
                            + isPreparedDownload);
                    if (!isPreparedDownload) {
                        isPreparedDownload = true;
                        playManager.prepareMP4(playId);
                        // 需要启动自研播放器缓冲才走这里
                        if (TVKMediaPlayerConfig.PlayerConfig.is_allow_preload_video.getValue()
                                && TVKPlayerStrategy.isSelfPlayerAvailable(context)
                                && !"system".equalsIgnoreCase(TVKMediaPlayerConfig.PlayerConfig.vod_player.getValue())) {
                            sendPlayingState(true);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }
        }

        @Override
        public void onAdEvent(int event, int arg) {
            if (playerListener != null) {
                // Event 11 is third-party ad playback. arg 1 maps to info 32 with value 1 (start);
                // any other arg maps to value 2 (end).
                if (11 == event) {
                    if (1 == arg) {
                        // 第三方广告开始播放
                        playerListener.onInfo(MediaPlayerManager.this,
                                32, 1);
                    } else {
                        // 第三方广告结束播放
                        playerListener.onInfo(MediaPlayerManager.this,
                                32, 2);
                    }
                }
            }
        }

        @Override
        public void onReceivedUrlTypes(HashMap<Integer, Object> urltypeMap) {
            try {
                // Entries are looked up by Integer keys 0..size-1. A map with other keys makes get
                // return null, which throws inside the try and only logs, so the remaining entries
                // are skipped.
                for (int i = 0; i < urltypeMap.size(); ++i) {
                    HashMap<String, String> aUrlType = (HashMap<String, String>) urltypeMap.get(i);
                    ParamsBuilder paramBuilder = new ParamsBuilder();
                    if (null != aUrlType.get("vid")) {
                        paramBuilder.put("adloadingvid",
                                aUrlType.get("vid"));
                    }
                    dispatchEvent(
                            13,
                            0,
                            0,
                            "",
                            paramBuilder
                                    .put("adloadingformat",
                                            ParseUtils.parseInt(
                                                    aUrlType
                                                            .get("format"),
                                                    0))
                                    .put("adloadingduration",
                                            ParseUtils.parseInt(
                                                    aUrlType
                                                            .get("duration"),
                                                    0) / 1000.0F)
                                    .put("adloadingindex", i)
                                    .build());
                }
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }
        }

        @Override
        public void onWarnerTipClick() {
            Logger.info(logTag, "OnWarnerTipClick");

            if (playerListener != null) {
                playerListener.onAdWarnerTipClick(MediaPlayerManager.this);
            } else {
                Logger.info(logTag, "OnWarnerTipClick, listener is null");
            }
        }

        @Override
        public void onAdPreparing() {
            // The call is posted so the app is notified on the handler thread; with no handler
            // nothing is sent.
            if (null != handler) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (playerListener != null) {
                            playerListener.onPreAdPreparing(MediaPlayerManager.this);
                        }
                    }
                });
            }
        }

        @Override
        public void onLandingViewClosed() {
            if (playerListener != null) {
                playerListener.onLandingViewClosed(MediaPlayerManager.this);
            }
        }

        @Override
        public void onFinishAd(int errCode) {
            if (playerListener != null) {
                playerListener.onFinishAd(MediaPlayerManager.this, errCode);
            }
        }

        @Override
        public void onSwitchAd(int what, Object extraObj, Object extraObj2) {
            if (playerListener != null) {
                playerListener.onSwitchAd(MediaPlayerManager.this, what, extraObj, extraObj2);
            }
        }

        @Override
        public Object onCustomCommand(String action, Object param) {
            return playerListener != null
                    ? playerListener.onAdCustomCommand(MediaPlayerManager.this, action, param) : null;
        }
    };

    private ITVKAdMgr.AdMgrListener adMgrListener = new ITVKAdMgr.AdMgrListener() {
        @Override
        public void onAdEvent(ITVKAdMgr.AdEvent event, ITVKAdMgr.AdType adType, int arg1, int arg2,
                Object obj) {
            if (adType == ITVKAdMgr.AdType.VIDEO_AD_TYPE_PRE) {
            }
            // Every ad-manager event, pre-roll type included, goes to onMidAdReceived.
            onMidAdReceived(event, adType, obj);
        }

        @Override
        public void onContentPause(ITVKAdMgr.AdType midtype) {
            if (player != null) {
                try {
                    player.pause();
                    dispatchEvent(5401, 0, 0, "", null);
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onContentResume(ITVKAdMgr.AdType midtype) {
            if (player != null) {
                try {
                    // The render surface is rebound before start because the ad may have used the
                    // view's surface.
                    player.updateRenderSurface(videoView);
                    player.start();
                    dispatchEvent(5402, 0, 0, "", null);

                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onContentPauseRequest(ITVKAdMgr.AdType midtype) {
            if (player != null) {
                try {
                    player.pause();
                    dispatchEvent(5401, 0, 0, "", null);

                } catch (Exception e) {
                    Logger.printException(logTag, e);
                }
            }
        }

        @Override
        public void onContentResumeRequest(ITVKAdMgr.AdType midtype) {
            if (player != null) {
                try {
                    player.updateRenderSurface(videoView);
                    player.start();
                    dispatchEvent(5402, 0, 0, "", null);

                } catch (Exception e) {
                    Logger.printException(logTag, e);
                }
            }
        }

        @Override
        public long getContentPositionMs(ITVKAdMgr.AdType midtype) {
            if (player != null) {
                try {
                    return player.getCurrentPositionMs();

                } catch (Exception e) {
                }
            }
            // Returns 0 when there is no player or the position cannot be read.
            return 0;
        }

        @Override
        public Object onCustomCommand(ITVKAdMgr.AdType midtype, String type, Object parameter) {
            return playerListener != null
                    ? playerListener.onAdCustomCommand(MediaPlayerManager.this, type, parameter) : null;
        }

        @Override
        public void onReceivedMidAdBreakTime(List<MidAdBreak> adItems2) {
            if (adItems2 != null) {
                // Replaces any earlier list of breaks; the values are copied field by field into
                // AdBreak.
                adItems = new ArrayList<AdBreak>();
                for (MidAdBreak adItem : adItems2) {
                    AdBreak adBreak = new AdBreak();
                    adBreak.adId = adItem.adId;
                    adBreak.breakTime = adItem.breakTime;
                    adBreak.adType = adItem.adType;
                    adBreak.playerType = adItem.playerType;
                    adBreak.adDuration = adItem.adDuration;
                    adItems.add(adBreak);
                }
                // adStatus ends up as the playerType of the last break, so the last entry decides
                // which player is used for all mid-rolls.
                for (AdBreak adTime : adItems) {
                    adStatus = adTime.playerType;
                    Logger.info(logTag, "OnReceivedMidAdBreakTime, breakTime: " + adTime.breakTime);
                }
                // 根据广告指定中插广告播放器
                if (adStatus == 1) {
                    TVKMediaPlayerConfig.AdConfig.instance.mid_ad_player = "soft_self";

                } else if (adStatus == 2) {
                    TVKMediaPlayerConfig.AdConfig.instance.mid_ad_player = "system";

                }
            }
        }
    };

    private AdBreak adController;

    /**
     * 后贴片广告的回调
     */
    private AdManager2.PostAdListener postRollAdListener = new AdManager2.PostAdListener()
    {
        /**
         * 后贴片广告：点击返回按钮
         */
        @Override
        public void onReturnClick(int playAdType) {
            try {
                Logger.info(logTag, "OnReturnClick post");

                // 还原后处理的状态
                if (null != videoView) {
                    // Every way out of the post-roll (return, error, skip, completion) puts back
                    // postProcessingModel, so the video view does not keep the ad's setting.
                    videoView.setPostProcessingModel(postProcessingModel);
                }

                if (null != playerListener)   {
                    playerListener.onAdReturnClick(MediaPlayerManager.this);
                }
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }
        }

        /**
         * 后贴片广告获取成功
         */
        @Override
        public void onReceivedAd(int taskId) {
            try {
                Logger.info(logTag, "OnReceivedAd, ");
                postAdState = 200003;
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }
        }

        /**
         * 后贴片广告播放异常
         */
        @Override
        public void onPlayAdError(int errorCode, int playAdType) {
            try {
                Logger.error(logTag, "OnPlayAdError error: " + errorCode);
                postAdState = 200006;

                // The ad manager is closed before the reference is dropped, so no later callback
                // can reach it through this field.
                if (adManager2 != null) {
                    adManager2.close();
                    adManager2 = null;
                }

                // 还原后处理的状态
                if (null != videoView) {
                    videoView.setPostProcessingModel(postProcessingModel);
                }

                // 正片仍在播放时等待，否则结束
                if (mgrState == 100006) {
                    Logger.error(logTag, "OnPlayAdError, player is running, so wait: mMgrState:" + mgrState);
                }
                else {
                    // resetDefault() runs before onCompletion, so the listener sees the manager
                    // already reset when it is told playback finished.
                    resetDefault();
                    if (null != playerListener)   {
                        playerListener.onCompletion(MediaPlayerManager.this);
                    }
                }
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }
        }

        /**
         * 后贴片广告获取失败
         */
        @Override
        public void onGetAdError(int errorCode) {
            try {
                Logger.error(logTag, "OnGetAdError post ad: , error: " + errorCode);
                postAdState = 200006;
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }
        }

        /**
         * 后贴片广告：进入全屏
         */
        @Override
        public void onFullScreenClick() {
            Logger.info(logTag, "OnFullScreenClick ");
            if (null != playerListener)   {
                playerListener.onAdFullScreenClick(MediaPlayerManager.this);
            }
        }

        /**
         * 后贴片广告：退出全屏
         */
        @Override
        public void onExitFullScreenClick() {
            Logger.info(logTag, "OnExitFullScreenClick ");
            if (null != playerListener)   {
                playerListener.onAdExitFullScreenClick(MediaPlayerManager.this);
            }
        }

        /**
         * 后贴片广告：点击跳过广告
         *
         * @param id
         * @param isSkipDirect 是否直接跳过广告
         * @param isWarnerVideo 是否维C视频
         * @param errorCode 透传给用户回调的参数
         */
        @Override
        public void onClickSkip(int id, boolean isSkipDirect, boolean isWarnerVideo, int errorCode) {
            try {
                Logger.info(logTag, "OnClickSkip, isskipDirect: " + isSkipDirect + " isWarnerVideo: " + isWarnerVideo);
                // A direct skip ends the post-roll like completion does: close, restore, reset,
                // report completion. An indirect skip is only forwarded to the listener with the
                // caller's error code.
                if (isSkipDirect) {
                    // 广告跳过
                    if (adManager2 != null) {
                        adManager2.close();
                        adManager2 = null;
                    }

                    postAdState = 200006;

                    // 还原后处理的状态
                    if (null != videoView) {
                        videoView.setPostProcessingModel(postProcessingModel);
                    }

                    resetDefault();
                    if (null != playerListener) {
                        playerListener.onCompletion(MediaPlayerManager.this);
                    }
                }
                else if(null != playerListener)   {
                    playerListener.onAdSkipClick(MediaPlayerManager.this, isWarnerVideo, errorCode);
                }
                else {
                    Logger.error(logTag, "OnClickSkip, lis is null, SkipAD");
                }
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }
        }

        @Override
        public void onAdNotify() {
        }

        /**
         * 后贴片广告准备完成
         *
         * @param duration 广告时长
         */
        @Override
        public void onAdPrepared(long duration) {
            try {

                Logger.info(logTag, "PostrollAd OnAdPrepared, mgrState: " + mgrState + ", duration: " + duration);
                // adManager2 is set to null by the error and skip paths. A prepared callback
                // arriving after that is ignored, so play() is never called on a closed manager.
                if (null == adManager2) {
                    Logger.info(logTag, "PostrollAd OnAdPrepared, mPostRollAdBase is null "
                            + ", state: " + mgrState);
                    return;
                }

                postAdState = 200004;

                // The post-roll is played or handed over only when the manager is in state 100007.
                // In any other state, the prepared ad just waits with postAdState 200004.
                if (mgrState == 100007)
                {
                    // If the listener claims post-roll handling, it decides when to play, and
                    // postAdState stays 200004. Otherwise the ad starts at once and the state
                    // moves to 200005.
                    if(null != playerListener && playerListener.handlesPostrollAd()) {
                        // 交给上层决定何时播放
                        playerListener.onPostrollAdPrepared(MediaPlayerManager.this, duration);
                        dispatchEvent(510, 0, 0, "", null);
                    }
                    else {
                        // 直接播放后贴片广告
                        adManager2.play();
                        postAdState = 200005;
                    }
                }

                dispatchEvent(5308, 0, 0, "", null);
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }

        }

        /**
         * 后贴片广告播完
         */
        @Override
        public void onAdCompletion(int playAdType) {
            try {
                Logger.info(logTag, "OnAdCompletion post");
                // 还原后处理的状态
                if (null != videoView) {
                    videoView.setPostProcessingModel(postProcessingModel);
                }

                resetDefault();
                if (null != playerListener) {
                    playerListener.onCompletion(MediaPlayerManager.this);
                }
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }
        }

        /**
         * 后贴片广告：点击"维C tips" 按钮
         */
        @Override
        public void onWarnerTipClick() {
            Logger.info(logTag, "OnWarnerTipClick");
            if(null != playerListener)   {
                playerListener.onAdWarnerTipClick(MediaPlayerManager.this);
            }
            else {
                Logger.info(logTag, "OnWarnerTipClick, listener is null");
            }
        }

        /**
         * 后贴片广告：准备播放的通告，转到主线程
         */
        @Override
        public void onAdPreparing() {
            // The preparing notice is posted onto the handler's thread. If handler is null, the
            // listener is never told.
            if(null != handler)   {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(null != playerListener)   {
                            playerListener.onPostrollAdPreparing(MediaPlayerManager.this);
                        }

                    }
                });
            }
        }

        /**
         * 后贴片广告：落地页关闭
         */
        @Override
        public void onLandingViewClosed() {
            if (null != playerListener)   {
                playerListener.onLandingViewClosed(MediaPlayerManager.this);
            }
        }

        /**
         * 后贴片广告的自定义命令
         */
        @Override
        public Object onCustomCommand(String command, Object arg) {
            if(null != playerListener)   {
                return playerListener.onAdCustomCommand(MediaPlayerManager.this, command, arg);
            }

            return null;
        }
    };

    private boolean accurateStartEnabled = false;
    // 中插广告开始时正片的位置
    private long preparingPosition = 0L;
    private int lastMidAdState = 200001;


    /**
     * 中插广告的回调
     */
    private PauseAdManager.MidRollAdListener midRollAdListener = new PauseAdManager.MidRollAdListener()
    {
        /**
         * 中插广告获取成功
         */
        @Override
        public void onReceivedMidAd(List<String> urls, long duration, long countdown) {
            Logger.info(logTag, "OnReceivedMidAd, ");
            midAdState = 200003;
            // The countdown is reported on receipt only when adStatus is 0. In pause mode it is
            // reported from onMidAdPrepared instead, and only for a positive countdown.
            if (null != playerListener && adStatus == 0) {
                playerListener.onMidAdStartCountdown(MediaPlayerManager.this, countdown, duration);
            }
        }

        /**
         * 中插广告获取失败
         */
        @Override
        public void onGetMidAdError(int errorCode, boolean isContinuous) {
            Logger.error(logTag, "OnGetMidAdError post ad: , error: " + errorCode);
            try {
                midAdState = 200006;
                // After any mid-roll end (fetch error, play error, completion, skip),
                // lastMidAdState goes back to 200001 while midAdState records 200006.
                lastMidAdState = 200001;

                adSkipped = false;

                // The mid-roll manager is released and set to null. onAdCountDownCompletion checks
                // for null and does nothing once it is gone.
                if (null != midAd) {
                    midAd.release();
                    midAd = null;
                }
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }
        }

        /**
         * 中插广告播放错误
         */
        @Override
        public void onPlayMidAdError(int errorCode, int playAdType) {
            try {
                Logger.error(logTag, "OnPlayMidAdError error: " + errorCode);
                midAdState = 200006;
                lastMidAdState = 200001;

                try {
                    if (adStatus != 0) {
                        // Playback resumes only from manager state 100005 or 100006. In any other
                        // state the player is left untouched and only a log line is written, so a
                        // mid-roll error never starts a player the manager is not ready to run.
                        if (mgrState != 100005 && mgrState != 100006)
                        {
                            Logger.info(logTag, "OnPlayMidAdError, mgr state error, so wait!, state: " + mgrState);
                        }
                        else {
                            mgrState = 100006;
                            accurateStartEnabled = false;

                            // adSkipped is true only when the player was already pausing at the
                            // mid-roll countdown's end. In that case the player is left paused
                            // here rather than restarted behind the user's back. The flag is
                            // cleared right after, whatever branch ran.
                            if (!adSkipped) {
                                // 恢复正片的渲染并继续播放
                                player.updateRenderSurface(videoView);
                                player.start();
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.info(logTag, "OnPlayMidAdError, Resume exception: " + ex.toString());
                }

                adSkipped = false;

                if (null != midAd) {
                    midAd.release();
                    midAd = null;
                }

                if(null != playerListener)   {
                    playerListener.onMidAdPlayCompleted(MediaPlayerManager.this);
                }

                // Message 900009 is sent only when adStatus is 0, the mode in which the countdown
                // end stopped the player and set it to null. In pause mode, resuming happens in
                // place above instead.
                if(adStatus == 0) {
                    MessageUtils.sendMessage(handler, 900009, 0, 0, null);
                }

                dispatchEvent(5304, 0, 0, "", null);
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }
        }

        /**
         * 中插广告准备完成
         */
        @Override
        public void onMidAdPrepared(long countdown, long duration) {
            Logger.info(logTag, "OnMidAdPrepared, mgrState: " + mgrState + ", countdown: " + countdown + ", duraton: " + duration);
            try {
                midAdState = 200004;

                // 通知上层获取到广告
                dispatchEvent(5305, 0, 0, "", null);

                if (null != playerListener && countdown > 0L && adStatus != 0) {
                    playerListener.onMidAdStartCountdown(MediaPlayerManager.this, countdown, duration);
                }
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }
        }

        /**
         * 中插广告倒计时更新
         */
        @Override
        public void onMidAdCountdown(long countdown) {
            // lastProgressTime keeps every countdown value, including zero or negative ones. The
            // listener is only told about positive values.
            lastProgressTime = countdown;
            if (null != playerListener && countdown > 0L) {
                playerListener.onMidAdCountdown(MediaPlayerManager.this, countdown);
            }
        }

        /**
         * 中插广告倒计时结束
         */
        @Override
        public void onAdCountDownCompletion() {
            try {
                if (null != midAd) {
                    dispatchEvent(5306, 0, 0, "", null);

                    // When the ad manager reports continue-playing, the main player is neither
                    // paused nor stopped. The UI is told the video is prepared, then told the
                    // countdown has ended.
                    if (midAd.isContinuePlaying())
                    {
                        Logger.info(logTag, "OnAdCountDownCompletion, IsContinuePlaying, notify UI");

                        if(null != playerListener)   {
                            playerListener.onVideoPrepared(MediaPlayerManager.this);
                        }

                        if(null != playerListener)   {
                            playerListener.onMidAdEndCountdown(MediaPlayerManager.this, midAd.getMidAdInfo());
                        }

                    }
                    else {
                        if(null != player) {
                            // With adStatus 0 the main player is stopped and dropped. Its position
                            // is saved first in preparingPosition, because it can no longer be
                            // read once player is null.
                            if (adStatus == 0) {
                                // 记录进度后关闭当前播放器
                                preparingPosition = player.getCurrentPositionMs();
                                player.stop();
                                player = null;

                                // 100003 marks that no main player is live. The mid-roll resume
                                // checks accept only 100005 or 100006, so they will not call
                                // start() on the null player.
                                mgrState = 100003;
                                Logger.info(logTag, "MidAd OnAdCountDownCompletion, close current player.");
                            }
                            else {
                                long position = player.getCurrentPositionMs();
                                preparingPosition = position;
                                // If the user had already paused, the ad still runs but adSkipped
                                // remembers it. That way completion, error and skip do not resume
                                // playback.
                                if(player.isPausing()){
                                    Logger.info(logTag, "OnAdCountDownCompletion, pause state, position: " + position + ", breakPosition: " + (adController != null ? adController.breakTime : 0));
                                    adSkipped = true;
                                } else {
                                    Logger.info(logTag, "OnAdCountDownCompletion, start mid ad, position: " + position + ", breakPosition: " + (adController != null ? adController.breakTime : 0));
                                    try {
                                        // A failing pause is only logged. The listener and event
                                        // 5303 still fire, so the ad flow proceeds even if the
                                        // main player keeps running.
                                        player.pause();
                                    } catch (Exception e) {
                                        Logger.info(logTag, "OnAdCountDownCompletion, pause exception: " + e.toString());
                                    }
                                }
                            }
                        }
                        else {
                            Logger.info(logTag, "OnAdCountDownCompletion, start mid ad, mediaplayer is null");
                        }

                        if(null != playerListener) {
                            playerListener.onMidAdEndCountdown(MediaPlayerManager.this, midAd.getMidAdInfo());
                        }

                        dispatchEvent(5303, 0, 0, "", null);
                     }
                }
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }
        }

        /**
         * 中插广告播放完成
         */
        @Override
        public void onMidAdCompletion(int playAdType) {
            try {
                Logger.info(logTag, "OnMidAdCompletion, mgrState: " + mgrState);
                midAdState = 200006;
                lastMidAdState = 200001;

                // Resuming the main player applies only in pause mode. In close mode the player
                // was already stopped, and the message below handles continuation.
                if (adStatus != 0) {

                    try {
                        if (mgrState != 100005 && mgrState != 100006)
                        {
                            Logger.info(logTag, "OnMidAdCompletion, mgr state error, so wait!, state: " + mgrState);
                        }
                        else {
                            mgrState = 100006;
                            accurateStartEnabled = false;

                            if (!adSkipped) {
                                // 恢复正片的渲染并继续播放
                                player.updateRenderSurface(videoView);
                                player.start();
                            }
                        }
                    } catch (Exception ex) {
                        Logger.info(logTag, "OnMidAdCompletion, Resume exception: " + ex.toString());
                    }
                }

                adSkipped = false;

                // 广告播放完成
                if (null != midAd) {
                    midAd.release();
                    midAd = null;
                }

                if(null != playerListener)   {
                    playerListener.onMidAdPlayCompleted(MediaPlayerManager.this);
                }

                if(adStatus == 0) {
                    MessageUtils.sendMessage(handler, 900009, 0, 0, null);
                }

                dispatchEvent(5304, 0, 0, "", null);
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }
        }

        /**
         * 中插广告开始播放
         */
        @Override
        public void onMidAdStartPlay() {
            // The state moves to 200005 only from 200004, so repeated start calls, or calls before
            // prepare, leave the state unchanged.
            if(midAdState == 200004) {
                Logger.info(logTag, "mid ad start play.");
                midAdState = 200005;
            }
        }

        @Override
        public void onAdNotify() {

        }

        /**
         * 中插广告：点击跳过广告
         *
         * @param id
         * @param isSkipDirect 是否直接跳过广告
         * @param isWarnerVideo 是否是维C视频
         */
        @Override
        public void onClickSkip(int id, boolean isSkipDirect, boolean isWarnerVideo) {
            try {
                Logger.info(logTag, "OnClickSkip, isskipDirect: " + isSkipDirect + " isWarnerVideo: " + isWarnerVideo);
                if (isSkipDirect) {
                    // 广告跳过
                    if (null != midAd) {
                        midAd.release();
                        midAd = null;
                    }
                    midAdState = 200006;
                    lastMidAdState = 200001;

                    if (adStatus == 0) {
                        MessageUtils.sendMessage(handler, 900009, 0, 0, null);
                    }
                    else {
                        try {
                            // On a direct skip in pause mode, the state is set to 100006 without
                            // the 100005/100006 check used by completion and error.
                            mgrState = 100006;
                            accurateStartEnabled = false;

                            if (!adSkipped) {
                                // 恢复正片的渲染并继续播放
                                player.updateRenderSurface(videoView);
                                player.start();
                            }
                        } catch (Exception ex) {
                            Logger.info(logTag, "OnMidAdCompletion, Resume exception: " + ex.toString());
                        }
                    }

                    adSkipped = false;

                    if(null != playerListener)   {
                        playerListener.onMidAdPlayCompleted(MediaPlayerManager.this);
                    }

                    // 通知广告播放完成
                    dispatchEvent(5304, 0, 0, "", null);
                } else if (null != playerListener)   {
                    // 用户回调
                    playerListener.onAdSkipClick(MediaPlayerManager.this, isWarnerVideo, 0);
                } else {
                    Logger.error(logTag, "OnClickSkip, lis is null, SkipAD");
                }
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }

        }

        /**
         * 中插广告：点击返回按钮
         */
        @Override
        public void onReturnClick(int playAdType) {
            try {
                Logger.info(logTag, "OnReturnClick post");
                if (null != playerListener)   {
                    playerListener.onAdReturnClick(MediaPlayerManager.this);
                }
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }

        }

        /**
         * 中插广告：点击"全屏"按钮
         */
        @Override
        public void onFullScreenClick() {
            Logger.info(logTag, "OnFullScreenClick ");

            if (null != playerListener) {
                playerListener.onAdFullScreenClick(MediaPlayerManager.this);
            }
        }

        /**
         * 中插广告：点击"退出全屏"按钮
         */
        @Override
        public void onExitFullScreenClick() {
            Logger.info(logTag, "OnExitFullScreenClick ");

            if (null != playerListener) {
                playerListener.onAdExitFullScreenClick(MediaPlayerManager.this);
            }
        }

        /**
         * 中插广告：点击"维C tips" 按钮
         */
        @Override
        public void onWarnerTipClick() {
            Logger.info(logTag, "OnWarnerTipClick");

            if (null != playerListener)   {
                playerListener.onAdWarnerTipClick(MediaPlayerManager.this);
            }
            else {
                Logger.info(logTag, "OnWarnerTipClick, listener is null");
            }
        }

        /**
         * 中插广告：落地页关闭
         */
        @Override
        public void onLandingViewClosed() {
            if(null != playerListener)   {
                playerListener.onLandingViewClosed(MediaPlayerManager.this);
            }
        }

        /**
         * 中插广告的自定义命令
         */
        @Override
        public Object onCustomCommand(String command, Object arg) {
            if(null != playerListener)   {
                return playerListener.onAdCustomCommand(MediaPlayerManager.this, command, arg);
            }

            return null;
        }
    };

    private boolean autoPlayFlag = false;
    private PlayerPlugin bossCmdReporter = null;
    private PlayerPlugin bossVvReporter = null;
    private PlayerPlugin bufferPlugin = null;
    private boolean isForceBuffer = false;
    private boolean isLoadingReported = false;
    private FormatHelper formatHelper;
    private int lastErrorCode;
    private PluginManager pluginManager;

    private OverlayAdController.AdListener loopAdListener = new OverlayAdController.AdListener() {
        @Override
        public void onReceivedAd(List<AdItem> list, long seekTime) {
            Logger.info(MediaPlayerManager.this.logTag, "loop ad, onReceivedAd mLoopAdState:" + MediaPlayerManager.this.loopAdState);
            // Ads are accepted only while the loop ad request is pending (200002); late responses
            // in other states are ignored.
            if (200002 == MediaPlayerManager.this.loopAdState) {
                // An empty ad list resets the loop ad state to 200001 without starting playback.
                if (list == null || list.isEmpty()) {
                    Logger.error(MediaPlayerManager.this.logTag, "loop ad, adPlayUrlList is empty");
                    MediaPlayerManager.this.loopAdState = 200001;
                    return;
                }
                MediaPlayerManager.this.loopAdState = 200005;
                MediaPlayerManager.this.adItems2 = list;
                Logger.info(MediaPlayerManager.this.logTag, "loop ad, StartPlayByUrl:" + MediaPlayerManager.this.adItems2.get(0).getUrl());
                if (TVKFactoryManager.getPlayManager() != null) {
                    // The first ad is started and then removed, so adItems2 afterwards holds only
                    // the ads still to play. If no play manager exists the state is still 200005
                    // but nothing plays.
                    MediaPlayerManager.this.playId = TVKFactoryManager.getPlayManager().StartPlayByUrl(0, 3, 3, "", "", 0, false, TVKCommParams.getStaGuid(), 0, 0, MediaPlayerManager.this.adItems2.get(0).getUrl());
                    MediaPlayerManager.this.adItems2.remove(0);
                    MediaPlayerManager.this.startTime = seekTime;
                }
            }
        }

        @Override
        public void onGetAdError(int errCode, boolean isLoopRequest) {
            Logger.info(MediaPlayerManager.this.logTag, "onGetAdError(), loop ad, onGetAdError, mLoopAdState = " + MediaPlayerManager.this.loopAdState);
            // On ad error during a pending loop request the main video is started directly instead
            // of the ad.
            if (200002 == MediaPlayerManager.this.loopAdState) {
                MediaPlayerManager.this.loopAdState = 200006;
                try {
                    int usecache;
                    Logger.info(MediaPlayerManager.this.logTag, "onGetAdError(), startOnlineOrOfflinePlay, vid = " + MediaPlayerManager.this.currentVideoInfo.getVid());

                    // A missing or non-numeric "usecacheflag" is parsed as 0.
                    usecache = ParseUtils.parseInt(MediaPlayerManager.this.currentVideoInfo.getConfigMapValue("usecacheflag", ""), 0);
                    MediaPlayerManager.this.playId = MediaPlayerManager.this.playManager.startOnlineOrOfflinePlay(MediaPlayerManager.this.context, 3, MediaPlayerManager.this.currentVideoInfo.getCid(), MediaPlayerManager.this.currentVideoInfo.getVid(), MediaPlayerManager.this.definition, MediaPlayerManager.this.currentVideoInfo.isNeedCharge(), false, usecache, MediaPlayerManager.this.downloadListener, MediaPlayerManager.this.playerVideoInfo.getProxyExtraMap(), MediaPlayerManager.this.currentVideoInfo.getExtraRequestParamsMap());
                    MediaPlayerManager.this.setPreloadInfo2Download(MediaPlayerManager.this.playId);
                } catch (Throwable e) {
                    Logger.error(MediaPlayerManager.this.logTag, "onGetAdError, download start failed, " + e.toString());
                    MediaPlayerManager.this.notifyError(200, 111001, 0, (int) MediaPlayerManager.this.startPosition, "", null);
                }
            }
        }

        @Override
        public Object onAdCustomCommand(String command, Object param) {
            if (MediaPlayerManager.this.playerListener != null) {
                return MediaPlayerManager.this.playerListener.onAdCustomCommand(MediaPlayerManager.this, command, param);
            }
            return null;
        }
    };
    private ITVKPlayerBase.IPlayerBaseCallBack playerCallBack = new ITVKPlayerBase.IPlayerBaseCallBack() {
        @Override
        public void onEvent(int msg, int what, int arg2, Object extra) {
            // Player events are forwarded to the handler so they are handled on its thread, not
            // the player's callback thread.
            MessageUtils.sendMessage(MediaPlayerManager.this.handler, msg, what, arg2, extra);
        }
    };
    private ITVKPlayerBase.EncryptFileCallBack encryptFileCallBack = new ITVKPlayerBase.EncryptFileCallBack() {

        @Override
        public long openFile(String path) {
            // On failure the open returns 0 as the handle.
            long nOpenHandle = 0;
            try {
                return TVKFactoryManager.getEncryptFileIO().decryptIOOpen(path);
            } catch (Exception e) {
                Logger.printException(MediaPlayerManager.this.logTag, e);
                return nOpenHandle;
            }
        }

        @Override
        public long readFile(String path, byte[] buffer, int bufferLen, long offset) {
            // A failed read reports 0 bytes read.
            long nReadLen = 0;
            try {
                nReadLen = TVKFactoryManager.getEncryptFileIO().decryptIORead(path, buffer, bufferLen, offset);
            } catch (Exception e) {
                Logger.printException(MediaPlayerManager.this.logTag, e);
            }
            return nReadLen;
        }

        @Override
        public long closeFile(String path) {
            long nRetCode = 0;
            try {
                return TVKFactoryManager.getEncryptFileIO().decryptIOClose(path);
            } catch (Exception e) {
                Logger.printException(MediaPlayerManager.this.logTag, e);
                return nRetCode;
            }
        }
    };
    private ITVKPlayerBase.CaptureCallBack captureCallBack = new ITVKPlayerBase.CaptureCallBack() {
        @Override
        public void onCaptureSucceed(int requestId, long videoRatio, int width, int height, Bitmap bitmap, long times) {
            Logger.info(MediaPlayerManager.this.logTag, "onCaptureSucceed , id: " + requestId + ", width: " + width + " height: " + height + ", times: " + times);
            if (MediaPlayerManager.this.playerListener != null) {
                MediaPlayerManager.this.playerListener.onCaptureImageSucceed(MediaPlayerManager.this, requestId, width, height, bitmap);
            }
        }

        @Override
        public void onCaptureFailed(int requestId, int errCode) {
            Logger.error(MediaPlayerManager.this.logTag, "onCaptureFailed , id: " + requestId + ", errCode: " + errCode);
            if (MediaPlayerManager.this.playerListener != null) {
                MediaPlayerManager.this.playerListener.onCaptureImageFailed(MediaPlayerManager.this, requestId, errCode);
            }
        }
    };

    private SecondBufferChecker.PreloadCallback secondBufferListener = new SecondBufferChecker.PreloadCallback() {

        @Override
        public void onSecondBufferStart(final long bufferstime, final long position) {
            MediaPlayerManager.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    int seIntreason = 0;
                    // The reason is read only for a valid play id; otherwise 0 is reported.
                    if (!(MediaPlayerManager.this.playManager == null || MediaPlayerManager.this.playId <= 0)) {
                        seIntreason = MediaPlayerManager.this.playManager.getPlayPropertyInfo(MediaPlayerManager.this.playId, 1);
                    }
                    long checkTm = (long) TVKMediaPlayerConfig.PlayerConfig.secondbuffer_time_duration.getValue().intValue();
                    // For "uhd" and "fhd" the check time is doubled, e.g. a configured 5000
                    // becomes 10000.
                    if (MediaPlayerManager.this.definition.equals("uhd") || MediaPlayerManager.this.definition.equals("fhd")) {
                        checkTm = (long) (TVKMediaPlayerConfig.PlayerConfig.secondbuffer_time_duration.getValue().intValue() * 2);
                    }
                    Logger.info(MediaPlayerManager.this.logTag, "secondbuffercheck, second buffer start.");
                    MediaPlayerManager.this.dispatchEvent(111, 0, 0, "", new ParamsBuilder().put("seconfbufferreason", Integer.valueOf(seIntreason)).put("seconfbufferposition", Long.valueOf(position)).put("seconfbufferduration", Long.valueOf(getPlayDuration())).put("seconfbufferstime", Long.valueOf(bufferstime)).put("checktime", Long.valueOf(checkTm)).build());
                    if (MediaPlayerManager.this.playManager != null) {
                        MediaPlayerManager.this.playManager.setPlayingState(MediaPlayerManager.this.playId, 4);
                    }
                    // The force-buffer flag is set inside the posted runnable, while the stop and
                    // seek callbacks set it immediately on the calling thread.
                    MediaPlayerManager.this.isForceBuffer = true;
                }
            });
        }

        @Override
        public void onSecondBufferStop(long bufferstime) {
            MediaPlayerManager.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    MediaPlayerManager.this.dispatchEvent(112, 0, 0, "", new ParamsBuilder().put("seconfbufferetime", Long.valueOf(System.currentTimeMillis())).build());
                }
            });
            Logger.info(MediaPlayerManager.this.logTag, "secondbuffercheck, second buffer stop.");
            MediaPlayerManager.this.isForceBuffer = false;
        }

        @Override
        public void onSeekBufferStart(long tmLength) {
            MediaPlayerManager.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    MediaPlayerManager.this.dispatchEvent(114, 0, 0, "", null);
                }
            });
            Logger.info(MediaPlayerManager.this.logTag, "secondbuffercheck, seek buffer start.");
            MediaPlayerManager.this.isForceBuffer = true;
        }

        @Override
        public void onSeekBufferStop(long tmLength) {
            MediaPlayerManager.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    MediaPlayerManager.this.dispatchEvent(115, 0, 0, "", null);
                }
            });
            Logger.info(MediaPlayerManager.this.logTag, "secondbuffercheck, seek buffer stop.");
            MediaPlayerManager.this.isForceBuffer = false;
        }

        @Override
        public long getPlayPosition() {
            // Returns 0 when there is no player or reading the position throws.
            long pos = 0;
            try {
                if (MediaPlayerManager.this.player != null) {
                    return MediaPlayerManager.this.player.getCurrentPositionMs();
                }
            } catch (Exception e) {
                Logger.printException(MediaPlayerManager.this.logTag, e);
            }
            return pos;
        }

        @Override
        public long getPlayDuration() {
            long duration = 0;
            try {
                if (MediaPlayerManager.this.player != null) {
                    duration = MediaPlayerManager.this.player.getDurationMs();
                }
            } catch (Exception e) {
                Logger.printException(MediaPlayerManager.this.logTag, e);
            }
            return duration;
        }

    };
    private SecondBufferTimer.NetworkCheckCallback secondBufferTimerListener = new SecondBufferTimer.NetworkCheckCallback() {
        @Override
        public void onBufferPercent(int percent) {
            Logger.info(MediaPlayerManager.this.logTag, "secondbufferTimer, percent:" + percent);

            // The network check is requested only when the buffer percent reaches the configured
            // threshold and the check is enabled.
            if (percent >= TVKMediaPlayerConfig.PlayerConfig.secondbuffer_time_percent.getValue().intValue()) {
                if (TVKMediaPlayerConfig.PlayerConfig.secondbuffer_check_network_enable.getValue().booleanValue()) {
                    // ask the handler to check the network while buffering takes too long
                    MessageUtils.sendMessage(MediaPlayerManager.this.handler, 900010, 0, 0, 0);
                }
            }
        }
    };
    private DeviceStateReceiver.HeadsetListener headsetReceiver = new DeviceStateReceiver.HeadsetListener() {
        @Override
        public void onWiredHeadset(Context ctx, boolean plugged) {
            Logger.info(MediaPlayerManager.this.logTag, "receiver , wire headset : " + (plugged ? "connected" : "disconnected"));
            MediaPlayerManager.this.onHeadPhonePlug(0, plugged);
        }

        @Override
        public void onBluetoothHeadset(Context ctx, boolean plugged) {
            Logger.info(MediaPlayerManager.this.logTag, "receiver , bluetooth headset : " + (plugged ? "connected" : "disconnected"));
            MediaPlayerManager.this.onHeadPhonePlug(1, plugged);
        }

        @Override
        public void onNetworkChanged(final Context ctx) {
            Logger.info(MediaPlayerManager.this.logTag, "receiver , network state change");
            try {
                // Network and device info are refreshed on the pool thread; the switch handling
                // below runs right away without waiting for that refresh.
                MessageUtils.threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CpuUtils.updateNetworkState(MediaPlayerManager.this.context);
                        } catch (Exception e2) {
                            Logger.error("MediaPlayerMgr", e2.toString());
                        }
                        CpuUtils.updateDeviceInfo(ctx);
                    }
                });
            } catch (OutOfMemoryError e3) {
                Logger.error("MediaPlayerMgr", e3.toString());
            }
            MediaPlayerManager.this.handleNetworkSwitch(ctx);
        }
    };


    public MediaPlayerManager(Context context, ITVKVideoViewBase videoView) {
        // A random suffix makes log lines of different manager instances distinguishable.
        this.logTag = "MediaPlayerMgr" + new Random().nextInt();
        Logger.info(this.logTag, "Create TVKMediaPlayerManager, version: " + BaseInfo.getPlayerVersion());
        this.mgrState = 100001;
        this.preAdState = 200001;
        this.midAdState = 200001;
        this.postAdState = 200001;
        this.lastErrorCode = 100001;
        // The application context is kept, not the caller's, so an Activity is not held by the
        // manager.
        this.context = context.getApplicationContext();
        this.userInfo = new TVKUserInfo();
        this.playerListener = new PlayerListener();
        this.formatHelper = new FormatHelper();
        // Only TVKPlayerVideoView is used; any other view implementation is treated as no view.
        if (videoView == null || !(videoView instanceof TVKPlayerVideoView)) {
            this.videoView = null;
        } else {
            this.videoView = (TVKPlayerVideoView) videoView;
        }
        if (this.videoView != null) {
            this.videoView.addViewCallBack(this.videoViewCallBack);
        }
        this.pluginManager = new PluginManager();
        ReportPlugin feitianReporter = BossReportManager.getCustomReportManager().createReport(this.context.getApplicationContext(), "feitian_report");
        if (feitianReporter != null && this.pluginManager != null) {
            this.pluginManager.addPlugin((PlayerPlugin) feitianReporter);
        }
        ReportPlugin defaultReporter = BossReportManager.getCustomReportManager().createReport(this.context.getApplicationContext(), "private_report");
        if (defaultReporter != null && this.pluginManager != null) {
            this.pluginManager.addPlugin((PlayerPlugin) defaultReporter);
        }
        this.headsetMonitor = new PlayerThreadHolder(this.context, this.headsetReceiver);
        MessageUtils.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                CpuUtils.updateDeviceInfo(MediaPlayerManager.this.context);
            }
        });
    }

    @Override
    public synchronized void openMediaPlayer(Context context, TVKUserInfo user, TVKPlayerVideoInfo info, String definition, long startPosition, long endPosition) {
        // Authorization is checked before the state so an unauthorized open reports 111005 even in
        // a wrong state.
        if (!AuthWrapper.isAuthorized()) {
            Logger.error(this.logTag, "OpenMediaPlayer fail, because unAuthorized or authorized failed!");
            notifyError(200, 111005, 0, 0, "", null);
        } else if (this.mgrState != 100001) {
            Logger.error(this.logTag, "OpenMediaPlayer, state error: " + this.mgrState);
            notifyError(200, 111003, 0, 0, "", null);
        } else {
            if (context != null) {
                this.context = context.getApplicationContext();
            }
            EffectChecker.applyProxyExtraParams(info);
            if (info != null) {
                EffectChecker.applyConfigParams(info);
            }
            // For live play (type 1) a "live_playbacktime" config entry replaces any
            // "playbacktime" request parameter and is then removed from the config map, so it is
            // applied only once.
            if (info != null && info.getPlayType() == 1 && info.configMapContainsKey("live_playbacktime")) {
                // The old request value is removed first so the config value is the only one sent.
                info.getExtraRequestParamsMap().remove("playbacktime");
                String playBackTime = info.getConfigMapValue("live_playbacktime", "");
                // A value longer than 10 digits is taken as milliseconds and divided down to
                // seconds, e.g. "1700000000123" becomes "1700000000"; 10 digits or fewer pass
                // through unchanged. A non-numeric value this long makes Long.parseLong throw
                // NumberFormatException out of openMediaPlayer.
                if (playBackTime.length() > 10) {
                    playBackTime = String.valueOf(Long.parseLong(playBackTime) / 1000);
                }
                Logger.warn(this.logTag, "configMap playBackTime ==" + playBackTime);
                info.addExtraRequestParamsMap("playbacktime", playBackTime);
                info.removeConfigMap("live_playbacktime");
            }
            initHandler();
            if (user != null) {
                this.cdnHttpHeaders = user.getCdnHttpHeader();
            }
            // The handler must exist, so initHandler must run before this check.
            if (EffectChecker.isParamValid(this.context, info) && this.handler != null && this.playerListener != null && this.playerListener.isValid()) {
                if (user == null) {
                    user = new TVKUserInfo();
                }
                // Negative start and end positions are clamped to 0.
                this.startPosition = startPosition > 0 ? startPosition : 0;
                this.audioPrePlayStart = this.startPosition;
                this.endPosition = endPosition > 0 ? endPosition : 0;
                this.playerVideoInfo = info;
                this.userInfo = user;
                initPlugins(info);
                // The quality reporter is created at most once per manager and only when this open
                // is not an auto-play or already-reported loading.
                if (this.bufferPlugin == null && !this.isLoadingReported && !this.autoPlayFlag && this.pluginManager != null) {
                    this.bufferPlugin = BossReportManager.getQualityReportManager().createQualityReport(this.context, null);
                    if (this.bufferPlugin != null) {
                        ((BasicReport) this.bufferPlugin).setSpeedCallback(new BasicReport.SpeedCallback() {
                            @Override
                            public int getSpeed() {
                                return MediaPlayerManager.this.getDownloadSpeed(2);
                            }
                        });
                        this.pluginManager.addPlugin(this.bufferPlugin);
                    }
                }
                // Play types not listed leave bossCmdReporter null, and that null is still handed
                // to addPlugin.
                if (!(this.bossCmdReporter != null || this.isLoadingReported || this.autoPlayFlag || this.pluginManager == null)) {
                    switch (this.playerVideoInfo.getPlayType()) {
                        case 1:
                            this.bossCmdReporter = BossReportManager.getBossReportManager().createBossReport(this.context, "boss_cmd_live");
                            break;
                        case 2:
                        case 3:
                            this.bossCmdReporter = BossReportManager.getBossReportManager().createBossReport(this.context, "boss_cmd_vod");
                            break;

                        case 4:
                        case 5:
                            this.bossCmdReporter = BossReportManager.getBossReportManager().createBossReport(this.context, "boss_cmd_vod");
                            break;
                        case 8:
                            this.bossCmdReporter = BossReportManager.getBossReportManager().createBossReport(this.context, "boss_cmd_loop");
                            break;
                    }
                    this.pluginManager.addPlugin(this.bossCmdReporter);
                }
                // The vv reporter is created once and then reused across opens.
                if (this.bossVvReporter == null) {
                    this.bossVvReporter = BossReportManager.getBossReportManager().createBossReport(this.context, "boss_cmd_vv");
                    this.pluginManager.addPlugin(this.bossVvReporter);
                }
                // The play id is built before definition, ad and state fields are reset, using the
                // raw startPosition argument rather than the clamped field.
                final String pid = generatePlayId(this.isLoadingReported || this.autoPlayFlag, startPosition, this.userInfo, this.playerVideoInfo);
                // The chosen definition is stored on the manager and also kept in lastDef only for
                // the log line below.
                String lastDef = this.definition = TVKPlayerStrategy.getPlayerDef(this.context, info, definition);
                this.adDownloadDone = false;
                this.isPreparedDownload = false;
                this.lastErrorCode = 100001;
                this.duration = 0L;
                // The headers read from the user above are cleared here, so after this point
                // cdnHttpHeaders is always null for this open.
                this.cdnHttpHeaders = null;
                // Auto-play opens are counted as loading reported once, which keeps the buffer and
                // boss cmd reporters from being created on the following opens.
                if (!this.isLoadingReported && this.autoPlayFlag) {
                    this.isLoadingReported = true;
                }
                if (this.videoView != null) {
                    this.videoView.addViewCallBack(this.videoViewCallBack);
                }
                // An empty cid falls back to the vid.
                if (TextUtils.isEmpty(this.playerVideoInfo.getCid())) {
                    this.playerVideoInfo.setCid(this.playerVideoInfo.getVid());
                }
                TVKCommParams.setQQ(user.getUin());
                TVKCommParams.setReportInfoMap(info.getReportInfoMap());
                // Loop play (type 8) starts each open with an empty video info map.
                if (this.playerVideoInfo.getPlayType() == 8) {
                    if (this.videoInfoMap != null) {
                        this.videoInfoMap.clear();
                    } else {
                        this.videoInfoMap = new HashMap();
                    }
                }
                this.preAdState = 200001;
                this.midAdState = 200001;
                this.postAdState = 200001;
                // Moving to 100002 here makes any further openMediaPlayer call fail with 111003
                // until the state returns to 100001.
                this.mgrState = 100002;
                // The ad manager is created on the first open; later opens only push the new video
                // info, user info and definition into it.
                if (this.adMgr == null) {
                    this.adMgr = VideoAdFactory.createAdMgr(this.context, this.videoView);
                    if (this.adMgr != null) {
                        this.adMgr.setAdMgrListener(this.adMgrListener);
                        this.pluginManager.addPlugin((PlayerPlugin) this.adMgr);
                        this.adMgr.setPlayInfo(this.playerVideoInfo, this.definition, this.userInfo);
                    }
                } else {
                    this.adMgr.updateVideoInfo(this.playerVideoInfo);
                    this.adMgr.updateUserInfo(this.userInfo);
                    this.adMgr.updateDefinition(this.definition);
                }
                int hotvideoflag = 0;
                // hotvideoflag is 1 for "hot_video", 2 for "mini_video", 0 otherwise; the match
                // ignores case.
                if ("hot_video".equalsIgnoreCase(info.getConfigMapValue("play_window", ""))) {
                    hotvideoflag = 1;
                } else if ("mini_video".equalsIgnoreCase(info.getConfigMapValue("play_window", ""))) {
                    hotvideoflag = 2;
                }
                // Positions in this event are reported in seconds, e.g. a start of 90500 ms is
                // sent as 90.
                dispatchEvent(5, 0, 0, "", new ParamsBuilder().put("DolbyToAAC", Boolean.valueOf(this.aacSwitchPending)).put("hotvideoflag", Integer.valueOf(hotvideoflag)).put("definition", this.definition).put("startposition", Long.valueOf(startPosition / 1000)).build());
                if (!TextUtils.isEmpty(this.playerVideoInfo.getConfigMapValue("track", ""))) {
                    dispatchEvent(5800, 0, 0, "", new ParamsBuilder().put("switchaudiopstime", Long.valueOf(startPosition / 1000)).put("switchaudioauto", Integer.valueOf(0)).build());
                }
                Logger.info(this.logTag, "OpenMediaPlayer, vid: " + this.playerVideoInfo.getVid() + " lastDef: " + lastDef + " startpos: " + startPosition + " endpos: " + endPosition + " vip: " + user.isVip() + ", upc: " + TVKCommParams.upc + ",cookie:" + (this.userInfo.getLoginCookie() != null ? "***" : "null") + ", uin: " + this.userInfo.getUin());
                if (TVKMediaPlayerConfig.PlayerConfig.early_push_enable.getValue().booleanValue()) {
                    Map<String, Object> map = new HashMap();
                    map.put("is_playing", String.valueOf(1));
                    TVKFactoryManager.getPlayManager().setUserData(map);
                }
                // When the config allows it the CGI request runs on the calling thread; otherwise
                // it is posted to the handler so it runs after this synchronized method returns.
                if (TVKMediaPlayerConfig.PlayerConfig.cgi_in_uithread.getValue().booleanValue()) {
                    requestCgiAndPlay(pid);
                } else {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            requestCgiAndPlay(pid);
                        }
                    });
                }
            } else {
                Logger.error(this.logTag, "OpenMediaPlayer fail, because param is invalid!");
                notifyError(200, 111002, 0, 0, "", null);
            }
        }
    }

    private static final int INIT = 100001;
    private static final int PREPARING = 100002;
    private static final int PREPARED = 100003;
    private static final int OPENING_AD = 100004;
    private static final int STOP = 100012;

    private static final int PRE_AD_STATE_NONE = 200001;
    private static final int PRE_AD_STATE_REQ = 200002;
    private static final int PRE_AD_STATE_REQ_SUCCESS = 200003;
    private static final int PRE_AD_STATE_REQ_FAILED = 200004;
    private static final int PRE_AD_STATE_LOAD_FAILED = 200005;
    private static final int PRE_AD_STATE_LOAD_SUCCESS = 200006;

    private int hevcLevel;
    private PlayerPlugin secondBufferCheckPlugin = null;
    private PlayerPlugin cgiPlugin = null;

    private int drmFlags = 0;
    private boolean checkWidevine = true;

    @Override
    public void openMediaPlayerByUrl(Context context, String playUrl, long startPos, long endPos) {
        openMediaPlayerByUrl(context, playUrl, startPos, endPos, null, null);
    }

    @Override
    public void openMediaPlayerByUrl(Context context, String playUrl, long startPos, long endPos, TVKUserInfo userInfo, TVKPlayerVideoInfo videoInfo) {
        openMediaPlayer2(context, playUrl, startPos, endPos, ((userInfo != null) ? userInfo.getCdnHttpHeader() : null), userInfo, videoInfo);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public void openMediaPlayerByPfd(Context context, ParcelFileDescriptor pfd, long startPos, long endPos) {
        if (null == pfd) {
            Logger.error(logTag, "openMediaPlayerByPfd, pfd is null");
            return;
        }

        if (android.os.Build.VERSION.SDK_INT < 12) {
            Logger.error(logTag, "Current API level " + Build.VERSION.SDK_INT + " doesn't support open by ParcelFileDescriptor");
            return;
        }

        int fd = pfd.detachFd();
        try {
            pfd.close();
        }
        catch (Exception e) {
            Logger.error(logTag,"PFD close exception:"+e.getMessage());
        };

        String fdpath = "" + fd;
        TVKPlayerVideoInfo videoInfo = new TVKPlayerVideoInfo();
        videoInfo.addConfigMap("file_type", "" + 3);

        openMediaPlayer2(context, fdpath, startPos, endPos, null, null, videoInfo);
    }

    @Override
    public synchronized void updatePlayerVideoView(ITVKVideoViewBase view) {

        if (view == videoView) {
            Logger.error(logTag, "updatePlayerVideoView, the same");
        } else {
            Logger.info(logTag, "updatePlayerVideoView, is null: " + (view == null));
            ITVKVideoViewBase oldView = videoView;
            if (oldView != null) {
                containerView = oldView.getMidLayout();
                oldView.removeViewCallBack(videoViewCallBack);
            }

            if ((view != null) && (view instanceof TVKPlayerVideoView)) {
                videoView = (TVKPlayerVideoView) view;
            } else {
                videoView = null;
            }

            if ((containerView != null) && (videoView != null)) {
                videoView.setMidLayout(containerView);
            }

            if (adManager != null) {
                adManager.setVideoView(videoView);
            }

            if (midAd != null) {
                midAd.setVideoView(videoView);
            }

            if (adManager2 != null) {
                adManager2.setVideoView(videoView);
            }

            if (adMgr != null) {
                adMgr.setVideoView(videoView);
            }

            if ((videoView != null) && (videoView instanceof ViewGroup)) {
                videoView.addViewCallBack(videoViewCallBack);
                Logger.info(logTag, "updatePlayerVideoView, ready:" + videoView.isSurfaceReady() + "" + videoView.getSerialNO());
                if ((videoView.getParent() == null) || (videoView.getRootView() == null)) {
                    Logger.error(logTag, "updatePlayerVideoView, parent is null:");
                    videoView = null;
                }
                if ((mgrState == STOP) && (videoView != null) && (videoView.isSurfaceReady())) {
                    // the surface is already ready, so resume now instead of waiting for its created callback
                    resumeAfterSurfaceCreated();
                }
            }

            dispatchEvent(3002, 0, 0, "", videoView);

            if ((videoView != null) && (player != null)) {
                // report the video size only when no ad is pending
                if (((preAdState == PRE_AD_STATE_LOAD_SUCCESS) || (preAdState == PRE_AD_STATE_NONE)) &&
                        ((midAdState == PRE_AD_STATE_LOAD_SUCCESS) || (midAdState == PRE_AD_STATE_NONE)) &&
                        ((postAdState == PRE_AD_STATE_LOAD_SUCCESS) || (postAdState == PRE_AD_STATE_NONE))) {
                    dispatchEvent(3000, player.getVideoWidth(), player.getVideoHeight(), "", videoView);
                }
            }

            if (player != null) {
                player.updateRenderSurface(videoView);
            }

            if (oldView != null) {
                if (view == null) {
                    oldView.resetView(false);
                } else {
                    oldView.resetView(true);
                }
            }
        }
    }

    @Override
    public void setVideoScaleParam(float restoreImagineDegree) {
        if (videoView != null) {
            videoView.setScaleParam(restoreImagineDegree);
        }
    }

    @Override
    public void setXYaxis(int xyaxis) {
        if (videoView != null) {
            dispatchEvent(3001, xyaxis, 0, "", null);
            videoView.setXYaxis(xyaxis);
        }
    }

    private String generatePlayId(boolean isLivePlay, long startPos, TVKUserInfo userInfo, TVKPlayerVideoInfo videoInfo) {
        String playId = UUID.randomUUID().toString() + String.valueOf(System.nanoTime()) + "_" + BaseInfo.getSessionId();
        String infoStr = isLivePlay ? null : playId;
        if (!TextUtils.isEmpty(playId) && null != playerListener) playerListener.onInfo(this, 50, playId);
        if (!TextUtils.isEmpty(playId)) {
            dispatchEvent(15, 0, 0, "", infoStr);
        }
        dispatchEvent(12, 0, 0, "", videoInfo);
        dispatchEvent(11, 0, 0, "", userInfo);
        dispatchEvent(4001, 0, 0, "", new ParamsBuilder().put("skip_start_pos", startPos).put("action_type", 1).build());
        if (!isLivePlay) {
            String enterTime = videoInfo.getConfigMapValue("enter_detail_page_timestamp", "");
            if (!TextUtils.isEmpty(enterTime) && ParseUtils.parseLong(enterTime, 0L) > 0) {
                dispatchEvent(10, 0, 0, "", Long.valueOf(enterTime));
            }
        }
        return playId;
    }

    private void initPlugins(TVKPlayerVideoInfo videoInfo) {
        if (cgiPlugin == null && !isLoadingReported && !autoPlayFlag && pluginManager != null) {
            if (videoInfo != null && videoInfo.getPlayType() != 1 && videoInfo.getPlayType() != 8) {
                cgiPlugin = new PreloadPlugin();
                ((PreloadPlugin) cgiPlugin).setCallback(secondBufferListener);
                pluginManager.addPlugin(cgiPlugin);
            }
        }
        if (secondBufferCheckPlugin == null && !isLoadingReported && !autoPlayFlag && pluginManager != null) {
            if (TVKMediaPlayerConfig.PlayerConfig.secondbuffer_check_network_enable.getValue()) {
                secondBufferCheckPlugin = new SecondBufferChecker();
                ((SecondBufferChecker) secondBufferCheckPlugin).setCallback(secondBufferTimerListener);
                pluginManager.addPlugin(secondBufferCheckPlugin);
            }
        }
    }

    private void requestCgiAndPlay(String playFlowId) {
        if (mgrState != PREPARING) {
            Logger.info(logTag, "OpenMediaPlayer Error, state: " + mgrState);
            return;
        }
        if (dealVideoRequest(playFlowId)) {
            prepareAd();
        } else {
            Logger.info(logTag, "cgi request deal failed , pre ad ignore ");
        }
    }

    private synchronized void openMediaPlayer2(Context context, String playUrl, long startPos, long endPos, Map<String, String> cdnHttpHeaders, TVKUserInfo userInfo, TVKPlayerVideoInfo videoInfo) {
        if (!AuthWrapper.isAuthorized()) {
            Logger.error(logTag, "OpenMediaPlayerByUrl fail, because unAuthorized or authorized failed!");
            notifyError(200, 111005, 0, 0, "", null);
            return;
        }

        if (mgrState != INIT) {
            Logger.error(logTag, "OpenMediaPlayerByUrl, state error: " + mgrState);
            notifyError(200, 111003, 0, 0, "", null);
            return;
        }

        if (TextUtils.isEmpty(playUrl)) {
            Logger.error(logTag, "OpenMediaPlayerByUrl fail, because param is invalid!");
            notifyError(200, 111002, 0, 0, "", null);
            return;
        }
        EffectChecker.applyProxyExtraParams(videoInfo);
        if (videoInfo != null) {
            EffectChecker.applyConfigParams(videoInfo);
        }

        initHandler();

        this.context = context.getApplicationContext();

        this.cdnHttpHeaders = cdnHttpHeaders;
        if (videoView != null) {
            videoView.addViewCallBack(videoViewCallBack);
        }

        if (userInfo != null) {
            this.userInfo = userInfo;
        } else {
            this.userInfo = new TVKUserInfo();
        }

        playerVideoInfo = videoInfo;
        if (playerVideoInfo == null) {
            playerVideoInfo = new TVKPlayerVideoInfo();
        }
        if(playerVideoInfo.getPlayType() != 1) {
            if (UrlUtils.isLocalFile(playUrl)) {
                playerVideoInfo.setPlayType(5);
            } else {
                playerVideoInfo.setPlayType(4);
            }
        }

        if (videoInfo != null) {
            if ("gaotie_LAN".equals(videoInfo.getConfigMapValue("playmode", ""))) {
                playerVideoInfo.setVid(playUrl);
            }
        }

        TVKCommParams.setQQ(this.userInfo.getUin());
        TVKCommParams.setReportInfoMap(playerVideoInfo.getReportInfoMap());

        initPlugins(videoInfo);
        if (bossCmdReporter == null && !isLoadingReported && !autoPlayFlag && pluginManager != null) {
            bossCmdReporter = BossReportManager.getInstance().createReporter(this.context, "boss_cmd_vod");
            pluginManager.addPlugin(bossCmdReporter);
        }

        generatePlayId(isLoadingReported || autoPlayFlag, startPos, this.userInfo, playerVideoInfo);
        duration = 0;

        dispatchEvent(5, 0, 0, "", new ParamsBuilder()
                .put("startposition", startPos / 1000).put("definition", definition)
                .put("sourceurl", playUrl).build());

        preAdState = PRE_AD_STATE_NONE;
        midAdState = PRE_AD_STATE_NONE;
        postAdState = PRE_AD_STATE_NONE;
        mgrState = OPENING_AD;
        this.playUrl = playUrl;
        this.backupUrls = null;
        this.captureUrl = playUrl;
        this.startPosition = startPos;
        this.endPosition = endPos;

        Logger.info(logTag, "OpenMediaPlayerByUrl, url: " + playUrl + " startpos: " + startPos);
        mgrState = PREPARED;

        if (preAdState == PRE_AD_STATE_NONE || preAdState == PRE_AD_STATE_LOAD_SUCCESS) {
            if (playerListener != null) {
                playerListener.onVideoPreparing(this);
            }
            isAdWaiting = false;
            playVideoWithUrl();
        } else {
            //pause the video to wait ad loading
            int timeoutMs = PlayConfig.getByCid(playerVideoInfo.getCid()).offline_get_ad_timeout * 1000;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mgrState == PREPARED &&
                            ((PRE_AD_STATE_REQ == preAdState) || (PRE_AD_STATE_LOAD_SUCCESS == preAdState) || (PRE_AD_STATE_NONE == preAdState))) {
                        Logger.info(logTag, "OpenMediaPlayerByUrl, ad timeout, need play video");
                        if (playerListener != null) {
                            playerListener.onVideoPreparing(MediaPlayerManager.this);
                        }
                        isAdWaiting = false;
                        playVideoWithUrl();
                    } else if (preAdState != PRE_AD_STATE_LOAD_FAILED && preAdState != PRE_AD_STATE_REQ_SUCCESS
                            && preAdState == PRE_AD_STATE_REQ_FAILED) {
                    }
                }
            }, timeoutMs);
        }
        startTimer();
    }

    private void initHandler() {
        // create handler
        if (handlerThread == null) {
            try {
                handlerThread = new HandlerThread("TVK_MediaPlayerMgr");
                handlerThread.start();
                handler = new EventHandler(handlerThread.getLooper());
            } catch (Throwable th1) {
                Logger.printStackTrace(logTag, th1);
                try {
                    Looper parentLooper = Looper.myLooper();
                    Looper.prepare();
                    handler = new EventHandler(parentLooper);
                    Looper.loop();
                } catch (Throwable th2) {
                    Logger.printStackTrace(logTag, th2);
                    handler = new EventHandler(Looper.getMainLooper());
                }
            }
        }
    }

    private boolean dealVideoRequest(String playFlowId) {
        try {
            cgiStartTime = System.currentTimeMillis();
            if (playerListener != null) {
                playerListener.onInfo(MediaPlayerManager.this, 33, cgiStartTime);
            }
            playerVideoInfo.addProxyExtraMap("play_start_time", String.valueOf(startPosition / 1000));
            playerVideoInfo.addProxyExtraMap("play_end_time", String.valueOf(endPosition / 1000));
            if (8 == playerVideoInfo.getPlayType()) {
                playerVideoInfo.addProxyExtraMap("tv_task_type", String.valueOf(1));
            }

            if (1 == playerVideoInfo.getPlayType()) {
                if (!TVKMediaPlayerConfig.PlayerConfig.live_dolbyaudio_enable.getValue()) {
                    playerVideoInfo.getExtraRequestParamsMap().remove("spaudio");
                }
                liveCgi = LiveRequestFactory.create(context);
                liveCgi.setCallback(liveInfoCallback);
                int format = TVKPlayerStrategy.getLiveStreamingFormat(context, playerVideoInfo);
                hevcLevel = EffectChecker.checkHevcLevel(playerVideoInfo, definition, forceH264);
                forceH264 = false;
                livePlayId = liveCgi.startLivePlay(userInfo, playerVideoInfo, definition, format, TVKPlayerStrategy.isNeedPlayDolbyForLive(context, aacSwitchPending));
                dispatchEvent(250, 0, 0, "", null);
                Logger.info(logTag, "Send out request... | vid=" + playerVideoInfo.getVid() + "" + definition + " | format=" + format + " playID = " + livePlayId);
            } else {
                if (TVKMediaPlayerConfig.PlayerConfig.use_proxy.getValue() && (TVKFactoryManager.getPlayManager() != null)) {
                    TVKFactoryManager.getPlayManager().setCookie(userInfo.getLoginCookie());
                    TVKFactoryManager.getPlayManager().setOpenApi(userInfo.getOpenId(), userInfo.getAccessToken(), userInfo.getOauthConsumeKey(), userInfo.getPf());
                    TVKFactoryManager.getPlayManager().setIsVip(userInfo.isVip());
                    TVKFactoryManager.getPlayManager().pushEvent(6);
                }

                if (!prepareDownloadProxy()) {
                    return false;
                }
                hevcLevel = EffectChecker.checkHevcLevel(playerVideoInfo, definition, forceH264);
                if (forceH264) {
                    playerVideoInfo.addProxyExtraMap("play_force_online", "1");
                }else{
                    if(playerVideoInfo.getProxyExtraMap()!=null && playerVideoInfo.getProxyExtraMap().size()>0){
                        playerVideoInfo.getProxyExtraMap().remove("play_force_online");
                    }
                }
                audioTrack = playerVideoInfo.getConfigMapValue("track", "");
                EffectChecker.applyAudioTrack(playerVideoInfo, audioTrack, startPosition);
                if (checkWidevine) {
                    drmFlags = ParseUtils.parseInt(playerVideoInfo.getExtraRequestParamsMap().get(""), 0);
                } else {
                    drmFlags = 0;
                }
                Logger.info(logTag, "System OS " + (drmFlags == 0 ? "no support." : "support") + " Widevine DRM.");
                EffectChecker.applyEffect(context, playerVideoInfo, videoView, forceH264);
                forceH264 = false;

                final int format = TVKPlayerStrategy.getFirstTryFormatForVOD(context, playerVideoInfo, definition);

                applyUserData();

                dispatchEvent(200, 0, 0, "", new ParamsBuilder()
                        .put("downloadkit", (playManager.getDWType() == 3) ? 0 : 1)
                        .put("getvinfostime", System.currentTimeMillis()).put("", hevcLevel).build());
                try {
                    int usecacheflag = ParseUtils.parseInt(playerVideoInfo.getConfigMapValue("usecacheflag", ""), 0);
                    playerVideoInfo.addProxyExtraMap("play_sequence_id",playFlowId);
                    playerVideoInfo.addExtraRequestParamsMap("flowid",playFlowId);
                    if (playerVideoInfo.getConfigMapValue("self_adaptive","false").equalsIgnoreCase("true")){
                        playerVideoInfo.addProxyExtraMap("adaptive_type",String.valueOf(1));
                    }else{
                        playerVideoInfo.addProxyExtraMap("adaptive_type",String.valueOf(0));
                    }
                    EffectChecker.applyProxyExtraParams(playerVideoInfo);
                    playId = playManager.startOnlineOrOfflinePlay(context, format, playerVideoInfo.getCid(), playerVideoInfo.getVid(),
                            definition, playerVideoInfo.isNeedCharge(), false,
                            usecacheflag, downloadListener, playerVideoInfo.getProxyExtraMap(),playerVideoInfo.getExtraRequestParamsMap());

                    if (playId == -1) {
                        Logger.error(logTag, "dealVideoRequest, mVodPlayDWID ==" + playId);
                        notifyError(200, 111011, 0, (int)startPosition, "", null);
                    }

                    setPreloadInfo2Download(playId);
                } catch (Throwable t) {
                    Logger.printStackTrace(logTag, t);
                    Logger.error(logTag, "dealVideoRequest, download start failed, " + t.toString());
                    notifyError(200, 111009, 0, (int)startPosition, "", null);
                    return false;
                }

                dispatchEvent(201, 0, 0, "", null);
                Logger.info(logTag, "Send out request... | vid=" + playerVideoInfo.getVid() + "" + definition + " | type=" + formatHelper.getFormat(4, format) + " playDWID = " + playId);
            }
            return true;
        } catch (Exception e) {
            Logger.printStackTrace(logTag, e);
            Logger.error(logTag, "dealVideoRequest, failed, " + e.toString());
            notifyError(200, 111001, 0, 0, null, null);
        }
        return false;
    }

    // A new listener and the proxy's play manager, given the user; false (the error told) when
    // there is no play manager, or it cannot play a loop.
    private boolean prepareDownloadProxy() {
        downloadListener = new DownloadListener(playerCallback);
        playManager = DownloadManagerFactory.getDownloadManager();
        if (playManager == null) {
            // DownloadKit 初始化失败
            notifyError(200, 111009, 0, 0, null, null);
            return false;
        }
        playManager.setIsVip(userInfo.isVip());
        if (8 == playerVideoInfo.getPlayType()) {
            if (playManager.getDWType() == 3) {
                notifyError(200, 111009, 0, 0, null, null);
                return false;
            }
        }
        playManager.setCookie(userInfo.getLoginCookie());
        playManager.setUpc(TVKCommParams.upc);
        playManager.setUpcState(TVKCommParams.upcState);
        playManager.setOpenApi(userInfo.getOpenId(), userInfo.getAccessToken(), userInfo.getOauthConsumeKey(), userInfo.getPf());
        return true;
    }

    private long playStartTimeMs = 0L;

    private int mgrStateBeforeInterrupt;

    private void prepareAd() {
        boolean isDownloadVid = false;

        // isDownloadVid is computed but never read afterwards.
        if (Boolean.valueOf(TVKMediaPlayerConfig.PlayerConfig.is_ad_on.getValue())
                && (!this.isLoadingReported || this.playerState == 100002)) {
            isDownloadVid = this.autoPlayFlag && this.playerState == 100002;
        }

        boolean needAd;
        // An ad is wanted when ads are enabled in config and either loading has not been reported
        // yet, or the pre-ad is in an active state (neither 200001 nor 200006).
        if (Boolean.valueOf(TVKMediaPlayerConfig.PlayerConfig.is_ad_on.getValue())
                && (!this.isLoadingReported || this.preAdState != 200001 && this.preAdState != 200006)) {
            needAd = true;
        } else {
            needAd = false;
        }

        if (this.playerVideoInfo != null && needAd) {
            // On platform 576, ads are suppressed unless the video config sets "ad_close" to true.
            // On all other platforms needAd is left as it was.
            needAd = !(!Boolean.parseBoolean(this.playerVideoInfo.getConfigMapValue("ad_close", "false"))
                    && String.valueOf(576).equalsIgnoreCase(BaseInfo.getPlatform()));
        }

        try {
            if (needAd) {
                Logger.i(this.logTag, "Need play ad");
                if (this.playerListener != null) {
                    this.playerListener.onPreAdPreparing(this);
                }

                this.dispatchEvent(300, 0, 0, "", (new ParamsBuilder())
                        .build());

                this.adManager = VideoAdFactory.createPreAdManager(this.context, this.videoView,
                        this.playerVideoInfo != null ? this.playerVideoInfo.getPlayType() : 0);
                // The ad manager is created before the null check on playerVideoInfo. A missing
                // video info leaves preAdState at 200001, the same as a failed creation.
                if (this.adManager == null || this.playerVideoInfo == null) {
                    Logger.i(this.logTag, "create ad instance failed");
                    this.preAdState = 200001;
                    return;
                }

                try {
                    this.adManager.setAdListener(this.playerAdCallback);
                    // preAdState becomes 200002 before loadAd, so callbacks fired during loading
                    // already see the ad as active.
                    this.preAdState = 200002;
                    this.adManager.setSkipAdFlag(this.adSkipFlag);
                    this.adManager.loadAd(this.playerVideoInfo, this.definition, this.userInfo);
                    String requestId = this.adManager != null ? this.adManager.getRequestId() : "";
                    this.dispatchEvent(301, 0, 0, null, new ParamsBuilder()
                            .put("requetid", requestId).build());
                } catch (Exception e) {
                    Logger.printException(this.logTag, e);
                }
            } else {
                Logger.i(this.logTag, "Need not play ad");
                this.preAdState = 200001;
                // When autoPlayFlag is set, preparing is only announced once playerState is
                // 100002.
                if (this.playerListener != null && (!this.autoPlayFlag || this.playerState == 100002)) {
                    this.playerListener.onVideoPreparing(this);
                }
            }

        } catch (Exception e) {
            Logger.printException(this.logTag, e);
        }
    }

    private synchronized void resumeAfterSurfaceCreated() {
        try {
            // States 200002 to 200005 mean the ad is still in progress. The pre-ad is checked
            // before the mid-ad and the post-roll, matching the precedence used in
            // onSurfaceDestroy2.
            if (this.preAdState != 200005 && this.preAdState != 200002 && this.preAdState != 200003 && this.preAdState != 200004) {
                if (this.midAdState != 200005 && this.midAdState != 200002 && this.midAdState != 200003 && this.midAdState != 200004) {
                    if (this.postAdState == 200005) {
                        if (this.adManager2 == null) {
                            Logger.e(this.logTag, "onSurfaceCreated, state is error");
                            this.postAdState = 200006;
                            return;
                        }

                        this.isLoopVod = false;
                        if (this.userInfoListener != null) {
                            this.userInfo = this.userInfoListener.onGetUserInfo(this);
                        }

                        this.adManager2.updateUserInfo(this.userInfo);
                        this.adManager2.onSurfaceCreated();
                    } else if (this.mgrState == 100012) {
                        this.continueLastPlay();
                    } else if (this.mgrState == 100002) {
                        Logger.i(this.logTag, "onSurfaceCreated, cgiing ,return");
                    } else if (this.isPlayerInit) {
                        this.isLoopVod = false;
                        Logger.i(this.logTag, "onSurfaceCreated, open MediaPlayer really, url:" + this.playUrl + ", mMediaFormat : " + this.formatType + ", mStartPosition:" + this.startPosition);
                        this.isPlayerInit = false;
                        // Posted to the handler so onVideoPrepared reaches the listener on the
                        // handler's thread rather than inside this synchronized call.
                        this.handler.post(new Runnable() {
                            public void run() {
                                if (MediaPlayerManager.this.playerListener != null) {
                                    MediaPlayerManager.this.playerListener.onVideoPrepared(MediaPlayerManager.this);
                                }

                            }
                        });
                    }
                } else if (this.midAd == null) {
                    Logger.e(this.logTag, "onSurfaceCreated, mid is null");
                    this.isLoopVod = false;
                    this.midAdState = 200006;
                    if (this.mgrState == 100012) {
                        this.continueLastPlay();
                    }
                } else {
                    this.isLoopVod = false;
                    if (this.userInfoListener != null) {
                        this.userInfo = this.userInfoListener.onGetUserInfo(this);
                    }

                    this.midAd.updateUserInfo(this.userInfo);
                    // With adStatus 0 the mid-ad always gets its surface back. Otherwise the
                    // mid-ad is only revived alongside resuming an interrupted main video (state
                    // 100012).
                    if (this.adStatus == 0) {
                        this.midAd.onSurfaceCreated();
                        if (this.mgrState == 100012) {
                            this.continueLastPlay();
                        }
                    } else if (this.mgrState == 100012) {
                        this.midAd.onSurfaceCreated();
                        this.continueLastPlay();
                    }
                }
            } else if (this.adManager == null) {
                Logger.e(this.logTag, "onSurfaceCreated, pread is null");
                this.preAdState = 200006;
            } else {
                Logger.i(this.logTag, "onSurfaceCreated, mgrStateBeforeInterrupt: " + this.mgrStateBeforeInterrupt);
                // Mirrors onSurfaceDestroy2: a player that was opening (100004 or 100005) is
                // reopened with the same type by putting it back at the head of the queue.
                if ((this.mgrState == 100004 || this.mgrState == 100005) && this.definitionQueue != null) {
                    this.definitionQueue.add(0, this.playerType);
                }

                // Any interruption while the player was preparing or opening collapses to 100003,
                // so the main video is reopened once the pre-ad finishes.
                if (this.mgrStateBeforeInterrupt == 100003 || this.mgrStateBeforeInterrupt == 100004 || this.mgrStateBeforeInterrupt == 100005) {
                    this.mgrState = 100003;
                }

                this.isLoopVod = false;
                if (this.userInfoListener != null) {
                    this.userInfo = this.userInfoListener.onGetUserInfo(this);
                }

                this.adManager.updateUserInfo(this.userInfo);
                this.adManager.onSurfaceCreated();
            }
        } catch (Exception e) {
            Logger.printException(this.logTag, e);
        }
    }

    private synchronized void onSurfaceDestroy2() {
        // Snapshot the manager and mid-ad states before teardown; resumeAfterSurfaceCreated reads
        // mgrStateBeforeInterrupt to decide whether the pre-ad path returns to state 100003.
        this.mgrStateBeforeInterrupt = this.mgrState;
        this.lastMidAdState = this.midAdState;
        // Branch order sets precedence: a running pre-ad is handled first, then a mid-ad, then a
        // post-roll, then the main video. Only the first match is torn down.
        if ((this.preAdState == 200005 || this.preAdState == 200002 || this.preAdState == 200003 || this.preAdState == 200004)
                && this.adManager != null) {
            if (this.adManager == null) {
                Logger.e(this.logTag, "OnSurfaceDestory, pointer is null");
            } else {
                try {
                    Logger.i(this.logTag, "mPreAdState:" + this.preAdState + ", PreAd.getAdCurrentPosition():" + this.adManager.getAdCurrentPosition());
                    this.adManager.onSurfaceDestroyed();
                } catch (Exception e) {
                    Logger.printException(this.logTag, e);
                }
            }

            try {
                this.currentPosition = this.startPosition;
                if ((this.mgrState == 100005 || this.mgrState == 100004) && this.player != null) {
                    // Hold the position as startPosition and requeue playerType so that surface
                    // re-creation resumes the main video from its start point and reopens it with
                    // the same player type.
                    this.stopTimer();
                    this.mgrState = 100003;
                    Logger.i(this.logTag, "OnSurfaceDestory, pread, stop player, lastPosition: " + this.currentPosition + " isPaused: " + this.player.isPausing());
                    if (this.definitionQueue != null) {
                        this.definitionQueue.add(0, this.playerType);
                    }

                    try {
                        this.player.pause();
                    } catch (Exception ignored) {
                    }

                    this.player.stopAsync();
                    this.player = null;
                } else {
                    Logger.i(this.logTag, "OnSurfaceDestory, pread, stop player, mgrState: " + this.mgrState);
                }
            } catch (Exception e) {
                Logger.w(this.logTag, "OnSurfaceDestory,stop mediaplayer, Exception happened: " + e.toString());
            }
        } else if ((this.midAdState == 200005 || this.midAdState == 200002 || this.midAdState == 200003 || this.midAdState == 200004)
                && this.midAd != null) {
            if (this.midAd == null) {
                Logger.e(this.logTag, "OnSurfaceDestory, midAdBase pointer is null");
            } else {
                try {
                    this.midAd.onSurfaceDestroyed();
                } catch (Exception e) {
                    Logger.printException(this.logTag, e);
                }
            }

            try {
                // In state 100005 the player has not started real playback, so the resume point is
                // startPosition rather than the player clock. The int cast truncates positions
                // beyond about 24 days of milliseconds.
                if (this.mgrState == 100005) {
                    this.currentPosition = this.startPosition;
                } else {
                    this.currentPosition = (int) this.player.getCurrentPositionMs();
                }

                this.stopTimer();
                // State 100012 marks an interrupted play; continueLastPlay refuses to run in any
                // other state, so this must be set before the player is released.
                this.mgrState = 100012;
                Logger.i(this.logTag, "OnSurfaceDestory, midad, stop player, lastPosition: " + this.currentPosition + " isPaused: " + this.player.isPausing());

                // pause may throw on a half-open player; it is swallowed so that stopAsync and the
                // null-out below still run.
                try {
                    this.player.pause();
                } catch (Exception ignored) {
                }

                this.player.stopAsync();
                this.player = null;
            } catch (Exception e) {
                Logger.w(this.logTag, "OnSurfaceDestory,stop mediaplayer, Exception happened: " + e.toString());
            }
        } else if (this.postAdState == 200005 && this.adManager2 != null) {
            if (this.adManager2 == null) {
                Logger.e(this.logTag, "OnSurfaceDestory, pointer is null");
            } else {
                try {
                    this.adManager2.onSurfaceDestroyed();
                } catch (Exception e) {
                    Logger.printException(this.logTag, e);
                }
            }


        } else {
            try {
                // In states 100002 and 100003 no player is open yet. Clearing playUrl makes
                // continueLastPlay redo the CGI request instead of opening a stale URL.
                if (this.mgrState != 100002 && this.mgrState != 100003) {
                    if (this.player == null) {
                        Logger.w(this.logTag, "OnSurfaceDestory,Pointer 'mMediaPlayer' is NullPointer!!");
                    } else {

                        // The 100002 and 100003 checks here can never match because the enclosing
                        // condition excludes them. Only 100004 and 100005 take startPosition.
                        if (this.mgrState == 100002 || this.mgrState == 100003 || this.mgrState == 100004) {
                            this.currentPosition = this.startPosition;
                        } else if (this.mgrState == 100005) {
                            this.currentPosition = this.startPosition;
                        } else {
                            this.currentPosition = (int) this.player.getCurrentPositionMs();
                        }

                        this.stopTimer();
                        this.mgrState = 100012;
                        Logger.i(this.logTag, "OnSurfaceDestory, stop player, lastPosition: " + this.currentPosition + " isPaused: " + this.player.isPausing());

                        try {
                            this.player.pause();
                        } catch (Exception ignored) {
                        }

                        this.player.stopAsync();
                        this.player = null;
                    }
                } else {
                    this.playUrl = "";
                    this.backupUrls = null;
                    this.captureUrl = "";
                    this.mgrState = 100012;
                }
            } catch (Exception e) {
                Logger.w(this.logTag, "OnSurfaceDestory,stop mediaplayer, Exception happened: " + e.toString());
                Logger.printException(this.logTag, e);
            }

        }
    }

    private void continueLastPlay() {
        if (this.mgrState != 100012) {
            Logger.w(this.logTag, "ContinueLastPlay, state error: " + this.mgrState);
        } else if (this.playerListener != null && this.playerVideoInfo.getPlayType() == 1 && this.netVideoInfo != null
                && this.netVideoInfo.getNeedPay() > 0
                && TVKMediaPlayerConfig.PlayerConfig.live_complete.getValue().booleanValue()) {
            Logger.w(this.logTag, "###ContinueLastPlay, complete ");
            this.playerListener.onCompletion(this);
        } else {
            // onVideoPreparing is skipped while a mid-ad is showing or a pre-ad is active, because
            // the ad owns the UI at that point.
            if (this.playerListener != null && this.midAdState != 200005 && this.preAdState != 200002
                    && this.preAdState != 200003 && this.preAdState != 200004 && this.preAdState != 200005) {
                this.playerListener.onVideoPreparing(this);
            }

            this.isSeeking = true;
            this.isLoopVod = false;
            this.autoPlayFlag = false;
            // An empty URL means the interruption happened before the CGI request finished. The
            // old proxy play id is stopped and -1 marks it as released before a new request is
            // sent.
            if (TextUtils.isEmpty(this.playUrl)) {
                Logger.w(this.logTag, "ContinueLastPlay, url is null, try again cgi ");
                this.mgrState = 100002;
                if (this.playId > 0 && this.playManager != null) {
                    Logger.i(this.logTag, "mIDownloadProxy.stopPlay(mPlayID=" + this.playId);
                    this.playManager.stopPlay(this.playId);
                    this.playId = -1;
                }

                this.cgiStartTime = System.currentTimeMillis();
                // Play type 1 requests through the live CGI and its id goes to livePlayId. Other
                // types start a download-proxy play whose id replaces playId.
                if (1 == this.playerVideoInfo.getPlayType()) {
                    int liveStreamingFormat = TVKPlayerStrategy.getLiveStreamingFormat(this.context, this.playerVideoInfo);
                    this.livePlayId = this.liveCgi.requestLiveInfo(this.userInfo, this.playerVideoInfo, this.definition,
                            liveStreamingFormat, TVKPlayerStrategy.isNeedPlayDolbyForLive(this.context, this.aacSwitchPending));
                } else {
                    int firstTryFormatForVOD = TVKPlayerStrategy.getFirstTryFormatForVOD(this.context, this.playerVideoInfo, this.definition);
                    Logger.i(this.logTag, "ContinueLastPlay, Send out request... | vid=" + this.playerVideoInfo.getVid()
                            + " | def=" + this.definition + " | type=" + this.formatHelper.describe(4, firstTryFormatForVOD));
                    if (TVKMediaPlayerConfig.PlayerConfig.use_proxy.getValue().booleanValue()
                            && TVKFactoryManager.getPlayManager() != null) {
                        TVKFactoryManager.getPlayManager().pushEvent(6);
                    }

                    this.prepareDownloadProxy();
                    try {
                        int cacheFlag = ParseUtils.parseInt(this.playerVideoInfo.getConfigMapValue("usecacheflag", ""), 0);
                        this.playId = this.playManager.startOnlineOrOfflinePlay(this.context, firstTryFormatForVOD,
                                this.playerVideoInfo.getCid(), this.playerVideoInfo.getVid(), this.definition,
                                this.playerVideoInfo.isNeedCharge(), false, cacheFlag, this.downloadListener,
                                this.playerVideoInfo.getProxyExtraMap(), this.playerVideoInfo.getExtraRequestParamsMap());
                        this.setPreloadInfo2Download(this.playId);
                    } catch (Throwable e) {
                        Logger.e(this.logTag, "ContinueLastPlay, download start failed, " + e.toString());
                        // A download start failure is reported as event 200 with code 111001 at
                        // startPosition, which is truncated to int.
                        this.notifyError(200, 111001, 0, (int) this.startPosition, "", null);
                    }
                }
            } else {
                try {
                    // Reopen with accurate start and state 100004. startPosition is set to the
                    // resume point after opening, so a second interruption resumes from the same
                    // place.
                    this.accurateStartEnabled = true;
                    this.mgrState = 100004;
                    int playerType = this.playerType;
                    Logger.i(this.logTag, "ContinueLastPlay, startpos: " + this.currentPosition + ", url: " + this.playUrl);
                    long lastPosition = this.currentPosition;
                    // 直播类型从头打开，不带起播位置
                    long openPosition = this.playerVideoInfo.getPlayType() == 1 || this.playerVideoInfo.getPlayType() == 8
                            ? 0L : lastPosition;
                    this.createPlayer(playerType);
                    this.player.openPlayerByURL(this.playUrl, this.backupUrls, openPosition, this.endPosition);
                    if (this.playManager != null) {
                        this.playManager.setPlayingState(this.playId, 0);
                    }

                    this.startPosition = this.currentPosition;
                    this.startTimer();
                } catch (TVKInternException e) {
                    Logger.printException(this.logTag, e);
                    Logger.e(this.logTag, "ContinueLastPlay error: " + e.getErrorMessage());
                    // On an open failure the proxy play is stopped but playId is kept. The error
                    // goes out with the exception's code, or 111003 for unexpected errors.
                    if (this.playId > 0 && this.playManager != null) {
                        Logger.i(this.logTag, "mIDownloadProxy.stopPlay(mPlayID=" + this.playId);
                        this.playManager.stopPlay(this.playId);
                    }

                    this.notifyError(200, e.getErrorCode(), 0, (int) this.currentPosition, "", null);
                } catch (Exception e) {
                    Logger.printException(this.logTag, e);
                    Logger.e(this.logTag, "ContinueLastPlay error: " + e.toString());
                    if (this.playId > 0 && this.playManager != null) {
                        Logger.i(this.logTag, "mIDownloadProxy.stopPlay(mPlayID=" + this.playId);
                        this.playManager.stopPlay(this.playId);
                    }

                    this.notifyError(200, 111003, 0, (int) this.currentPosition, "", null);
                }
            }
        }
    }

    @Override
    public void onClickPause() {
        onClickPause(videoView);
    }

    @Override
    public void onClickPause(ViewGroup containerView) {
        try {
            if (this.player == null) {
                Logger.w(this.logTag, "OnClickPause, mMediaPlayer is null ");
            } else {
                Logger.i(this.logTag, "OnClickPause");
                this.player.pause();
                // Only auto-play and loop-vod flows track the paused state locally in playerState
                // and playerBaseState.
                if (this.isLoopVod || this.autoPlayFlag) {
                    this.playerState = 100006;
                    this.playerBaseState = ITVKPlayerBase.PlayerState.PAUSED;
                }

                this.dispatchEvent(104, 0, 0, "", null);
                // Event 116 is only sent when no pre-ad, mid-ad or post-roll is active, and never
                // in the "gaotie_LAN" play mode. The duration is copied into the video info first
                // so adMgr sees the current length.
                if (this.preAdState != 200005 && this.preAdState != 200002 && this.preAdState != 200003 && this.preAdState != 200004 && this.midAdState != 200004
                        && this.midAdState != 200005 && this.postAdState != 200005) {
                    if (this.playerVideoInfo != null && "gaotie_LAN".equals(this.playerVideoInfo.getConfigMapValue("playmode", ""))) {
                        Logger.e(this.logTag, "OnClickPause, gaotie LAN, return");
                    } else {
                        if (this.playerVideoInfo != null) {
                            this.playerVideoInfo.setVideoDuration(this.duration);
                        }

                        if (this.adMgr != null && this.playerVideoInfo != null) {
                            this.adMgr.updateVideoInfo(this.playerVideoInfo);
                        }

                        this.dispatchEvent(116, 0, 0, "", containerView);
                    }
                } else {
                    Logger.e(this.logTag, "OnClickPause, state is error, preAd: " + this.preAdState + ", midAd: " + this.midAdState + ", postrallAd: " + this.postAdState);
                }
            }
        } catch (Exception e) {
            Logger.w(this.logTag, "Pause, Exception happened: " + e.toString());
        }
    }

    @Override
    public void start() {
        Logger.i(this.logTag, "start, state: " + this.mgrState + "preAdState: " + this.preAdState + ", midAdState: " + this.midAdState + ", postrollAdState: " + this.postAdState);
        // While a pre-ad is in state 200003 or 200004, or the post-roll is in 200004, start means
        // begin the main video rather than resume it.
        if (this.preAdState == 200003 || this.preAdState == 200004 || this.postAdState == 200004) {
            this.startPlay();
        } else if ((200004 == this.midAdState || 200005 == this.midAdState)
                && this.midAd != null && this.midAd.canResumeVideo()) {
            this.startPlay();
        } else if (100005 != this.mgrState || this.preAdState != 200001 && this.preAdState != 200006
                || this.postAdState != 200001 && this.postAdState != 200006) {
            if (this.mgrStateBeforeInterrupt == 100006 && this.adManager2 != null && this.postAdState != 200005) {
                this.startPlay();
            } else {
                this.resumePlay();
            }
        } else {
            // playStartTimeMs records only the first start; later starts keep the original value.
            if (this.playStartTimeMs == 0L) {
                this.playStartTimeMs = System.currentTimeMillis();
            }

            this.startPlay();
            if (this.adIsVip) {
                this.handler.post(new Runnable() {
                    public void run() {
                        try {
                            // adIsVip is checked again inside the runnable so the VIP skip notice
                            // (info 25) is sent at most once, even if several posts are queued.
                            if (MediaPlayerManager.this.adIsVip) {
                                MediaPlayerManager.this.adIsVip = false;
                                if (MediaPlayerManager.this.playerListener != null) {
                                    Logger.i(MediaPlayerManager.this.logTag, "start, notify ui skip ad for vip");
                                    MediaPlayerManager.this.playerListener.onInfo(MediaPlayerManager.this, 25, 0);
                                }
                            }
                        } catch (Throwable e) {
                            Logger.printException(MediaPlayerManager.this.logTag, e);
                        }

                    }
                });
            }
        }

    }

    @Override
    public void pause() {
        Logger.i(this.logTag, "Pause");

        // -------广告相关暂停这部分代码-----------------
        try {
            // The ad that is currently showing takes the pause and the main player is left alone.
            // An exception here falls through and pauses the main player instead.
            if (this.preAdState != 200005 && this.preAdState != 200002 && this.preAdState != 200003 && this.preAdState != 200004) {
                if (this.midAdState == 200005) {
                    if (this.midAd == null) {
                        Logger.e(this.logTag, "Pause, mMidAdBase is null");
                        return;
                    }

                    this.midAd.pauseAd();
                    return;
                }

                if (this.postAdState == 200005) {
                    if (this.adManager2 == null) {
                        Logger.e(this.logTag, "Pause, state is error");
                        return;
                    }

                    this.adManager2.pauseAd();
                    return;
                }
            } else {
                if (this.adManager == null) {
                    Logger.e(this.logTag, "Pause, state is error");
                    return;
                }

                this.adManager.pauseAd();
                return;
            }
        } catch (Exception e) {
            Logger.printException(this.logTag, e);
        }

        // 内核播放器暂停 mIMediaPlayer.pause()
        try {
            if (this.player == null) {
                Logger.w(this.logTag, "Pause, mMediaPlayer is null ");
            } else {
                this.player.pause();
                if (this.autoPlayFlag || this.isLoopVod) {
                    this.playerState = 100006;
                    this.playerBaseState = ITVKPlayerBase.PlayerState.PAUSED;
                }

                if (null != this.playManager) {
                    // State 5 is sent to the download proxy for the current playId when the main
                    // video pauses.
                    this.playManager.setPlayingState(this.playId, 5);
                }

                this.dispatchEvent(104, 0, 0, "", null);
            }
        } catch (Exception e) {
            Logger.w(this.logTag, "Pause, Exception happened: " + e.toString());
        }

    }

	private boolean isUsePlaybackTime = true; // seek直播是否常规方式

	private void startPlay() {
		try {
			bufferingCount = 2;

			// Because && binds tighter than ||, state 200004 alone enters this branch, while
			// 200003 also needs a non-null mPreAd that reports ready. The null check below covers
			// the 200004 case.
			if (200004 == preAdState || 200003 == preAdState && null != adManager && adManager.isAdReady()) {
				// 预贴广告
				preAdState = 200005;
				if (null == adManager) {
					Logger.error(logTag, "StartVideo, adbase is null");
					return;
				}

				Logger.info(logTag, "StartVideo pre ad");
				try {
					if (userInfoListener != null) {
						userInfo = userInfoListener.onGetUserInfo(this);
					}
					adManager.setUserInfo(userInfo);
					adManager.start();
					dispatchEvent(502, 0, 0, "", null);
				} catch (Exception e) {
					Logger.printException(logTag, e);
				}
			} else if ((200004 == midAdState || 200005 == midAdState)
					&& null != midAd && midAd.isAdReady()) {
				midAdState = 200005;
				if (null == midAd) {
					Logger.error(logTag, "StartVideo, mibad is null");
					return;
				}
				midAd.start();
			} else if (200004 == postAdState && 100007 == mgrState) {
				// 后贴广告
				postAdState = 200005;
				if (null == adManager2) {
					Logger.error(logTag, "StartVideo, adbase is null");
					return;
				}
				if (false == adManager2.isAdReady()) {

				}

				Logger.info(logTag, "StartVideo postroll ad");
				if(userInfoListener != null){
					userInfo = userInfoListener.onGetUserInfo(this);
				}
				adManager2.setUserInfo(userInfo);
				adManager2.start();
			} else if (200001 == preAdState || preAdState == 200006) {

				// DOT : 视为正常切片播放状态 开始播放
				try {
					if (null == player) {
						Logger.error(logTag, "StartVideo, mMediaPlayer is null");
						return;
					}

					// DOT : 切片开始的时候，关闭其它广告播放状态
					if (null != adManager) {
						adManager.closeAd();
					}
					if (null != midAd) {
						midAd.closeAd();
					}

					Logger.info(logTag, "StartVideo");

					// mgrState becomes 100006 before start(). resumePlay and seekTo check for this
					// value.
					mgrState = 100006;
					player.updateRenderSurface(videoView);

					player.start();

					// playerState and mPlayerBaseState change here only for autoplay or loop
					// playback. Otherwise they keep their previous value.
					if (autoPlayFlag || isLoopVod) {
						playerState = 100006;
						playerBaseState = ITVKPlayerBase.PlayerState.STARTED;
					}

					int videowidth, videoheight;
					videowidth = player.getVideoWidth();
					videoheight = player.getVideoHeight();
					// Dimensions are cached only when the player reports both as positive.
					// Otherwise the view is sized from the CGI video info, if that info has
					// positive width and height.
					if (videoheight > 0 && videowidth > 0) {
						videoWidth = videowidth;
						videoHeight = videoheight;
					} else {
						if (null != videoView && null != videoInfo
								&& videoInfo.getWidth() > 0
								&& videoInfo.getHeight() > 0) {
							videoView.setFixedSize(videoInfo.getWidth(),
									videoInfo.getHeight());
						}
					}
					if (videoView != null && player!=null){
						dispatchEvent(3000,
								player.getVideoWidth(),
								player.getVideoHeight(), "",
								videoView);
						if (null != videoInfo
								&& !TextUtils.isEmpty(videoInfo.getAbTestInfo())) {
							playerListener.onInfo(this, 57, null);
						}
					}
					dispatchEvent(
							103,
							null != player ? player
									.getVideoWidth() : 0,
							null != player ? player
									.getVideoHeight() : 0,
							"",
							new ParamsBuilder()
									.put("playstatus", bufferingCount).build());
					adSkipped = false;
				} catch (IllegalStateException e) {
					Logger.warn(logTag,
							"StartVideo, IllegalStateException happened: "
									+ e.toString());
					// On IllegalStateException the player is paused and then stopped
					// asynchronously, each in its own try, so a failure in one still runs the
					// other. The error is reported after both.
					try {
						if (null != player) {
							player.pause();
						}
					} catch (Exception e1) {
						Logger.error(logTag, e1.toString());
					}

					try {
						if (null != player) {
							player.stopAsync();
						}
					} catch (Exception e1) {
						Logger.printException(logTag, e1);
					}

					notifyError(200, 111001, 0, 0, "", null);
				} catch (Exception e) {
					Logger.warn(logTag, "StartVideo, Exception happened: "
							+ e.toString());
					Logger.printException(logTag, e);
				}
			} else {
				Logger.error(logTag,
						"StartVideo, ad state is error, state: " + preAdState);
			}
		} catch (Exception e) {
			Logger.printException(logTag, e);
		}
	}

	private void resumePlay() {

		try {
			// Any unfinished pre-ad state (200002 to 200005) resumes the ad instead of the
			// content. The early return leaves the content player untouched.
			if (preAdState == 200005
					|| preAdState == 200002
					|| preAdState == 200003
					|| preAdState == 200004) {
				if (null == adManager) {
					Logger.error(logTag, "ResumeVideo, mVideoPreAdBase is null");
					return;
				}

				Logger.info(logTag, "ResumeVideo pre ad");

				adManager.start();
				return;

			} else if (midAdState == 200005) {
				if (null == midAd) {
					Logger.error(logTag, "ResumeVideo, mMidAdBase is null");
					return;
				}

				Logger.info(logTag, "ResumeVideo mid ad");

				midAd.start();
				return;

			} else if (midAdState == 200004) {
				if (midAd != null) {
					midAd.closeAd();
				}
			}

			if (postAdState == 200005) {
				if (null == adManager2) {
					Logger.error(logTag, "ResumeVideo,  PostrollAd state is error");
					return;
				}

				Logger.info(logTag, "ResumeVideo PostrollAd ad");
				adManager2.start();
				return;

			}
		} catch (Exception e) {
			Logger.printException(logTag, e);
		}

		try {
			// The content is resumed only after startPlay has set mgrState to 100006.
			if (null == player || 100006 != mgrState) {
				String mgs = "ResumeVideo, mMediaPlayer is null or state error: "
						+ mgrState;
				Logger.warn(logTag, mgs);
				return;
			}

			Logger.info(logTag, "ResumeVideo");
			player.updateRenderSurface(videoView);
			player.start();

			if(null != videoView && null != player)
			{
				dispatchEvent(3000,
						player.getVideoWidth(),
						player.getVideoHeight(), "", videoView);
			}

			if (null != playManager) {
				// The second argument is 0 here, against 1 after a seek.
				playManager.setPlayingState(playId, 0);
			}

			if (autoPlayFlag || isLoopVod) {
				playerState = 100006;
				playerBaseState = ITVKPlayerBase.PlayerState.STARTED;
			}

			// 回掉通知
			dispatchEvent(
					105,
					0,
					0,
					"",
					null);
		} catch (Exception e) {
			Logger.printException(logTag, e);
		}

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer#stop()
	 */
	@Override
	public void stop() {

		stop(false, false);
	}

	private synchronized void stop(boolean changeDefinition, boolean isChangingDefinition) {

		// isSwitchToOffline can be true only when both flags are true. A plain stop() always
		// passes false to reset.
		boolean isSwitchToOffline = false;
		if (changeDefinition) {
			isSwitchToOffline = isChangingDefinition;
		}

		Logger.info(logTag, "Stop, ifSwitchDefinition: "+ changeDefinition + ", curpos: " + currentPosition);
		// isUsePlaybackTime is restored to true unless this stop is part of a live seek.
		// isSeekingLive is always cleared, so the live-seek marker lasts for one stop only.
		if (!isSeekingLive) {
			isUsePlaybackTime = true;
		}
		isSeekingLive = false;

		// In state 100001 nothing is reported or released, and reset is not called.
		if (100001 == mgrState) {
			Logger.error(logTag, "Stop, state error: " + mgrState);
			return;
		}
		try {
			try {
				ParamsBuilder params = new ParamsBuilder();

				// A negative ad position leaves adloadingplayduration out of the report. Otherwise
				// it is converted to seconds, for example 2500 ms becomes 2.5.
				long adStartTime = getAdCurrentPosition();
				if (adStartTime >= 0) {
					params.put("adloadingplayduration",
							adStartTime / 1000.0f);

				}

				reportEvent(playManager, playId, 107,
						params.put("switchDefn",String.valueOf( changeDefinition))
								.put("reason", 1)
								.put("currentposition",
										getCurrentPosition()).toMap());

				// During a definition switch, the buffer, command-report, CGI, second-buffer and
				// VV plugins are kept so they carry over to the reopened player.
				if (!changeDefinition) {
					pluginManager.removePlugin(bufferPlugin);
					bufferPlugin = null;
					pluginManager.removePlugin(bossCmdReporter);
					bossCmdReporter = null;
				}
				// 非切换字段状态，停止
				if (!changeDefinition) {
					if(cgiPlugin!=null){
						pluginManager.removePlugin(cgiPlugin);
						// cgiPlugin is cast to PreloadPlugin, so it must be stored only as that
						// type.
						PreloadPlugin temp=(PreloadPlugin)cgiPlugin;
						temp.release();
						cgiPlugin=null;
					}

					// 二次缓冲网络判定插件，输入为空
					if (TVKMediaPlayerConfig.PlayerConfig.secondbuffer_check_network_enable.getValue()) {
						if (secondBufferCheckPlugin != null) {
							pluginManager
									.removePlugin(secondBufferCheckPlugin);
							((SecondBufferChecker) secondBufferCheckPlugin).setListener(null);
							secondBufferCheckPlugin = null;
						}
					}

				}

				// 停止广告的播放
				if (null != adManager) {
					Logger.info(logTag, "Stop, stop ad");
					Logger.info(logTag, "mPreAdState:" + preAdState
							+ ", PreAd.getAdCurrentPosition():"
							+ adManager.getAdCurrentPosition());

					adManager.stopAd();
					adManager.release();
				}

				if (!changeDefinition) {
					resetPlayState();
				}
				// This flag records whether the stop was a definition switch.
				keepAdManager = changeDefinition;

				if (null != adManager2) {
					adManager2.closeAd();
					adManager2.release();
				}
				if (midAd != null) {
					midAd.stopAd();
					midAd.release();
					// Unlike mPreAd and mPostAd, mMidAd is dropped after release, so startPlay and
					// resumePlay skip mid-ad branches until a new one is set.
					midAd = null;
				}
				if (null != adMgr) {
					adMgr.reset();
				}
			} catch (Exception e) {
				Logger.printException(logTag, e);
			}

			// DOT : 释放播放器的统计Boss插件
			if (bossVvReporter != null && !changeDefinition) {
				pluginManager.removePlugin(bossVvReporter);
				bossVvReporter = null;
			}

			// With no player, reset still runs so the state is cleared the same way as after a
			// normal stop.
			if (null == player) {
				Logger.warn(logTag, "Stop, Pointer 'mMediaPlayer' is NullPointer!!");

				reset(isSwitchToOffline);
				if (changeDefinition) {
					isLoadingReported = true;
				}
				return;
			}

			long stopPosition = player.getCurrentPositionMs();
			Logger.info(logTag, "Stop, position: " + stopPosition);

			// The config chooses between the blocking stop() and stopAsync().
			if (TVKMediaPlayerConfig.PlayerConfig.stop_timeout_enable.getValue()) {
				player.stop();
			} else {
				player.stopAsync();
			}

			// The field is cleared right after stopping so later calls see no player.
			player = null;

			// The live proxy session is stopped only when the proxy is in use and an id above 0
			// was assigned. The id is then zeroed so it is not stopped twice.
			if(TVKMediaPlayerConfig.PlayerConfig.use_proxy.getValue()
					&& TVKFactoryManager.getPlayManager()!=null&&livePlayId>0){
				TVKFactoryManager.getPlayManager().stopLivePlay(livePlayId);
				livePlayId=0;
			}
			// DOT : 停止之后，重置参数
			reset(isSwitchToOffline);

			if (changeDefinition) {
				isLoadingReported = true;
			}
			return;
		} catch (Exception e) {
			Logger.warn(logTag, "Stop, Exception happened: " + e.toString());
			Logger.printException(logTag, e);
			reset(isSwitchToOffline);

			if (changeDefinition) {
				isLoadingReported = true;
			}
			return;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer#switchSubtitle
	 * (java.lang.String)
	 */
	@Override
	public void switchSubtitle(String subtitlelang) {
		Logger.info(logTag, "switchSubtitle lang:" + subtitlelang);
		// An empty or null language gives dstSub null, which clears the current subtitle.
		if (mgrState == 100001) {
			throw new IllegalStateException("state error, player not running");
		}

		if (this.netVideoInfo == null) {
			throw new IllegalStateException("state error, getvinfo no reponse.");
		}

		if (!TVKPlayerStrategy.isSelfPlayerAvailable(context)) {
			Logger.error(logTag, "switchSubtitle failed. selfPlayer is not available.");
			return;
		}

		TVKNetVideoInfo.SubTitle dstSub = null;

		if (!TextUtils.isEmpty(subtitlelang)) {
			dstSub = this.netVideoInfo.getSubIndex(subtitlelang);
			if (dstSub == null) {
				throw new IllegalArgumentException(
						"state error, parameter invalid, subLang:"
								+ subtitlelang + ", dstSub:" + dstSub);
			}
		}

		this.netVideoInfo.setCurSubtitle(dstSub);

		// The plugin is started only for the first non-empty subtitle. Later switches, including
		// clearing, go through the event dispatched below.
		if (this.subtitlePlugin == null && dstSub != null) {
			startSubtitlePlugin(dstSub, this.netVideoInfo.getVid());
		} else {
			// 改变内容到某一条字幕
			if (playerListener != null) {
				playerListener.onInfo(this, 64, Boolean.TRUE);
			}
			dispatchEvent(6301, 0, 0, null, dstSub);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer#seekTo(int)
	 */
	@Override
	public void seekTo(int msec) {

		seekTo(false,false,msec);
	}

	@Override
	public void seekToAccuratePos(int msesc) {
		seekTo(true,false,msesc);

	}

	@Override
	public void seekToAccuratePosFast(int msesc) {

		seekTo(true,true,msesc);
	}

	private void seekTo(boolean isAccurate, boolean isFastSeek, int msec) {
		Logger.info(logTag, "SeekTo, state: " + mgrState
				+ ", position = " + msec + ", isAccurate: " + isAccurate);

		// In these early states the seek is applied directly to an existing player. Without a
		// player, the target goes to mRecordedPosition, which reopenWithUrl passes as the start
		// position.
		if (100001 == mgrState
				|| 100002 == mgrState
				|| 100003 == mgrState
				) {
			// 当前执行动作不屏蔽点播暂停后 seekTo操作
			if (player != null) {
				try {
					player.seekTo(msec, isAccurate ? 18 : 2);
				} catch (Exception e) {
					Logger.warn(logTag, "SeekTo, Exception happened: " + e.toString());
					Logger.printException(logTag,e);
				}

				seekPosition = msec;
			} else {
				startPosition = msec;
			}

			return;
		}

		// Other than the early states above, only 100006 and 100005 accept a seek.
		if (mgrState != 100006
				&& 100005 != mgrState) {
			Logger.error(logTag, "SeekTo, state error: " + mgrState);

			return;
		}

		try {
			dispatchEvent(109,
					0,
					0,
					"",
					new ParamsBuilder().put("seekpstime", getCurrentPosition() / 1000)
							.put("seeklstime",System.currentTimeMillis())
							.put("seeketime", msec / 1000L)
							.build());

			// For example, with dolby preview off and getPrePlayTime 360, any target of 360000 ms
			// or more stops the player and goes to handlePermissionTimeout. With preview on, a
			// seek outside the start-to-end window does the same.
			boolean ifLimit = netVideoInfo != null
					&& (netVideoInfo.getExem() == 3 || 2 != netVideoInfo.getSt())
							&& (TVKMediaPlayerConfig.PlayerConfig.enable_dolby_preview.getValue() ? (msec >= netVideoInfo.getPrePlayEndPos() * 1000L
							|| msec < netVideoInfo.getPrePlayStartPos() * 1000L)
							: (msec >= netVideoInfo.getPrePlayTime() * 1000L));

			if (ifLimit) {
				Logger.info(logTag, "seekTo(), vod handlePermissionTimeout, preplayTime: " + netVideoInfo.getPrePlayTime());
				if (player != null) {
					try {
						player.pause();
					} catch (Exception e) {
						Logger.error(logTag, e.toString());
					}
					player.stopAsync();
					player = null;
				}
				handlePermissionTimeout((Message) null);
				return;
			}

			// 2: 非精确seek, 18: 精确seek, 50: 精确快速seek
			int seekFlag = 2;
			if (isAccurate && isFastSeek) {
				seekFlag = 50;
			} else if (isAccurate) {
				seekFlag = 18;
			}
			// This call sits inside the try, so a null mMediaPlayer ends up in the warning log.
			player.seekTo(msec, seekFlag);

			if (null != playManager) {
				playManager.setPlayingState(playId, 1);
			}

		} catch (Exception e) {
			Logger.warn(logTag, "SeekTo, Exception happened: " + e.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer#seekForLive
	 * (long)
	 */
	@Override
	public void seekForLive(long position) {
		Logger.info(logTag, "positionMilSec  == " + position);
		// 0 is ignored. -1 returns from back play to normal live when playbacktime has already
		// been used.
		if (position == 0) {
			return;
		}

		if (100006 != mgrState
				&& 100005 != mgrState
				&& 100012 != mgrState) {
			Logger.error(logTag,
					("SeekForLive, state error: " + mgrState));
			return;

		}

		if (null != playerVideoInfo) {
			if (playerVideoInfo.getPlayType() == 1) {
				// A playbacktime supplied by the caller turns off the CGI back-play path for this
				// and later seeks.
				if (null != playerVideoInfo
						.getExtraRequestParamValue("playbacktime", null)) {
					Logger.info(logTag, "seekForLive playbacktime for out");
					isUsePlaybackTime = false;
				}

				if (isUsePlaybackTime) {
					isSeekingLive = true;

					// A value longer than 10 digits is treated as milliseconds and divided by
					// 1000. For example, 1234567890123 becomes 1234567890, while 1234567890 is
					// sent as is.
					this.playerVideoInfo.addExtraRequestParamsMap(
							"playbacktime", String.valueOf(position)
									.length() > 10 ? String.valueOf(position
									/ 1000) : String.valueOf(position));

					Logger.info(logTag, "seekForLive CGI to back play: "
							+ this.playerVideoInfo.getExtraRequestParamValue(
									"playbacktime", ""));
					reopenWithUrl(null, this.playerVideoInfo);
					// After the first CGI back play, later seeks use wsStreamTimeABS on the URLs
					// instead.
					isUsePlaybackTime = false;
				} else {
					if (position == -1) {
						Logger.info(logTag, "seekForLive back to normal");
						this.playerVideoInfo.getExtraRequestParamsMap().remove("playbacktime");
						reopenWithUrl(null, this.playerVideoInfo);
					} else {
						isSeekingLive = true;
						Logger.warn(logTag, "seekForLive seek..");
						if (null != liveVideoInfo) {
							if (String.valueOf(position).length() > 10) {
								position /= 1000;
							}

							if (!TextUtils.isEmpty(liveVideoInfo.getPlayUrl())) {
								playUrl = this.appendWsStreamTime(
										liveVideoInfo.getPlayUrl(), position);
							}
							if (liveVideoInfo.getBackupUrls() != null
									&& liveVideoInfo.getBackupUrls().length > 0) {
								// Backup URLs are rewritten only when mbackupUrls already exists.
								// It is indexed by the live info's backup count, so both arrays
								// are expected to match in length.
								for (int i = 0; i < liveVideoInfo
										.getBackupUrls().length; i++) {
									if (null != backupUrls) {
										backupUrls[i] = this
												.appendWsStreamTime(
														liveVideoInfo
																.getBackupUrls()[i],
														position);
									}
								}
							}
						}

						Logger.info(logTag, "mLastUrl is " + playUrl);
						if (!TextUtils.isEmpty(playUrl)) {
							// liveVideoInfo is restored after the reopen because the stop inside
							// it resets manager state.
							TVKLiveVideoInfo temp = liveVideoInfo;
							reopenWithUrl(playUrl, this.playerVideoInfo);
							liveVideoInfo = temp;
						} else {
							Logger.warn(logTag, "mLastUrl is empty");
						}
					}
				}
			}
		}
	}

	/**
	 * This drops every wsStreamTimeABS pair after the first & and appends the new one. For
	 * example, "a?x=1&wsStreamTimeABS=5&y=2" with 99 gives "a?x=1&y=2&wsStreamTimeABS=99". The
	 * part before the first & is kept as is.
	 */
	private String appendWsStreamTime(String baseUrl, long wsStreamTime) {
		String newUrl = baseUrl;
		if (!TextUtils.isEmpty(baseUrl)) {
			String[] urlArray = baseUrl.split("&");
			newUrl = urlArray[0];
			for (int i = 1; i < urlArray.length; i++) {
				if (!urlArray[i].contains("wsStreamTimeABS")) {
					newUrl = newUrl + "&" + urlArray[i];
				}
			}
		}
		return newUrl + "&wsStreamTimeABS=" + String.valueOf(wsStreamTime);
	}

	private void reopenWithUrl(String playUrl, TVKPlayerVideoInfo videoInfo) {
		// The listener's user info is used when it returns non-null. Otherwise the previous
		// userInfo is kept.
		TVKUserInfo temp = userInfo;
		if (userInfoListener != null) {
			userInfo = userInfoListener.onGetUserInfo(this);
			if (userInfo != null) {
				temp = userInfo;
			}
		}
		// These values are copied before stop(true,false) because reset clears them. They are
		// restored afterwards so the reopened player keeps speed, definition, end position and
		// backup URLs.
		final float ratio = playbackSpeed;
		final String[] lastBackupUrl = backupUrls;
		final String definition = this.definition;
		final long endpos = endPosition;
		final int format = formatType;
		// DOT : 停止之前，关闭广告和中间过程状态
		final Context ctx = context;
		pause();
		stop(true,false);
		// DOT : 如果停止之后，不保存参数，则拉取CGI无变速
		playbackSpeed = ratio;
		backupUrls = lastBackupUrl;
		endPosition = endpos;
		this.definition = definition;
		// With a URL, the player reopens directly on it and keeps the format type. Without one, it
		// goes back through the CGI request.
		if (!TextUtils.isEmpty(playUrl)) {
			formatType = format;
			openMediaPlayerByUrl(ctx, playUrl, startPosition, endPosition,
					temp, videoInfo);

		} else {
			openMediaPlayer(ctx, temp, videoInfo, definition, startPosition,
					endPosition);
		}
	}

    private static final int TVK_ENC_TYPE_H264 = 1;

    private static final int TVK_ENC_TYPE_HEVC = 2;

    // 上一次的视频编码类型，-1表示未知
    private int lastVideoEncType = -1;

    private int playedTime = 0;

    @Override
    public int getDownloadSpeed(int flag) {
        // Returns 0 unless both the video info and the download manager exist and the matching
        // play id has been assigned.
        int value = 0;
        if (this.playerVideoInfo != null && this.playManager != null) {
            /* 直播点播区分 */
            if (1 == this.playerVideoInfo.getPlayType()) {
                if (livePlayId != -1) {
                    value = this.playManager.GetDownloadSpeed(livePlayId, flag);
                }
            } else {
                if (playId != -1) {
                    value = this.playManager.GetDownloadSpeed(playId, flag);
                }
            }
        }
        return value;
    }

    @Override
    public long getDuration() {
        // A positive cached duration is returned at once; otherwise it is worked out again on each
        // call and cached, so a zero result is retried next time.
        long duration = 0;
        try {

            if (this.duration > 0) {
                duration = this.duration;
            } else {
                if (this.player != null) {
                    duration = this.player.getDurationMs();
                }

                if (duration <= 0) {
                    // When the player gives no duration in states 100004 to 100006, play types 2
                    // and 3 fall back to the server duration in seconds, for example 120 s becomes
                    // 120000 ms.
                    if ((netVideoInfo != null)
                            && (mgrState == 100005
                                    || mgrState == 100006
                                    || mgrState == 100004)) {
                        if (this.playerVideoInfo != null
                                && (2 == this.playerVideoInfo.getPlayType()
                                        || 3 == this.playerVideoInfo.getPlayType())) {
                            duration = netVideoInfo.getDuration() * 1000;
                        }
                    }
                }
                // With st 8 and a preview time set, the preview time replaces any other duration,
                // for example a preview of 360 s gives 360000 ms.
                if (netVideoInfo != null && netVideoInfo.getPrePlayTime() > 0
                        && 8 == netVideoInfo.getSt()) {
                    duration = netVideoInfo.getPrePlayTime() * 1000;
                }
            }

        } catch (Exception e) {
            Logger.e(logTag, e.toString());
        }
        this.duration = duration;
        return this.duration;

    }

    @Override
    public long getCurrentPosition() {
        long currentPos = 0;
        // Accurate-start mode and state 100012 report the cached position, which is never
        // negative, instead of asking the player.
        if (accurateStartEnabled || mgrState == 100012) {
            if (this.currentPosition >= 0) {
                currentPos = this.currentPosition;
            }
        } else {
            // While in state 100003 with a mid-roll ad in progress and no ad status, report the
            // position saved before preparing, so the UI does not jump back to the start position.
            if (mgrState == 100003
                    && adStatus == 0
                    && midAdState != 200001
                    && midAdState != 200006) {
                currentPos = preparingPosition;
            } else if (mgrState == 100001
                    || mgrState == 100002
                    || mgrState == 100003
                    || mgrState == 100004) {
                currentPos = startPosition;
            } else {
                if (this.player == null) {
                    Logger.e(logTag, "getCurrentPositionMs, mMediaPlayer == null");
                } else {
                    long currentPosTmp = 0;
                    try {
                        currentPosTmp = this.player.getCurrentPositionMs();
                    } catch (Exception e) {
                        Logger.e(logTag, e.toString());
                    }
                    // A negative reading from the player falls back to the last known play
                    // position rather than being passed to callers.
                    if (currentPosTmp < 0) {
                        currentPosTmp = lastPlayPosition;
                    }
                    currentPos = currentPosTmp;
                }
            }
        }
        return currentPos;
    }

    @Override
    public long getAdCurrentPosition() {

        // -1 means no ad is playing. A playing mid-roll ad takes precedence over a pre-roll ad;
        // the post-roll ad is asked only when the mid-roll ad is not playing.
        long adCurrentPostion = -1;

        if (preAdState == 200005 && this.adManager != null)
            adCurrentPostion = this.adManager.getAdCurrentPosition();

        if (midAdState == 200005) {
            if (this.midAd != null) {
                adCurrentPostion = this.midAd.getAdCurrentPosition();
            }
        } else if (postAdState == 200005 && this.adManager2 != null)
            adCurrentPostion = this.adManager2.getAdCurrentPosition();

        return adCurrentPostion;
    }

    @Override
    public int getVideoWidth() {
        return (player == null) ? 0 : player.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return (player == null) ? 0 : player.getVideoHeight();
    }

    @Override
    public int getVideoRotation() {
        return (player == null) ? 0 : player.getVideoRotation();
    }

    @Override
    public long getPlayedTime() {
        if (this.playerVideoInfo != null && playedTime > 0) {
            return playedTime;
        } else {
            return 0;
        }
    }

    @Override
    public TVKNetVideoInfo getCurNetVideoInfo() {
        return netVideoInfo;
    }

    @Override
    public boolean isADRunning() {
        // Unlike isPlayingAD, a pre-roll ad counts here only when its state is 200005; a pause ad
        // counts when the ad manager reports state 4.
        return preAdState == 200005 || postAdState == 200005
                || midAdState == 200005
                || (adMgr != null && adMgr.getAdState(ITVKAdMgr.AdType.VIDEO_AD_TYPE_PAUSE) == 4);
    }

    @Override
    public boolean isPlayingAD() {
        // Any pre-roll state other than 200001 and 200006 counts, so a pre-roll ad that is still
        // loading or paused also counts as playing an ad.
        return ((preAdState != 200001 && preAdState != 200006)
                || postAdState == 200005
                || midAdState == 200005
                || (adMgr != null && adMgr.getAdState(ITVKAdMgr.AdType.VIDEO_AD_TYPE_PAUSE) == 4));
    }

    @Override
    public boolean isPlaying() {
        boolean isPlaying = true;
        try {
            // When an ad is active, the ad's playing state is returned and the main player is
            // never consulted.
            if (preAdState != 200001 && preAdState != 200006) {
                return adManager != null && adManager.isPlaying();
            }
            if (midAdState == 200005) {
                return midAd != null && midAd.isPlaying();
            }
            if (postAdState == 200005) {
                return adManager2 != null && adManager2.isPlaying();
            }
        } catch (Throwable e) {
            Logger.printException(logTag, e);
        }

        // The main player is asked only in state 100006. Any other state, or an exception from the
        // player, gives false.
        if (mgrState == 100006) {
            isPlaying = false;
            try {
                isPlaying = player.isPlaying();
            } catch (Exception e) {
                Logger.e(logTag, e.toString());
            }
        } else {
            isPlaying = false;
        }

        return isPlaying;
    }

    @Override
    public boolean isPausing() {
        boolean isPausing = true;

        // A paused pre-roll or post-roll ad in state 200004 counts as pausing even when its
        // manager is not asked.
        if (preAdState == 200005) {
            if (adManager != null && adManager.isPausing())
                isPausing = true;
            else
                isPausing = false;
        } else if (preAdState == 200004) {
            isPausing = true;
        } else if (midAdState == 200005) {
            if (midAd != null && midAd.isPausing())
                isPausing = true;
            else
                isPausing = false;
        } else if (postAdState == 200005) {
            if (adManager2 != null && adManager2.isPausing())
                isPausing = true;
            else
                isPausing = false;
        } else if (postAdState == 200004) {
            isPausing = true;
        } else {
            if (mgrState == 100006) {
                if (player != null && player.isPausing()) {
                    isPausing = true;
                } else {
                    isPausing = false;
                }
            } else {

                isPausing = false;
            }
        }

        return isPausing;
    }

    private boolean isPlayerPlaying() {
        boolean isPlaying = false;
        // Same check as the tail of isPlaying, but ignoring ads, so it reports only the main
        // player.
        if (mgrState == 100006) {
            try {
                isPlaying = player.isPlaying();
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }

        }
        return isPlaying;
    }

    @Override
    public boolean isContinuePlaying() {
        // Seeking and state 100012 count as continuing playback, as does any ad manager that
        // reports it is continuing.
        boolean isContinuePlaying = mgrState == 100012 || isSeeking;

        if (adManager != null && adManager.isContinuePlaying())
            isContinuePlaying = true;
        else if (midAd != null && midAd.isContinuePlaying())
            isContinuePlaying = true;
        else if (adManager2 != null && adManager2.isContinuePlaying())
            isContinuePlaying = true;

        return isContinuePlaying;

    }

    @Override
    public boolean isAdMidPagePresent() {
        // The first ad in state 200004 or 200005 answers; the general ad manager is asked only
        // when no pre-roll, mid-roll or post-roll ad is in those states.
        if ((preAdState == 200005 || preAdState == 200004) && adManager != null) {
            return adManager.isAdMidPagePresent();
        } else if ((midAdState == 200005 || midAdState == 200004) && midAd != null) {
            return midAd.isAdMidPagePresent();
        } else if ((postAdState == 200005 || postAdState == 200004) && adManager2 != null) {
            return adManager2.isAdMidPagePresent();
        } else {
            if (adMgr != null)
                return adMgr.isAdMidPagePresent();
        }
        return false;
    }

    @Override
    public void removeAdMidPagePresent() {
        if (preAdState == 200005 && adManager != null) {
            adManager.removeAdMidPagePresent();
        } else if (midAdState == 200005 && midAd != null) {
            midAd.removeAdMidPagePresent();
        } else if (postAdState == 200005 && adManager2 != null) {
            adManager2.removeAdMidPagePresent();
        } else {
            if (adMgr != null)
                adMgr.removeAdMidPagePresent();
        }
    }

    @Override
    public boolean isNeedPlayPostRollAd() {
        // States 200003 to 200005 mean a post-roll ad is still pending or in progress.
        return (postAdState == 200003 || postAdState == 200004
                || postAdState == 200005);
    }

    @Override
    public int getBufferPercent() {

        // In accurate-start mode the last computed value is returned without touching the player
        // or the download proxy.
        if (accurateStartEnabled) {
            return cachedBufferPercent;
        } else {
            int percentBuffered = 100;

            // No buffering exists before preparation finishes or in state 100007, so 0 is
            // reported.
            if (mgrState == 100001
                    || mgrState == 100002
                    || mgrState == 100003
                    || mgrState == 100004
                    || mgrState == 100007) {
                percentBuffered = 0;
                cachedBufferPercent = percentBuffered;
            } else {
                // Type 4 keeps the default of 100 while also caching it. This branch calls
                // playerVideoInfo without a null check.
                if (4 == playerVideoInfo.getPlayType()) {
                    cachedBufferPercent = 100;
                } else if (1 == playerVideoInfo.getPlayType()
                        || 5 == playerVideoInfo.getPlayType()) {
                    if (player == null) {
                        percentBuffered = 0;
                        cachedBufferPercent = percentBuffered;
                    } else {
                        percentBuffered = player.getBufferPercent();
                        cachedBufferPercent = percentBuffered;
                    }
                } else {
                    // Download type 3 and live types 1 and 5 use the player's own buffer figure;
                    // other types compute it from the proxy's byte offsets.
                    if ((playManager != null) && (playManager.getDWType() == 3)) {
                        if (player == null) {
                            percentBuffered = 0;
                            cachedBufferPercent = percentBuffered;
                        } else {
                            percentBuffered = player.getBufferPercent();
                            cachedBufferPercent = percentBuffered;
                        }
                    } else {
                        long currentOffset = 0;
                        long totalOffset = 0;
                        if (playManager != null) {
                            currentOffset = playManager.getCurrentOffset(playId);
                            totalOffset = playManager.getTotalOffset(playId);
                        }

                        // A total of zero or less cannot be divided by, so 0 is reported and the
                        // offsets are logged.
                        if (totalOffset <= 0) {
                            percentBuffered = 0;
                            cachedBufferPercent = percentBuffered;
                            Logger.e(logTag,
                                    "getBufferPercent, error, current: " + currentOffset + " total:" + totalOffset);
                            return percentBuffered;
                        } else {
                            // 100L keeps the multiplication in long arithmetic. For example, 30 MB
                            // read of 120 MB gives 25.
                            percentBuffered = (int) (100L * currentOffset / totalOffset);
                        }

                        // Values outside 0 to 100, such as a current offset beyond the total, are
                        // reported as 0.
                        if (percentBuffered < 0 || percentBuffered > 100) {
                            percentBuffered = 0;
                            cachedBufferPercent = percentBuffered;

                        } else {

                            cachedBufferPercent = percentBuffered;
                        }
                    }
                }
            }

            return percentBuffered;
        }

    }

    @Override
    public int getSecondBufferPercent() {
        try {
            if (player != null) {
                return player.getPlayerBufferingPayload();
            }
        } catch (Exception e) {
            Logger.printException(logTag, e);
        }
        return 0;
    }

    @Override
    public void setOnPreAdListener(ITVKMediaPlayer.OnPreAdListener listener) {
        // playerListener is not null-checked here, unlike in setOnAdCustomCommandListener.
        playerListener.setOnPreAdListener(listener);
    }

    @Override
    public void setOnMidAdListener(ITVKMediaPlayer.OnMidAdListener listener) {
        playerListener.setOnMidAdListener(listener);
    }

    @Override
    public void setOnPostRollAdListener(ITVKMediaPlayer.OnPostRollAdListener listener) {
        playerListener.setOnPostRollAdListener(listener);
    }

    @Override
    public void setOnVideoPreparingListener(ITVKMediaPlayer.OnVideoPreparingListener listener) {
        playerListener.setOnVideoPreparingListener(listener);
    }

    @Override
    public void setOnVideoPreparedListener(ITVKMediaPlayer.OnVideoPreparedListener listener) {
        playerListener.setOnVideoPreparedListener(listener);
    }

    @Override
    public void setOnCompletionListener(ITVKMediaPlayer.OnCompletionListener listener) {
        playerListener.setOnCompletionListener(listener);
    }

    @Override
    public void setOnLoopbackChangedListener(ITVKMediaPlayer.OnLoopBackChangedListener listener) {
        playerListener.setOnLoopbackChangedListener(listener);
    }

    @Override
    public void setOnPermissionTimeoutListener(ITVKMediaPlayer.OnPermissionTimeoutListener listener) {
        playerListener.setOnPermissionTimeoutListener(listener);
    }

    @Override
    public void setOnSeekCompleteListener(ITVKMediaPlayer.OnSeekCompleteListener listener) {
        playerListener.setOnSeekCompleteListener(listener);
    }

    @Override
    public void setOnErrorListener(ITVKMediaPlayer.OnErrorListener listener) {
        playerListener.setOnErrorListener(listener);
    }

    @Override
    public void setOnInfoListener(ITVKMediaPlayer.OnInfoListener listener) {
        playerListener.setOnInfoListener(listener);
    }

    @Override
    public void setOnCaptureImageListener(ITVKMediaPlayer.OnCaptureImageListener listener) {
        playerListener.setOnCaptureImageListener(listener);
    }

    @Override
    public void setOnNetVideoInfoListener(ITVKMediaPlayer.OnNetVideoInfoListener listener) {
        playerListener.setOnNetVideoInfoListener(listener);
    }

    @Override
    public void setOnAdClickedListener(ITVKMediaPlayer.OnAdClickedListener listener) {
        playerListener.setOnAdClickedListener(listener);
    }

    @Override
    public void setOnAdCustomCommandListener(ITVKMediaPlayer.OnAdCustomCommandListener listener) {
        if (playerListener != null) {
            playerListener.setOnAdCustomCommandListener(listener);
        }
    }

    @Override
    public void setOnLogoPositionListener(ITVKMediaPlayer.OnLogoPositionListener listener) {
        playerListener.setOnLogoPositionListener(listener);
    }

    @Override
    public void setOnScrollAdListener(ITVKMediaPlayer.OnScrollAdListener listener) {
        playerListener.setOnScrollAdListener(listener);
    }

    @Override
    public void setOnVideoSizeChangedListener(ITVKMediaPlayer.OnVideoSizeChangedListener listener) {
        playerListener.setOnVideoSizeChangedListener(listener);
    }

    @Override
    public void setOnVideoOutputFrameListener(ITVKMediaPlayer.OnVideoOutputFrameListener listener) {
        playerListener.setOnVideoOutputFrameListener(listener);
    }

    @Override
    public void setOnAudioPcmDataListener(ITVKMediaPlayer.onAudioPcmDataListener listener) {
        playerListener.setOnAudioPcmDataListener(listener);
    }

    /**
     * 真正播放视频
     * 
     * @param isAdWaiting 为false时先回调onVideoPreparing，并保存到成员变量
     */
    private synchronized void playVideoAfterAd(boolean isAdWaiting) {
        // State 100008 is an error state, so nothing is replayed.
        if (100008 == mgrState) {
            Logger.e(logTag, "PlayVideoAfterAd, error state, on error");
        } else {

            // If the video finished preparing while the ad played, onVideoPrepared is forwarded
            // now; if it is still preparing, only onVideoPreparing is sent.
            if (100005 == mgrState) {
                Logger.i(logTag, "PlayVideoAfterAd, video has prepared, so send to UI");
                if (playerListener != null) {
                    playerListener.onVideoPrepared(this);
                }

            } else if (100004 == mgrState) {
                Logger.i(logTag, "PlayVideoAfterAd, video preparing, just wait");
                if (playerListener != null) {
                    playerListener.onVideoPreparing(this);
                }

            }
            Logger.i(logTag, "PlayVideoAfterAd, mgrState: " + mgrState + ", preAdState: " + preAdState);

            // Only state 100003 starts fetching or opening the video. The source is chosen by play
            // type: 1 is live, 4 and 5 play a URL directly, and the rest use the video info.
            if (mgrState == 100003) {
                if (playerListener != null && !isAdWaiting) {
                    playerListener.onVideoPreparing(this);
                }
                // The flag is stored so that later steps know whether onVideoPreparing has already
                // been sent.
                this.isAdWaiting = isAdWaiting;

                if (playerVideoInfo.getPlayType() == 1) {
                    onLiveVideoCgiRet(liveVideoInfo);
                } else if (playerVideoInfo.getPlayType() == 4 ||
                        playerVideoInfo.getPlayType() == 5) {
                    playVideoWithUrl();

                } else {
                    onGetVideoInfoRet(videoInfo);
                }

            } else {
                Logger.e(logTag, "PlayVideoAfterAd, error state, mgrState: " + mgrState);
            }
        }
    }

    /**
     * 处理获取到切换音频的数据
     * 
     * @param result
     * @param vodPlayInfo
     */
    private void handleSwitchAudioTrackInfo(int result, TVKNetVideoInfo vodPlayInfo) {
        if (vodPlayInfo == null) {
            Logger.e(logTag, "handleOnPlayInfoDataForSwitchDef,data is null");
            return;
        }
        int errorcode = 0;
        Logger.i(logTag, "handleOnPlayInfoDataForSwitchAudioTrack(), start switch audio ");
        // 根据需要切换到的音轨类型，获取到切换音轨的信息

        if (vodPlayInfo.getCurAudioTrack() != null
                && vodPlayInfo.getCurAudioTrack().getAudioTrack().equals(audioTrack)
                && !TextUtils.isEmpty(vodPlayInfo.getCurAudioTrack().getAudioPlayUrl())) {
            switchAudioTrackUrl(audioTrack, vodPlayInfo.getCurAudioTrack());

        } else {
            Logger.e(logTag, "handleOnPlayInfoDataForSwitchAudioTrack, audio url is null ");

            // 回调出错信息
            if (playerListener != null) {
                playerListener.onInfo(MediaPlayerManager.this, 61,
                        errorcode);
            }

            // On failure the requested track is put back to the previously cached track.
            audioTrack = audioTrackCache;
        }
    }

    /**
     * 处理切换清晰度时获取到的视频信息
     * 
     * @param result
     * @param vodPlayInfo2
     */
    private void handleSwitchDefInfo(int result, TVKVideoInfo vodPlayInfo2) {
        String url = null;
        String capUrl = null;
        String[] urlBack = null;
        int errorcode = 0; // 与UI对外统一，对于播放器内部错误返回0;
        TVKVideoInfo vodInfo = vodPlayInfo2;
        if (vodInfo == null) {
            Logger.e(logTag, "handleOnPlayInfoDataForSwitchDef,data is null");
            return;
        } else {

            // This step runs only with the new definition switch enabled and the config reset
            // turned off. The decoder is then reset only when the codec changes or the previous
            // codec is unknown.
            if (TVKMediaPlayerConfig.PlayerConfig.is_use_new_def_switch.getValue()
                    && !TVKMediaPlayerConfig.PlayerConfig.reset_decoder_on_def_switch.getValue()) {
                int curEnc = 0;// 'H264:1，H265:2'
                if (vodInfo.isHevc()) {
                    curEnc = TVK_ENC_TYPE_HEVC;
                } else {
                    curEnc = TVK_ENC_TYPE_H264;
                }

                Logger.i(logTag,
                        "handleOnPlayInfoData, Lastest video enc:" + lastVideoEncType + ", current video enc:" + curEnc);

                // 编码类型变化或未知时，切换清晰度需要重置解码器
                resetDecoderOnDefSwitch = true;
                if (lastVideoEncType != -1 && curEnc == lastVideoEncType)
                    resetDecoderOnDefSwitch = false;

                if (player != null) {
                    // Extra parameter 73 tells the player whether to reset its decoder: 1 means
                    // reset, 0 means keep it.
                    player.setExtraParameters(73,
                            resetDecoderOnDefSwitch ? 1 : 0, 0, 0);
                }
            }

            if (playerListener != null) {
                // This uses the videoInfo field rather than the incoming vodInfo, so the duration
                // reported is that of the current video, which may be null.
                playerListener.onInfo(MediaPlayerManager.this, 26, videoInfo.getDuration());
            }

            dispatchEvent(0, 0, 0, "", vodPlayInfo2);
            dispatchEvent(202, 0, 0, "",
                    new ParamsBuilder()
                            .put("effect_type", String.valueOf(EffectChecker.hasEffect(vodPlayInfo2) ? 4 : 0))
                            .put("getvinfoetime", System.currentTimeMillis())
                            .put("hevclv", hevcLevel).build());

            // Only download types 8 and 3 can switch definition in place through proxy URLs. Any
            // other type reports info 44, or 68 when downloadType is 1, and falls back to adaptive
            // mode or a full definition switch.
            if ((8 == vodInfo.getDownloadType())
                    || (3 == vodInfo.getDownloadType())) {
                int format = TVKPlayerStrategy.getServerPreferredFormat(vodInfo);
                Logger.i(logTag,
                        String.format("handleOnPlayInfoDataForSwitchDef(playId=%d) format=(Svr=%s)", switchDefPlayId,
                                formatHelper.getFormatString(2, format)));

                formatType = format;
                updateHdrEffect(vodInfo, 10002);

                Logger.i(logTag,
                        "handleOnPlayInfoDataForSwitchDef(), start prepared download, mIsPreparedDownload: "
                                + this.isPreparedDownload);

                // The switch info is stored before the URLs are built, so it is kept even if the
                // URL turns out to be empty.
                this.switchVideoInfo = vodInfo;
                Logger.i(logTag, "handleOnPlayInfoDataForSwitchDef, The final streaming format: " +
                        formatHelper.getFormatString(2, formatType));

                if (playManager != null) {
                    boolean isOnline = "true".equalsIgnoreCase(
                            playerVideoInfo.getConfigMapValue("isForceOnline", ""));
                    url = playManager.buildPlayURLMP4(switchDefPlayId, isOnline);
                    capUrl = playManager.buildCaptureImageURLMP4(switchDefPlayId, false);
                    urlBack = playManager.buildPlayURLMP4Back(switchDefPlayId);
                } else {
                    Logger.e(logTag, "download proxy is null");
                }

                // 回调NetVideoInfo
                if (playerListener != null) {
                    playerListener.onNetVideoInfo(MediaPlayerManager.this, vodInfo);
                }
                try {
                    // With no play URL the switch stops here, after onNetVideoInfo has already
                    // been sent, and the previous URLs stay in place.
                    if (TextUtils.isEmpty(url)) {
                        Logger.e(logTag, "handleOnPlayInfoDataForSwitchDef, url is null");
                        return;
                    }
                    playUrl = url;
                    backupUrls = urlBack;
                    // When no capture URL is available, the play URL is also used for image
                    // capture.
                    if (TextUtils.isEmpty(capUrl))
                        captureUrl = playUrl;
                    else
                        captureUrl = capUrl;

                    if (player != null) {
                        Logger.i(logTag, "handleOnPlayInfoDataForSwitchDef, url" + url);

                        player.switchDefForURL(playUrl, urlBack);
                    }

                } catch (TVKInternException e) {
                    Logger.printException(logTag, e);
                    Logger.e(logTag, "handleOnPlayInfoDataForSwitchDef,open error: " + e.toString());
                } catch (Exception e) {
                    Logger.printException(logTag, e);
                    Logger.e(logTag, "handleOnPlayInfoDataForSwitchDef,open error: " + e.toString());
                }

            } else {
                Logger.e(logTag, "handleOnPlayInfoDataForSwitchDef,dl type error: " + vodInfo.getDownloadType());
                if (playerListener != null) {

                    int detail = 44;

                    if (downloadType == 1) {
                        detail = 68;
                    }

                    playerListener.onInfo(MediaPlayerManager.this, detail,
                            errorcode);

                }

                if (downloadType == 1) {
                    applySelfAdaptive();
                } else {
                    switchDefinitionCore(userInfo, playerVideoInfo, definition, true, 0, 0);
                }
                return;
            }
        }
    }

    private void applyStartEndPos(TVKVideoInfo I_videoInfo) {
        // 从Getvinfo结果中获取片头片尾时间
        if (null != I_videoInfo && null != playerVideoInfo
                && !TextUtils.isEmpty(playerVideoInfo.getConfigMapValue("vinfo_key_previd", ""))) {
            long start = 0, end = 0;
            // The server gives start and end in seconds; they become milliseconds here, e.g. 90
            // becomes 90000. A 0 from the server leaves 0, meaning no skip.
            if (0 != I_videoInfo.getStartPos())
                start = I_videoInfo.getStartPos() * 1000;
            if (0 != I_videoInfo.getEndPos())
                end = I_videoInfo.getEndPos() * 1000;
            // previd is consumed once: both the request parameter and the config flag are removed,
            // so a later call with new info does not re-enter this block.
            playerVideoInfo.getExtraRequestParamsMap().remove("previd");
            playerVideoInfo.removeConfigMap("vinfo_key_previd");
            // 当前vid与历史vid不同时，重新设置片头片尾
            if (!TextUtils.isEmpty(I_videoInfo.getVid()) && null != playerVideoInfo && !playerVideoInfo.getConfigMapValue("historyVid", "").equals(I_videoInfo.getVid())) {
                // Skip points are only honoured when the caller opted in with skip_start_end
                // "true" and st is 2; a new vid otherwise resets both positions to 0, so values
                // from the previous video never carry over.
                if (playerVideoInfo.getConfigMapValue("skip_start_end", "").equals("true") && I_videoInfo.getSt() == 2) {
                    this.startPosition = start;
                    this.endPosition = end;
                } else {
                    this.startPosition = 0;
                    this.endPosition = 0;
                }
            } else if (playerVideoInfo != null && playerVideoInfo.getConfigMapValue("skip_start_end", "").equals("true") && I_videoInfo.getSt() == 2) {
                // For the same vid as historyVid, positions already set (for example restored by
                // the caller) win; server values only fill a position that is still 0.
                if (this.startPosition == 0 && start != 0)
                    this.startPosition = start;
                if (this.endPosition == 0 && end != 0)
                    this.endPosition = end;
            }
        }

        // st不为2时，片头超过预播放时长则从0开始
        if (I_videoInfo != null) {
            if (I_videoInfo.getSt() != 2) {
                // When st is not 2, a start at or past the pre-play limit could never be reached.
                // With a pre-play time of 360 s, a start of 360000 ms or more resets to 0.
                if (this.startPosition >= I_videoInfo.getPrePlayTime() * 1000) {
                    this.startPosition = 0;
                }
            }
        }

        // exem特殊视频不播放片尾
        if (isSpecialVideo((TVKNetVideoInfo) I_videoInfo)) {
            // This runs last and overrides any end point set above.
            this.endPosition = 0; 
        }
    }

    /**
     * 动态调用hdr sdk增强画面
     * 
     */
    private void updateHdrEffect(TVKVideoInfo I_vidInfo, int I_updateType) {
        // Any exception in the effect pipeline is swallowed, so a failure leaves playback
        // unaffected but the effect silently missing.
        try {
            if (I_vidInfo != null) {
                // defn == "hdr10" && hdr10_enhance==1 && videoCodec != 3
                if (I_vidInfo.getCurDefinition() != null && I_vidInfo.getCurDefinition().getDefn().equals("hdr10") && 
                        I_vidInfo.getCurDefinition().getVideoCodec() != 3 && I_vidInfo.getCurDefinition().getHdr10EnHance() == 1) {
                    if (monetProcess == null) {
                        // The process is created once and reused; prepare() is still called on
                        // every qualifying update.
                        monetProcess = MonetProcessFactory.createProcess(context);
                    }
                    monetProcess.prepare();
                    // Only update type 10001 adds the effect; other types just prepare the
                    // process. The effect object is reused, and its tone-map parameters are reread
                    // from config on each call.
                    if (I_updateType == 10001) {
                        if (playerEffect == null)
                            playerEffect = new TVKPlayerEffect(4);
                        TVKPlayerEffect.TVKTonemapEnhanceParam tonemapEnhanceParam = new TVKPlayerEffect.TVKTonemapEnhanceParam(
                                TVKMediaPlayerConfig.PlayerConfig.hdr_enhance_video_parmas_gamma.getValue(),
                                TVKMediaPlayerConfig.PlayerConfig.hdr_enhance_video_parmas_curve.getValue(),
                                TVKMediaPlayerConfig.PlayerConfig.hdr_enhance_video_parmas_brightness.getValue(),
                                TVKMediaPlayerConfig.PlayerConfig.hdr_enhance_video_parmas_detail.getValue());
                        playerEffect.setEffectParam(tonemapEnhanceParam);
                        monetProcess.addEffect(playerEffect);
                    }
                } else {
                    // The effect is dropped only on an update of type 10001, so other update types
                    // leave a previously added effect in place.
                    if (I_updateType == 10001 && monetProcess != null && playerEffect != null) {
                        monetProcess.removeEffect(playerEffect);
                        playerEffect = null;
                    }
                }
            }
        } catch (Exception e) {
            // do nothing
        }
    }
    
    private void handleDrm(final int requestPlayId, final TVKVideoInfo serverInfo) {
        if (serverInfo == null) {
            return;
        }

        // getCurDefinition() is not null-checked; a server response without a current definition
        // throws here.
        final int drm = serverInfo.getCurDefinition().getDrm();
        final String ckc = serverInfo.getCkc();
        if (drm != 0) {
            if (TVKMediaPlayerConfig.PlayerConfig.widevine_drm_enable.getValue().booleanValue() && drm == 5
                    && !TextUtils.isEmpty(ckc)) {
                // The mask test is "> 1", not "!= 0": 0x20 is the only bit tested, so any value
                // with it set passes. The last character of ckc is dropped before it is stored as
                // drmUrl.
                if ((this.drmFlags & 0x20) > 1) {
                    this.drmUrl = ckc.substring(0, ckc.length() - 1);
                    Logger.info(this.logTag, "Getvinfo widevine DRM request ok, ckc:" + ckc);
                    // This check against the current playId keeps a reply from an earlier play
                    // request from acting on the current one.
                    if (requestPlayId == this.playId) {
                    }
                }
                else {
                    Logger.error(this.logTag, "Getvinfo widevine DRM request err.");
                }
            }
            else if (TVKMediaPlayerConfig.PlayerConfig.china_drm_enable.getValue().booleanValue() && drm == 2) {
                this.drmUrl = TVKCommParams.getHostConfigValue("chinadrm", "https://192.168.127.204:443/proxy");
                Logger.info(this.logTag, "Getvinfo ChinaDRM request ok.");
            }
            else {
                Logger.error(this.logTag, "no support DRM, drmType:" + drm + ", ckc:" + ckc);
            }
        }
    }

    private void updateLogo(TVKVideoInfo curInfo) {
        if (TVKMediaPlayerConfig.PlayerConfig.is_use_logo.getValue().booleanValue()) {
            // A dynamic logo takes precedence over the static logo list; the two are never kept at
            // once, so each branch releases the other plugin.
            if (curInfo.getDynamicLogoUrl() != null) {
                // 动态logo
                Logger.info(logTag, "handleOnPlayInfoData, add dynamic logo ");
                if (dynamicLogoPlugin == null) {
                    dynamicLogoPlugin = LogoManagerFactory.createDynamicLogoMgr(context, this, videoView);

                    if (pluginManager != null) {
                        pluginManager.addPlugin(dynamicLogoPlugin);
                    }
                }

                // 通知动态logo信息
                Map<String, String> eventMap = new ParamsBuilder().put("vid", curInfo.getVid())
                        .put("def", curInfo.getCurDefinition().getDefn()).put("audiotrack", audioTrack)
                        .put("url", curInfo.getDynamicLogoUrl()).build();
                dispatchEventWithList(5901, 0, 0, "", eventMap, false, null);

                // The static logo is released here without checking pluginManager, unlike the
                // dynamic-logo removal.
                if (logoPlugin != null) {
                    logoPlugin.release();
                    pluginManager.removePlugin(logoPlugin);
                    logoPlugin = null;
                }

            } else if (curInfo.getLogoList() != null && curInfo.getLogoList().size() > 0) {

                // 普通图片logo
                Logger.info(logTag, "handleOnPlayInfoData, add logo ");
                if (logoPlugin == null) {
                    int mode = 0;
                    try {
                        // extraParams key 8 selects the logo mode; a value that is not an Integer
                        // keeps mode 0.
                        if (realTimeInfo != null && realTimeInfo.get(8) != null) {
                            Object objMode = realTimeInfo.get(8);
                            if (objMode instanceof Integer) {
                                mode = (Integer) objMode;
                            }
                        }

                        logoPlugin = LogoManagerFactory.createLogoMgr(context, mode, videoView);
                    } catch (Exception e) {
                        // A failed creation leaves logoPlugin null, so the next update tries
                        // again.
                        logoPlugin = null;
                    }

                    if (pluginManager != null && logoPlugin != null) {
                        pluginManager.addPlugin(logoPlugin);
                    }
                }

                if (dynamicLogoPlugin != null && pluginManager != null) {
                    dynamicLogoPlugin.release();
                    pluginManager.removePlugin(dynamicLogoPlugin);
                    dynamicLogoPlugin = null;
                }
            } else {
                if (dynamicLogoPlugin != null && pluginManager != null) {
                    dynamicLogoPlugin.release();
                    pluginManager.removePlugin(dynamicLogoPlugin);
                    dynamicLogoPlugin = null;
                }

                if (logoPlugin != null) {
                    logoPlugin.release();
                    pluginManager.removePlugin(logoPlugin);
                    logoPlugin = null;
                }
            }
        }
    }

    private void updateSubtitle(TVKVideoInfo info) {
        if (TVKMediaPlayerConfig.PlayerConfig.is_use_subtitle.getValue().booleanValue()
                && null != info && null != info.getSubTitleList() && info.getSubTitleList().size() > 0) {
            // The first subtitle is the default; a caller-set subtitle_language replaces it only
            // if the info has a matching entry.
            TVKNetVideoInfo.SubTitle subTitle = info.getSubTitleList().get(0);
            // 外部传入字幕默认语言
            String subtitleLanguage = playerVideoInfo.getConfigMapValue("subtitle_language", "");
            if (!TextUtils.isEmpty(subtitleLanguage)) {
                TVKNetVideoInfo.SubTitle subtitleDefLan = info.getSubIndex(subtitleLanguage);
                // 如果找到外部设置的默认字幕，则使用指定的默认字幕，否则使用默认的 第一个字幕
                if (null != subtitleDefLan) {
                    subTitle = subtitleDefLan;
                }
            }
            // 更新当前字幕
            info.setCurSubtitle(subTitle);
            // The current subtitle is already recorded before this check, so it stays set even
            // when no plugin can start.
            if (!TVKPlayerStrategy.isSelfPlayerAvailable(context)) {
                Logger.error(logTag, "dealSubTitle failed. selfPlayer is not available.");
                return;
            }
            // 第一次字幕控制实例还未存在
            if (subTitle != null && subtitlePlugin == null) {
                startSubtitlePlugin(subTitle, info.getVid());
            }
            // 切换字幕,即字幕控制实例已存在
            else {

                if (null != videoInfo) {
                    // 原视频的当前字幕
                    TVKNetVideoInfo.SubTitle curSubtitle = videoInfo.getCurSubtitle();
                    // 切换更新字幕
                    if (null != curSubtitle && null != subTitle) {
                        // A switch event goes out only when the language of the previous video's
                        // subtitle differs from the new one; a null old language never triggers
                        // it.
                        if (curSubtitle.getmLang() != null && !curSubtitle.getmLang().equals(subTitle.getmLang())) {
                            dispatchEvent(6301, 0, 0, null, subTitle); // 切换字幕
                        }
                    }
                }
            }
        }
        // 关闭字幕插件
        else if (subtitlePlugin != null) {
            if (null != pluginManager) {
                pluginManager.removePlugin(subtitlePlugin);
            }
            subtitlePlugin = null;
        }
    }

    private void startSubtitlePlugin(final TVKNetVideoInfo.SubTitle subTitle, final String vid) {
        subtitlePlugin = new SubtitleManager(context, this, videoView, subTitle, new SubtitleManager.SubtitleListener() {
            @Override
            public void onLoadStart() {
                Logger.info(logTag, "subtitle load success for the first time.");
                if (null != playerListener) {
                    playerListener.onInfo(MediaPlayerManager.this, 72, Boolean.TRUE);
                }
            }

            @Override
            public void onCloseSubtitle() {
                Logger.error(logTag, "subtitle load failed for the first time.");
                if (null != playerListener) {
                    playerListener.onInfo(MediaPlayerManager.this, 72, Boolean.FALSE);
                }
            }

            @Override
            public void onLoadSuccess() {
                Logger.info(logTag, "subtitle select success.");
                if (null != playerListener) {
                    playerListener.onInfo(MediaPlayerManager.this, 65, Boolean.TRUE);
                }
            }

            @Override
            public void onLoadError() {
                Logger.error(logTag, "subtitle select failed.");
                if (null != playerListener) {
                    playerListener.onInfo(MediaPlayerManager.this, 65, Boolean.FALSE);
                }
            }

        }, pluginManager);
        if (pluginManager != null) {
            pluginManager.addPlugin(subtitlePlugin);
        }
        // This is sent after the plugin is registered, so the plugin can receive it.
        dispatchEvent(5200, 0, 0, vid, null);
    }

    /**
     * 设置预播放的起止范围
     */
    private void setPrePlayRange(TVKVideoInfo info) {

        // Only special videos (exem > 0 or st == 8) get a pre-play window; others keep whatever
        // range they already had.
        if (!isSpecialVideo((TVKNetVideoInfo)info)) {
            return;
        }

        if (info.getPrePlayTime() > 0) {
            // A missing or unparsable atime falls back to 0.
            long tmpStart = ParseUtils.parseNumber(playerVideoInfo.getExtraRequestParamValue("atime", "0"), 0);
            // Only exem 3 starts the window at the caller's atime. Every other case starts at 0,
            // so atime 120 with pre-play 360 gives 120..480 for exem 3, and 0..360 otherwise.
            if (info.getExem() != 3) {
                tmpStart = 0;
            }

            long tmpEnd = info.getPrePlayTime() + tmpStart;
            info.setPrePlayStartPos(tmpStart);
            info.setPrePlayEndPos(tmpEnd);
        }

    }

    /**
     * 是否是特殊视频 exem > 0 或 st == 8
     */
    private boolean isSpecialVideo(TVKNetVideoInfo info) {
        return (null != info && (info.getExem() > 0 || info.getSt() == 8));
    }

    private static final int STATE_INIT = 100001;

    private static final int STATE_GETING_INFO = 100002;

    private static final int STATE_GET_INFO_SUCCESS = 100003;

    private static final int STATE_PLAYING = 100006;


    private static final int AD_STATE_INIT = 200001;

    private static final int AD_STATE_LOADING = 200002;

    private static final int AD_STATE_OVER = 200006;


    private static final int DOWNLOAD_TYPE_DEFAULT = 0;

    private static final int DOWNLOAD_TYPE_SELF_ADAPT = 1;

    private int switchDefPlayId = -1;

    private int bufferTimes = -1;

    private long lastVideoTime = 0L;

    /**
     * Handles a video-info result for one of three request ids: the main play id, a
     * definition-switch id or an interactive (next-url) id. A result for any other id is stale and
     * is dropped. It runs synchronized on this manager, the same lock the delayed ad-timeout task
     * takes, so state changes never interleave.
     */
    private synchronized void handlePlayInfoData(int returnId, TVKVideoInfo data) {
        // A reply from an earlier request whose id has since been replaced ends here, before it
        // can overwrite netVideoInfo or videoInfo.
        if ((returnId != playId)
                && (returnId != switchDefPlayId) && (returnId != interActivePlayId)) {
            Logger.error(logTag, "handleOnPlayInfoData, id not equal error, returnID: " + returnId);
            return;
        }
        if (data != null && this.playerVideoInfo != null) {
            // When a previous vid is set in the config map, the server's vid replaces the
            // requested one, so later steps see the vid that is actually played.
            String previd = this.playerVideoInfo.getConfigMapValue("vinfo_key_previd", "");
            if (!TextUtils.isEmpty(previd)) {
                this.playerVideoInfo.setVid(data.getVid());
            }
        }
        if (data != null && this.playerVideoInfo != null) {
            this.playerVideoInfo.setSessionId(data.getSessionId());
        }
        if (data != null) {
            Logger.info(logTag, "Audio trackName:" + audioTrack);
            if (reporter != null) {
                reporter.setTestId(data.getTestId());
            }

            // The returned audio track is kept only when the caller asked for one by name.
            // Otherwise it is cleared, so a track chosen by the server is not applied.
            if (TextUtils.isEmpty(audioTrack) || data.getCurAudioTrack() == null) {
                data.setCurAudioTrack(null);
            }

        }

        // These per-result steps run before the branch on request id, so a switch or interactive
        // result also gets its DRM, logo, start and end positions and subtitles updated. Each step
        // receives data even when it is null.
        handleDrm(returnId, data);

        updateLogo(data);

        applyStartEndPos(data);

        updateSubtitle(data);

        if (PlayerConfig.enable_dolby_preview.getValue()) {
            setPrePlayRange(data);
        }
        if (data != null && playerListener != null) {
            playerListener.onInfo(this, 52, data.getMixtureCgiResult());
            playerListener.onInfo(this, 51, String.valueOf(data.getMixtureCgiStatusCode()));
        }
        // A definition-switch result takes a different path: it never touches mgrState, ads or the
        // listener's onNetVideoInfo below. A null result on the switch id falls through to the
        // else branch instead.
        if (switchDefPlayId == returnId && data != null) {
            handleSwitchDefInfo(returnId, data);
            if (PlayerConfig.is_use_new_def_switch.getValue()
                    && !PlayerConfig.reset_decoder_on_def_switch.getValue()) {
                // Under the new switch mode with no decoder reset, HEVC streams get a buffer count
                // of 2 and others get 1.
                bufferTimes = data.isHevc() ? 2 : 1;
            }
            return;
        } else if (interActivePlayId == returnId && data != null) {
            // An interactive result only prepares the next url and returns.
            prepareNextUrl(data);
            return;
        } else {
            // Only the main path updates the HDR effect; the switch and interactive paths returned
            // above.
            updateHdrEffect(data, 10001);

            if (PlayerConfig.is_use_new_def_switch.getValue()
                    && !PlayerConfig.reset_decoder_on_def_switch.getValue()) {
                if (data != null) {
                    bufferTimes = data.isHevc() ? 2 : 1;
                }
            }
        }

        // carousel (play type 8) while already playing: only refresh the video info
        if (mgrState == STATE_PLAYING
                && currentVideoInfo != null
                && 8 == currentVideoInfo.getPlayType()) {
            Logger.info(logTag, "handleOnPlayInfoData, lunbo");
            // In carousel mode a missing result is fatal. The download-proxy play is stopped
            // before the error is reported, so the proxy does not keep a dead session.
            if (data == null) {
                Logger.error(logTag, "handleOnPlayInfoData data is null, return error");
                if (playId > 0 && playManager != null) {
                    Logger.info(logTag, "mIDownloadProxy.stopPlay(mPlayID=" + playId);
                    playManager.stopPlay(playId);
                }
                notifyError(200, 111007,
                        0, 0, "", null);
                return;
            }
            try {
                netVideoInfo = data;
                try {
                    // Removes every definition that compares higher than the forced definition.
                    // The iterator is used so the list can be changed while it is walked. The
                    // listener hears event 45 only when something was removed. This filter is
                    // repeated below for the non-carousel path.
                    if (!TextUtils.isEmpty(PlayerConfig.force_definition.getValue())) {
                        ArrayList<DefnInfo> defList = netVideoInfo.getDefinitionList();
                        boolean isModify = false;
                        if (defList != null && !defList.isEmpty()) {
                            Iterator<DefnInfo> iterator = defList.iterator();
                            while (iterator.hasNext()) {
                                DefnInfo info = iterator.next();
                                int temp = ParseUtils.compareDefinition(info.getDefn(),
                                        PlayerConfig.force_definition.getValue());
                                if (temp > 0) {
                                    iterator.remove();
                                    isModify = true;
                                }
                            }
                            if (isModify) {
                                playerListener.onInfo(this,
                                        45,
                                        PlayerConfig.force_definition.getValue());
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.warn(logTag, "handleOnPlayInfoData, " + e.toString());
                }
                if (currentVideoInfo != null
                        && currentVideoInfo.getVid() != null) {
                    // Caches the result under the current vid, so a later lookup for the same vid
                    // can reuse it.
                    videoInfoMap.put(currentVideoInfo.getVid(), data);
                }

                if (playerListener != null) {
                    playerListener.onOriginalLogoPosition(this, data.getLogoX(), data.getLogoY(), data
                            .getLogoWidth(), data.getLogoHeight(), data.getLogoShow());

                    StringBuffer definationlist = new StringBuffer();
                    if (netVideoInfo != null && netVideoInfo.getDefinitionList() != null) {
                        for (DefnInfo defnInfo : netVideoInfo.getDefinitionList()) {
                            definationlist.append(defnInfo.getDefn() + " ");
                            definationlist.append(defnInfo.getFileSize());
                            definationlist.append(",");
                        }
                        Logger.info(logTag,
                                "handleOnPlayInfoData, curDef: "
                                        + netVideoInfo.getCurDefinition().getDefn() + " list: "
                                        + definationlist.toString());
                    }

                    playerListener.onNetVideoInfo(this, netVideoInfo);

                }
            } catch (Exception e) {
                Logger.warn(logTag, "handleOnPlayInfoData, getNetVInfo throw exception:"
                        + e.toString());
            }

            return;
        }
        // From here on is the non-carousel path. The same forced-definition filter runs here
        // before videoInfo is stored.
        if (data != null) {
            netVideoInfo = data;
            try {
                if (netVideoInfo != null && !TextUtils.isEmpty(PlayerConfig.force_definition.getValue())) {
                    ArrayList<DefnInfo> defList = netVideoInfo.getDefinitionList();
                    boolean isModify = false;
                    if (defList != null && !defList.isEmpty()) {
                        Iterator<DefnInfo> iterator = defList.iterator();
                        while (iterator.hasNext()) {
                            DefnInfo info = iterator.next();
                            int temp = ParseUtils.compareDefinition(info.getDefn(),
                                    PlayerConfig.force_definition.getValue());
                            if (temp > 0) {
                                iterator.remove();
                                isModify = true;
                            }
                        }
                        if (isModify) {
                            playerListener.onInfo(this,
                                    45,
                                    PlayerConfig.force_definition.getValue());
                        }
                    }
                }
            } catch (Exception e) {
                Logger.warn(logTag, "handleOnPlayInfoData, " + e.toString());
            }
        }
        // The result, null or not, is stored before the state check, so the delayed ad-timeout
        // task later reads this value.
        this.videoInfo = data;
        // A result counts only while a request is outstanding. In any other state it is logged and
        // ignored, and the state is not changed.
        if (mgrState == STATE_GETING_INFO) {
            Logger.info(logTag,
                    "handleOnPlayInfoData, adState: " + preAdState
                            + " playId: " + returnId
                            + ", data is: " + (data == null));

            // The state moves forward before the null check, so a failed request also leaves
            // STATE_GETING_INFO. Because of this, a late duplicate reply cannot be processed
            // twice.
            mgrState = STATE_GET_INFO_SUCCESS;
            if (data == null) {
                formatType = 6;
                handleGetVInfoError(returnId, 10005, "");
                return;
            }
            else {
                if (playerListener != null) {
                    playerListener.onInfo(MediaPlayerManager.this,
                            26,
                            videoInfo.getDuration());
                }
                // The format the server prefers becomes formatType. A null result sets it to 6
                // before the error is reported.
                int selectfmt = TVKPlayerStrategy.getServerPreferredFormat(data);
                Logger.info(logTag, String.format("handleOnPlayInfoData(playId=%d) format=(Svr=%s)",
                        playId, formatHelper.toLogString(2, selectfmt)));
                formatType = selectfmt;
                dispatchEvent(0, 0, 0, "", data);

                int currentDefinition = 0;
                if (netVideoInfo != null && netVideoInfo.getCurDefinition() != null) {
                    currentDefinition = netVideoInfo.getCurDefinition().getDefnId();
                }
                Logger.info(logTag, "handleOnPlayInfoData(), start prepared download, mIsPreparedDownload: " + isPreparedDownload);

                try {
                    StringBuffer definationlist = new StringBuffer();
                    if (netVideoInfo != null && netVideoInfo.getDefinitionList() != null) {
                        for (DefnInfo defnInfo : netVideoInfo.getDefinitionList()) {
                            definationlist.append(defnInfo.getDefn());
                            definationlist.append(" ");
                            definationlist.append(defnInfo.getFileSize());
                            definationlist.append(" ");
                        }
                        Logger.info(logTag,
                                "handleOnPlayInfoData 1, curDef: "
                                        + netVideoInfo.getCurDefinition().getDefn() + " list: "
                                        + definationlist.toString()
                                        + ", previewtime: "
                                        + netVideoInfo.getPrePlayTime()
                                        + ", duration: "
                                        + netVideoInfo.getDuration()
                                        + ", st: "
                                        + netVideoInfo.getSt()
                                        + ", bucketId :"
                                        + netVideoInfo.getTestId());

                    }
                    if (netVideoInfo != null) {
                        if (netVideoInfo.isHevc()) {
                            reporter.setPlayType(2);
                        } else {
                            reporter.setPlayType(1);
                        }

                    }
                    if (playerListener != null) {
                        playerListener.onOriginalLogoPosition(this, data.getLogoX(), data.getLogoY(), data
                                .getLogoWidth(), data.getLogoHeight(), data.getLogoShow());
                        playerListener.onNetVideoInfo(this, netVideoInfo);
                    }
                } catch (Exception e) {
                    Logger.printException(logTag, e);
                }

                // Derives the pay type for the report. It starts at 1, and 1 is also the fallback
                // if reading the fields throws.
                int paytype = 1;
                try {
                    // With pay info present: status 8 maps limit 1 to 1, limit 0 to 2 and any
                    // other limit to 9; any other status gives 0. Without pay info: st 8 gives 1;
                    // a positive paych gives 2 when st is 2, else 9; a paych of 0 gives 0 when st
                    // is 2, else 9; a negative paych gives 9. For example, paych 3 with st 2 gives
                    // 2.
                    if (null != netVideoInfo) {
                        if (data.getPayInfo() != null) {
                            if (data.getStatus() == 8) {
                                if (data.getLimit() == 1) {
                                    paytype = 1;
                                } else if (data.getLimit() == 0) {
                                    paytype = 2;
                                } else {
                                    paytype = 9;
                                }
                            } else {
                                paytype = 0;
                            }
                        } else {
                            int paych = netVideoInfo.getPayCh();
                            int st = netVideoInfo.getSt();
                            if (8 == st) {
                                paytype = 1;
                            } else if (paych > 0) {
                                if (2 == st) {

                                    paytype = 2;
                                } else {
                                    paytype = 9;
                                }
                            } else {
                                if (paych == 0) {
                                    if (2 == st) {

                                        paytype = 0;
                                    } else {
                                        paytype = 9;
                                    }
                                } else {
                                    paytype = 9;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.printException(logTag, e);
                    paytype = 1;
                }

                onVideoOrAudioChange(data);

                dispatchEvent(
                        202,
                        0,
                        0,
                        "",
                        new ParamsBuilder()
                                .put("getvinfoetime", System.currentTimeMillis())
                                .put("videoformatid", currentDefinition)
                                .put("vid", data.getVid())
                                .put(
                                        "effect_type",
                                        String.valueOf(EffectChecker.hasEffect(data) ? 4 : 0))
                                .put("paytype", paytype)
                                .put("hevclv", hevcLevel)
                                .build());

                // Time since the video-info request started, compared against the ad timeout. For
                // example, with a 5 second ad timeout and a request that took 1200 ms, the video
                // start is delayed by a further 3800 ms.
                long cgiTimeOut = System.currentTimeMillis() - cgiStartTime;
                if (AD_STATE_LOADING == preAdState) {
                    // The ad config is looked up by the playerVideoInfo cid before the null check
                    // on playerVideoInfo on the next lines.
                    AdConfig adConfig = PlayConfig.getAdConfig(playerVideoInfo.getCid());
                    int adTimeOut = adConfig.get_ad_timeout * 1000;
                    // Play type 3 uses the offline ad timeout instead of the normal one. Both
                    // config values are in seconds and are converted to ms here.
                    if (playerVideoInfo != null && playerVideoInfo.getPlayType() == 3) {
                        adTimeOut = adConfig.offline_get_ad_timeout * 1000;
                    }

                    Logger.info(logTag,
                            "handleOnPlayInfoData, ad cgiing, timeout: "
                                    + adTimeOut + ", use time: "
                                    + cgiTimeOut);

                    if (cgiTimeOut < adTimeOut) {
                        Logger.info(
                                logTag,
                                "handleOnPlayInfoData vod cgi reach\uff0cneed wait:"
                                        + (adTimeOut - cgiTimeOut));
                        // give the ad request the rest of its timeout, then start the video anyway
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    Logger.info(logTag, "handleOnPlayInfoData vod time out, ready to play, state:" + mgrState);
                                    synchronized (MediaPlayerManager.this) {
                                        if ((mgrState == STATE_GET_INFO_SUCCESS)
                                                && (AD_STATE_LOADING == preAdState || AD_STATE_OVER == preAdState || AD_STATE_INIT == preAdState)) {
                                            Logger.info(logTag, "handleOnPlayInfoData vod timeout, need play video");

                                            // onVideoPreparing is sent only when auto play is off,
                                            // or when playerState is 100002.
                                            if (playerListener != null && (autoPlayFlag == false || playerState == 100002)) {
                                                playerListener.onVideoPreparing(MediaPlayerManager.this);
                                            }
                                            // An ad that is still loading is stopped and released
                                            // before the video starts, and the ad state is set to
                                            // over, so the ad path cannot start playback as well.
                                            if (AD_STATE_LOADING == preAdState && adManager != null) {
                                                adManager.stop();
                                                adManager.release();
                                                adManager = null;
                                            }
                                            preAdState = AD_STATE_OVER;
                                            isAdWaiting = false;
                                            // The task uses the stored videoInfo, not the captured
                                            // data, so it plays whatever result is current when
                                            // the timer fires.
                                            onGetVideoInfoRet(videoInfo);
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.printException(logTag, e);
                                }

                            }
                        }, adTimeOut - cgiTimeOut);
                    } else {

                        // The timeout has already passed, so the pending ad is dropped and the
                        // video starts at once. Any error while stopping the ad is logged and does
                        // not block playback.
                        if (AD_STATE_LOADING == preAdState && adManager != null) {
                            try {
                                adManager.stop();
                                adManager.release();
                                adManager = null;
                            } catch (Exception e) {
                                Logger.printException(logTag, e);
                            }
                        }
                        preAdState = AD_STATE_OVER;
                        isAdWaiting = false;
                        onGetVideoInfoRet(data);
                    }
                    return;
                } else if (preAdState == AD_STATE_OVER || preAdState == AD_STATE_INIT) {

                    if (playerListener != null && preAdState == AD_STATE_OVER && (autoPlayFlag == false || playerState == 100002)) {
                        playerListener.onVideoPreparing(MediaPlayerManager.this);
                    }

                    isAdWaiting = false;

                    onGetVideoInfoRet(data);
                    return;
                }

                // Any other ad state, for example an ad that is playing: the video is not started
                // here. When the ad download has already finished, the MP4 download is prepared
                // early, and only once, as guarded by isPreparedDownload.
                this.videoInfo = data;

                if (adDownloadDone) {

                    Logger.info(logTag, "handleOnPlayInfoData, start prepared download ,getvinfo cig too late, mIsPreparedDownload: " + isPreparedDownload);

                    if (!isPreparedDownload) {
                        if(playManager != null) {
                            // The flag is set before prepareMP4 is called, so a second result for
                            // the same play cannot prepare the download again.
                            isPreparedDownload = true;

                            playManager.prepareMP4(returnId);

                            if (PlayerConfig.is_allow_preload_video.getValue() && TVKPlayerStrategy.isSelfPlayerAvailable(context)) {

                                playVideoAfterAd(true);
                            }
                        }
                    }
                }
            }
        } else {
            Logger.error(logTag, "handleOnPlayInfoData, state error: "
                    + mgrState + " playId: " + returnId
                    + ", data is null: " + (data == null));
        }
    }


    /**
     * Reports a video-info failure. A failure on the switch id goes to the switch handler, and a
     * failure on any id other than the play id is dropped.
     */
    private void handleGetVInfoError(int returnId, int errCode, Object message) {

        if (returnId == switchDefPlayId) {
            handleSwitchPlayInfoError(returnId, errCode, message);
        } else if (returnId != playId) {
            Logger.error(logTag, "handleOnPlayInfoData, id not equal error, returnID: " + returnId);
            return;
        } else {
            String httpname = "";
            Object detail = message;
            if (message != null && message instanceof ErrorDetail) {
                httpname = ((ErrorDetail) message).httpName;
                detail = ((ErrorDetail) message).detail;
            }
            Logger.error(logTag, "onPlayInfoError " + "(playId:" + returnId
                    + ", errorCode:" + formatHelper.toLogString(5, errCode) + ")");
            int requestType = 0;
            int error = 0;

            // The proxy error is read before stopPlay, because it is parsed by this play id.
            // code[0] is the request type and code[1] is the error.
            if (returnId > 0 && playManager != null) {
                int[] code = parseErrorCode(returnId, httpname);

                if (code != null) {
                    requestType = code[0];
                    error = code[1];
                }
                playManager.stopPlay(returnId);
            }

            int errCodeXml;
            int showCode = error;

            // In every branch, a request type of 0 maps to 200. Only 10007 changes the shown code,
            // to 111010 when there is no request type. For example, request type 0 with error 0 on
            // 10007 gives the report code "200.111010".
            if (10007 == errCode) {
                errCodeXml = requestType == 0 ? 200 : requestType;
                showCode = requestType == 0 ? 111010 : error;
            } else if (10006 == errCode) {

                if (null == message) {
                    errCodeXml = requestType == 0 ? 200 : requestType;
                } else {
                    detail = message;
                    errCodeXml = requestType == 0 ? 200 : requestType;
                }
            } else if (10010 == errCode) {
                errCodeXml = requestType == 0 ? 200 : requestType;
            } else if (30001 == errCode) {
                errCodeXml = requestType == 0 ? 200 : requestType;
            } else {
                errCodeXml = requestType == 0 ? 200 : requestType;
            }

            dispatchEvent(
                    202,
                    0,
                    0,
                    "",
                    new ParamsBuilder()
                            .put("getvinfocode", String.valueOf(errCodeXml) + "." + String.valueOf(showCode))
                            .put("getvinfoorigcode", String.valueOf(errCode))
                            .put("getvinfoetime", System.currentTimeMillis())
                            .put("hevclv", hevcLevel)
                            .build());
            // A String detail is passed as the message text. Any other detail object is passed as
            // the extra argument.
            if (detail != null && detail instanceof String) {
                notifyError(errCodeXml,
                        showCode,
                        0,
                        (int)startPosition,
                        (String) detail,
                        "");
            } else {
                notifyError(errCodeXml,
                        showCode,
                        0,
                        (int)startPosition,
                        "",
                        detail);
            }
        }
    }

    /**
     * Reports a failure of the definition-switch request. When self-adaptive download is on and a
     * proxy exists, it falls back to self-adaptive play instead of raising an error. The error
     * passes position 0, not the start position.
     */
    private void handleSwitchPlayInfoError(int returnId, int errCode, Object message) {

        Logger.error(logTag, "onPlayInfoError " + "(playId:" + returnId
                + ", errorCode:" + formatHelper.toLogString(5, errCode) + ")");

        String httpname = "";
        Object detail = message;
        if (message != null && message instanceof ErrorDetail) {
            httpname = ((ErrorDetail) message).httpName;
            detail = ((ErrorDetail) message).detail;
        }
        int reqType = 0;
        int err = 0;

        // The proxy error is parsed before the switch play is stopped, for the same reason as in
        // handleGetVInfoError.
        if (returnId > 0 && playManager != null) {
            int[] code = parseErrorCode(returnId, httpname);
            if (code != null) {
                reqType = code[0];
                err = code[1];
            }

            playManager.stopPlay(returnId);
        }

        int errType;
        int errCodeXml = err;

        if (10006 == errCode) {

            if (null == message) {
                errType = reqType == 0 ? 200 : reqType;
            } else {
                detail = message;
                errType = reqType == 0 ? 200 : reqType;
            }
        } else if (10010 == errCode) {
            errType = reqType == 0 ? 200 : reqType;
        } else if (30001 == errCode) {
            errType = reqType == 0 ? 200 : reqType;
        } else {
            errType = reqType == 0 ? 200 : reqType;
        }

        dispatchEvent(
                202,
                0,
                0,
                "",
                new ParamsBuilder()
                        .put("getvinfocode", String.valueOf(errType) + "." + String.valueOf(errCodeXml))
                        .put("getvinfoetime", System.currentTimeMillis())
                        .put("hevclv", hevcLevel)
                        .build());

        if (DOWNLOAD_TYPE_SELF_ADAPT == downloadType && null != playManager) {

            applySelfAdaptive();
        } else {
            if (detail != null && detail instanceof String) {
                notifyError(errType,
                        errCodeXml,
                        0,
                        0,
                        (String) detail,
                        null);
            } else {
                notifyError(errType,
                        errCodeXml,
                        0,
                        0,
                        "",
                        detail);
            }
        }
    }

    // 播放器状态机
    private static final int MGR_STATE_IDLE = 100001;

    private static final int MGR_STATE_INVOKECGI = 100002; //调用cgi阶段

    private static final int MGR_STATE_GETCGI_SUCCESS = 100003; //获取cgi阶段

    private static final int MGR_STATE_OPENPLAYER = 100004; //openPlayer阶段

    private boolean flag = false;

    private class AdState {

        private static final int PREAD_PLAYING = 200001;

        private static final int PREAD_WAITING = 200002;

        private static final int CLOSED = 200006;

    }



    /**
     * Runs under the instance lock, which it shares with the delayed ad-timeout task below. Only a
     * result that arrives while the CGI is in flight is accepted. A null result is logged and
     * ignored, and the state is left unchanged.
     */
    private synchronized void onGetLiveInfoSucceed2(TVKLiveVideoInfo proginfo) {
        if (mgrState != MGR_STATE_INVOKECGI) {
            Logger.error(logTag, "onGetLiveInfoSucceed, state error: " + mgrState);
            return;
        }

        if (proginfo == null) {
            Logger.error(logTag, "onGetLiveInfoSucceed, proginfo is null ");
            return;
        }

        if (null != proginfo.getLogoList()) {
            if (TVKMediaPlayerConfig.PlayerConfig.is_use_logo.getValue() && !(proginfo.getLogoList().size() == 0)
                    && logoPlugin == null) {
                Logger.info(logTag, "onGetLiveInfoSucceed, add logo ");
                try {
                    int logoLevel = 0; //logo默认值为0
                    // Key 8 of extraParams can override the logo level, but only when it holds an
                    // Integer. Any other type, or no entry at all, keeps the level at 0.
                    if (realTimeInfo != null && realTimeInfo.get(8) != null) {
                        Object alphaVal = realTimeInfo.get(8);
                        if (alphaVal instanceof Integer) {
                            logoLevel = (Integer) alphaVal;
                        }
                    }

                    logoPlugin = LogoManagerFactory.createLogoMgr(context, logoLevel, videoView);

                } catch (Exception e) {
                    logoPlugin = null;
                }

                if (null != pluginManager && null != logoPlugin) {
                    pluginManager.addPlugin(logoPlugin);
                }
            } else if (proginfo.getLogoList().size() == 0 && null != logoPlugin) {
                Logger.error(logTag, "onGetLiveInfoSucceed, logo size equal to zero ");
                dispatchEvent(2002, 0, 0, "", videoView);
                if (null != pluginManager) {
                    pluginManager.removePlugin(logoPlugin);
                }
                logoPlugin = null;
            }

            Logger.info(logTag, "onGetLiveInfoSucceed, notify logo ");
        }

        // The dynamic logo plugin is added when the result carries a dynamic logo and removed when
        // it does not. This keeps it in line with the latest CGI result.
        if (proginfo.getDynamicLogo() != null) {
            dynamicLogoPlugin = LogoManagerFactory.createDynamicLogoMgr(context, this, videoView);
            if (null != pluginManager) {
                pluginManager.addPlugin(dynamicLogoPlugin);
            }
        } else if (dynamicLogoPlugin != null) {
            if (null != pluginManager) {
                pluginManager.removePlugin(dynamicLogoPlugin);
            }
            dynamicLogoPlugin = null;
        }

        dispatchEvent(1, 0, 0, "", proginfo);

        // formatType must be set before onLiveVideoCgiRet runs in any of the ad branches below.
        formatType = TVKPlayerStrategy.getServerLiveFormat(proginfo);

        liveVideoInfo = proginfo;
        // The state moves to GETCGI_SUCCESS before any ad decision. The delayed task checks for
        // this exact state, so if anything moves the state on in the meantime, the delayed start
        // becomes a no-op.
        mgrState = MGR_STATE_GETCGI_SUCCESS; //将cgi返回后的标志设置上

        liveInfoTime = System.currentTimeMillis(); //记录live cgi返回时间


        // The flag is true only when every one of these holds: a preview time exists, daily
        // preview count is above 0, isPay is not 1, needPay is 1, and preview info is present. In
        // every other case it is reset to false.
        if(proginfo.getPrePlayTime() != 0 && proginfo.getPrePlayCountPerDay() > 0 && proginfo.getIsPay() != 1 && proginfo.getNeedPay() == 1 && proginfo.getPreviewInfo() != null){
            hasPrePlayRetried = true;
        }else{
            hasPrePlayRetried = false;
        }

        try {
            TVKNetVideoInfo netVideoInfo = proginfo;
            this.netVideoInfo = netVideoInfo;

            //上报视频id
            if (null != reporter && null != netVideoInfo) {
                reporter.setTestId(netVideoInfo.getTestId());

            }

            //服务侧未返回回看起始时间时，移除用户传入的回看参数
            if (netVideoInfo.getPlayBackStart() == 0
                    && playerVideoInfo != null
                    && !TextUtils.isEmpty(playerVideoInfo.getExtraRequestParamValue(
                    "playbacktime", ""))) {
                playerVideoInfo.getExtraRequestParamsMap().remove(
                        "playbacktime");
            }

            if (null != playerListener) {

                //打印下码率列表
                if (null != netVideoInfo && null != netVideoInfo.getDefinitionList()) {
                    String listStr = "";
                    // Builds a comma list with a trailing comma, for example "sd,hd,". It is used
                    // only in the log line.
                    for (Iterator it = netVideoInfo.getDefinitionList().iterator(); it.hasNext(); ) {
                        String temp = listStr + ((TVKNetVideoInfo.DefnInfo) it.next()).getDefn();
                        listStr = temp + ",";
                    }
                    Logger.info(logTag, "PlayLiveVideoWithCGIRet 2, curDef: " + netVideoInfo.getCurDefinition().getDefn() + " list: " + listStr
                             + ", previewTime: " + netVideoInfo.getPrePlayTime() + ", st: "
                             + netVideoInfo.getSt()+"， bucketId :"+netVideoInfo.getTestId());
                }

                playerListener.onNetVideoInfo(this, netVideoInfo);
                playerListener.onOriginalLogoPosition(this, proginfo.getLogoX(), proginfo.getLogoY(), proginfo.getLogoWidth(),
                        proginfo.getLogoHeight(), proginfo.getLogoShow());
            }
        } catch (Exception e1) {
            Logger.printException(logTag, e1);
            Logger.info(logTag, "PlayLiveVideoWithCGIRet, parse vod cgi " + e1.getMessage());
        }


        long diffTime = System.currentTimeMillis() - cgiStartTime;

        // get_ad_timeout is in seconds and is turned into milliseconds here. With no
        // playerVideoInfo the config is looked up with an empty cid. For example, a value of 5
        // gives 5000 ms, and a CGI that took 1200 ms leaves a wait of 3800 ms.
        int timeout = PlayConfig.getConfig(
                (playerVideoInfo != null ? playerVideoInfo.getCid() : "")).get_ad_timeout * 1000;

        Logger.info(logTag, "onGetLiveInfoSucceed, ad cgiing, timeout: " + timeout
                + ", use time: " + diffTime + ", format: " + formatType + ", havelogo: "
                + (liveVideoInfo.getLogoList() != null));

        // 纯音频关闭广告
        if ((AdState.CLOSED != preAdState) &&
				(AdState.PREAD_PLAYING != preAdState)
				&& netVideoInfo != null && (!TextUtils.isEmpty(netVideoInfo.getCurDefinition().getDefn()))
				&& (netVideoInfo.getCurDefinition().getDefn().equalsIgnoreCase("audio"))) {
            Logger.info(logTag, "onGetLiveInfoSucceed, audio, closead, queue: " + netVideoInfo.getQueueStatus());
            if (null != adManager) {
                adManager.close();
                adManager.release();
                adManager = null;
            }
            preAdState = AdState.CLOSED;
        }


        // 还在播放广告，等待超时
        if (AdState.PREAD_WAITING == preAdState) {
            //准备播放
            if (diffTime < timeout) {
                Logger.info(logTag, "onGetLiveInfoSucceed, live cgi reach，need wait:" + (timeout - diffTime));
                // The start is deferred for the rest of the ad timeout. The task takes the
                // instance lock and checks the state again, because by the time it runs the
                // session may have moved on or been reset.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Logger.info(logTag, "onGetLiveInfoSucceed, live time out, ready to play, state: " + mgrState);
                            synchronized (MediaPlayerManager.this) {
                                if ((mgrState == MGR_STATE_GETCGI_SUCCESS) && ((AdState.PREAD_WAITING == preAdState) || (AdState.CLOSED == preAdState) || (AdState.PREAD_PLAYING == preAdState))) {
                                    Logger.info(logTag, "onGetLiveInfoSucceed live timeout, need play video");
                                    if (null != playerListener) {

                                        // onVideoPreparing is sent when autoplay is off, or when
                                        // playerState is 100002. The same rule is used in every
                                        // branch.
                                        if (!autoPlayFlag || playerState == 100002) {
                                            playerListener.onVideoPreparing(MediaPlayerManager.this);
                                        }

                                    }

                                    // Only a waiting ad is stopped for timeout. The ad is then
                                    // marked CLOSED, so that the ad branches cannot start playback
                                    // a second time.
                                    if ((AdState.PREAD_WAITING == preAdState) && (null != adManager)){
                                        adManager.stopOnTimeout();
                                        adManager.release();
                                        adManager = null;
                                    }

                                    preAdState = AdState.CLOSED;
                                    isAdWaiting = false;
                                    onLiveVideoCgiRet(liveVideoInfo);
                                }
                            }

                        } catch (Exception e) {
                            Logger.printException(logTag, e);
                        }

                    }
                }, timeout - diffTime);
            } else {//已经超时，广告
                // The timeout has already passed. The waiting ad is stopped, and playback starts
                // at once.
                try {
                    if ((AdState.PREAD_WAITING == preAdState) && (null != adManager)) {
                        adManager.stopOnTimeout();
                        adManager.release();
                        adManager = null;
                    }

                } catch (Exception e) {
                    Logger.printException(logTag, e);
                }

                preAdState = AdState.CLOSED;

                if (null != playerListener) {
                    if (!autoPlayFlag || playerState == 100002) {
                        playerListener.onVideoPreparing(MediaPlayerManager.this);
                    }

                }
                isAdWaiting = false;
                onLiveVideoCgiRet(liveVideoInfo);
            }
        } else if ((AdState.CLOSED == preAdState) || (AdState.PREAD_PLAYING == preAdState)) {

            if (null != playerListener) {
                if (!autoPlayFlag || playerState == 100002) {
                    if(AdState.CLOSED == preAdState){
                        playerListener.onVideoPreparing(MediaPlayerManager.this);
                    }
                }
            }
            isAdWaiting = false;
            onLiveVideoCgiRet(liveVideoInfo);
        }//PREAD_PLAYING Or CLOSED
    }

    /**
     * Takes the same state guard as the success path. A result that arrives outside the CGI phase,
     * or a null result, is ignored.
     */
    private void onGetLiveInfoFailed2(TVKLiveVideoInfo proginfo) {
        if (mgrState != MGR_STATE_INVOKECGI) {
            Logger.error(logTag, "onGetLiveInfoFailed, state error: " + mgrState);
            return;
        }

        if (proginfo == null) {
            Logger.error(logTag, "onGetLiveInfoFailed, programId is null: ");
            return;
        }

        Logger.info(logTag, "onGetLiveInfoFailed, get live info failed, module: "
                + proginfo.getModule() + ", retCode: " + proginfo.getRetCode());
        int errCode = 200;
        int subErrCode;
        // Maps the failing module to an error pair. Module 10001 gives 104 with retCode + 130000
        // (retCode 5 gives 130005) and keeps the result as netVideoInfo. Module 10000 gives 200
        // with the raw retCode. Any other module gives 200 with 144000.
        if (proginfo.getModule() == 10001) {
            errCode = 104;
            subErrCode = proginfo.getRetCode() + 130000;

            netVideoInfo = proginfo;
        } else if (proginfo.getModule() == 10000) {
            subErrCode = proginfo.getRetCode();
        } else { // 其他，分配一个特殊值
            subErrCode = 144000;
        }


        // Event 1 is sent with null before the error, just as the success path sends it with the
        // result.
        dispatchEvent(1, 0, 0, "", null);

        notifyError(errCode, subErrCode, 0, proginfo.getIretDetailCode(), "", null);

    }

    /**
     * 使用真实url打开播放器。
     */
    private void playVideoWithUrl() {
        try {
            // 若获取到的播放地址为空，直接返回错误
            if (TextUtils.isEmpty(playUrl)) {
                Logger.error(logTag, "playVideoWithUrl, build url is null");

                int errCode = 0;

                int subErrCode = 0;

                if (playId > 0 && playManager != null) {

                    int[] results = parseErrorCode(playId, "");
                    if (results != null) {

                        errCode = results[0];

                        subErrCode = results[1];
                    }

                    // 终止本次在线下载及缓存
                    playManager.stopPlay(playId);

                }

                if (errCode != 0){
                    notifyError(errCode, subErrCode, 0, 0, "", null);
                }
                else {
                    notifyError(200, 111007, 0, 0, "", null);
                }

                return;
            }
            // The state moves to OPENPLAYER before the player is created. From this point,
            // callbacks that expect the CGI phase are rejected.
            mgrState = MGR_STATE_OPENPLAYER;

            int playerId = choosePlayerId();
            createPlayer(playerId);

            // The render surface is not updated while an ad is waiting. The flag is then cleared,
            // so the next open attaches the surface.
            if (!isAdWaiting) {
                player.updateRenderSurface(videoView);
            }
            isAdWaiting = false;

            if (playerVideoInfo != null) {
                Logger.error(logTag, "playVideoWithUrl, playMode: "
                                 + playerVideoInfo
                                         .getConfigMapValue("playmode", ""));
            }

            // In "gaotie_LAN" play mode, any earlier URL is replaced with one built by a new proxy
            // play. This path reads userInfo and playerVideoInfo without null checks, so both must
            // be set before it runs.
            if (playerVideoInfo != null
                    && "gaotie_LAN"
                    .equals(playerVideoInfo
                            .getConfigMapValue("playmode", ""))) {
                if (TVKMediaPlayerConfig.PlayerConfig.use_proxy.getValue()) {
                    if (null != TVKFactoryManager.getPlayManager()) {
                        TVKFactoryManager.getPlayManager()
                                .setCookie(userInfo.getLoginCookie());
                        TVKFactoryManager.getPlayManager().setOpenApi(
                                userInfo.getOpenId(), userInfo.getAccessToken(),
                                userInfo.getOauthConsumeKey(),
                                userInfo.getPf());
                        TVKFactoryManager.getPlayManager().setIsVip(userInfo.isVip());
                        TVKFactoryManager.getPlayManager().pushEvent(6);
                    }
                }

                downloadListener = new DownloadListener(playerCallback);
                playManager = DownloadManagerFactory.createPlayManager();

                if (null == playManager) {
                    notifyError(200, 111009, 0, 0, null, null);
                    return;
                }

                // 设置参数
                playManager.setIsVip(userInfo.isVip());
                playManager.setCookie(userInfo.getLoginCookie());
                playManager.setUpc(TVKCommParams.upc);
                playManager.setUpcState(TVKCommParams.upcState);
                playManager.setOpenApi(userInfo.getOpenId(), userInfo.getAccessToken(), userInfo.getOauthConsumeKey(), userInfo.getPf());

                hevcLevel = EffectChecker.getHevcLevel(playerVideoInfo, definition,
                        forceH264);

                EffectChecker
                        .applyStartPosition(playerVideoInfo, null, startPosition);

                applyUserData();
                try {

                    int useCacheFlag = ParseUtils.parseInt(playerVideoInfo
                            .getConfigMapValue(
                                    "usecacheflag",
                                    ""), 0);


                    playId = playManager.startOnlineOrOfflinePlay(context,
                            100,
                            playerVideoInfo.getCid(), playerVideoInfo.getVid(),
                            definition, playerVideoInfo.isNeedCharge(), false, useCacheFlag,
                            downloadListener,
                            playerVideoInfo.getProxyExtraMap(),
                            playerVideoInfo.getExtraRequestParamsMap());

                    // The proxy returns -1 when the play cannot start. The error is reported with
                    // the start position, and the player is not opened.
                    if (playId == -1) {
                        Logger.error(logTag, "playVideoWithUrl, mVodPlayDWID =="
                                + playId);
                        // 播放异常
                        notifyError(200, 111011,
                                0, (int) startPosition, "", null);

                        return;
                    }

                    playUrl = playManager.buildPlayURLMP4(playId,
                            false);

                    Logger.error(logTag, "playVideoWithUrl, build url is: "
                                     + playUrl);

                    // 若获取到的播放地址为空，直接返回错误
                    if (TextUtils.isEmpty(playUrl)) {
                        Logger.error(logTag,
                                "playVideoWithUrl, build url is null");
                        // 播放异常
                        notifyError(200, 111007,
                                0, 0, "", null);

                        return;
                    }

                } catch (Throwable e) {
                    Logger.printException(logTag, e);
                    Logger.error(logTag, "playVideoWithUrl, download start failed, " + e.toString());
                    // 播放异常
                    notifyError(200, 111009,
                            0, (int) startPosition, "", null);

                    return;
                }
            }

            // This path opens the player with no backup URLs and passes startPosition as given.
            player.openPlayerByURL(playUrl, null, startPosition, endPosition);

        } catch (TVKInternException e) {
            Logger.printException(logTag, e);
            Logger.error(logTag, "OpenMediaPlayerByUrl,open error: " + e.toString());

            // 播放异常
            notifyError(200, e.getErrCode(), 0,
                    0, "", null);

        } catch (Exception e) {
            Logger.printException(logTag, e);
            Logger.error(logTag, "OpenMediaPlayerByUrl,open error: " + e.toString());
            // 播放异常
            notifyError(200, 111003, 0, 0,
                    "", null);

        }
    }

    private void onGetVideoInfoRet(TVKVideoInfo videoInfo) {
        // Accepted only right after a successful CGI. The state then moves to OPENPLAYER before
        // the null check, so a second delivery of the same result is rejected.
        if (MGR_STATE_GETCGI_SUCCESS != mgrState) { // MgrState状态不对，直接返回
            Logger.error(logTag, "PlayVideoWithGetVInfoRet, state Error, mMgrState: "
                             + mgrState);
            return;
        }

        Logger.error(logTag, "PlayVideoWithGetVInfoRet");
        mgrState = MGR_STATE_OPENPLAYER;

        // 若视频信息为空，直接返回错误
        if (null == videoInfo) {
            Logger.error(logTag, "PlayVideoWithGetVInfoRet data is null, return error");

            // stopPlay is called only for a proxy play id above 0, and only when a manager exists.
            if (playId > 0 && playManager != null) {
                Logger.info(logTag, "mIDownloadProxy.stopPlay(mPlayID=" + playId);
                // 终止本次在线下载及缓存
                playManager.stopPlay(playId);

            }
            notifyError(200, 111007, 0, 0,
                    "", null);
            return;
        }

        // A special video in play type 2 or 3 with no preview time is not played. Any open ad is
        // closed, and the session goes straight to completion.
        if (isSpecialVideo(netVideoInfo) && (2 == playerVideoInfo.getPlayType() || 3 == playerVideoInfo.getPlayType())
                && 0 >= netVideoInfo.getPrePlayTime()) {
            if ((AdState.CLOSED != preAdState) && (null != adManager)) {
                adManager.close();
                adManager.release();
                adManager = null;
                preAdState = AdState.CLOSED;
            }

            handleComplete((Message) null);
        }
        // 标准流程，获取url播放
        else {
            // Without a playManager the URLs stay null, and the code falls into the empty-URL
            // error below.
            Logger.info(logTag, "PlayVideoWithGetVInfoRet, The final streaming format: " + formatHelper.getFormatName(2, formatType));

            String url = null;
            String[] connectUrl = null;
            String captureImageURL = "";
            try {
                if (playManager != null) {
                    // 是否强制在线播放
                    boolean isForceOnline = "true".equalsIgnoreCase(playerVideoInfo
                            .getConfigMapValue("isForceOnline", ""));
                    url = playManager.buildPlayURLMP4(playId, isForceOnline);
                    captureImageURL = playManager.buildCaptureImageURLMP4(playId, false);
                    connectUrl = playManager.buildPlayURLMP4Back(playId);
                } else {
                    Logger.error(logTag, "download proxy is null");
                }

                if (TextUtils.isEmpty(url)) {
                    Logger.error(logTag, "PlayVideoWithGetVInfoRet, url is null");
                    int errCode = 0;
                    int subErrCode = 0;
                    // 取HttpProxy特有错误码
                    if (playId > 0 && playManager != null) {
                        int[] results = parseErrorCode(playId, "");

                        if (results != null) {
                            errCode = results[0];
                            subErrCode = results[1];
                        }
                        // 终止本次在线下载及缓存
                        playManager.stopPlay(playId);
                    }

                    // A proxy error code above 0 takes priority over the general 111007.
                    if (errCode > 0) {
                        notifyError(errCode, subErrCode, 0, 0, "", null);
                        return;
                    }
                    // 播放异常
                    notifyError(200, 111007, 0, 0, "", null);
                    return;
                }
                playUrl = url;
                backupUrls = connectUrl;

                // When there is no separate capture URL, the play URL is used for screenshots.
                if (TextUtils.isEmpty(captureImageURL)) {
                    captureUrl = playUrl;
                } else {
                    captureUrl = captureImageURL;
                }

                // The same player id is recorded for stats and then used to create the core, so
                // the report matches the player that actually opens.
                int playerId = choosePlayerId();
                reporter.setPlayerType(playerId);

                if (playerListener != null) {
                    // Info 54 carries the play-info URL when the result has one, and the play URL
                    // when it does not.
                    if (!TextUtils.isEmpty(videoInfo.getPlayInfoUrl())) {
                        playerListener.onInfo(this, 54, videoInfo.getPlayInfoUrl());
                    } else {
                        playerListener.onInfo(this, 54,
                                playUrl);
                    }
                }

                long startPositon = startPosition;

                int playType = playerVideoInfo.getPlayType();
                // Play types 1 and 8 always start from 0, whatever the requested start position.
                if (playType == 1 || playType == 8) {
                    startPositon = 0;
                }

                boolean isHevc = (null != netVideoInfo ? netVideoInfo.isHevc() : false);
                Logger.info(logTag, "PlayVideoWithGetVInfoRet, Open PlayerCore finally... format="
                                 + formatHelper.getFormatName(2, formatType) + " | startPos=" + startPositon
                                 + " | ishevc=" + isHevc + " | url=" + playUrl);

                createPlayer(playerId);

                if (!isAdWaiting) {
                    player.updateRenderSurface(videoView);
                }
                isAdWaiting = false;

                // The loading start event is sent only until loading has been reported.
                // loadStartTime uses elapsedRealtime, so wall-clock changes do not affect the
                // measured duration.
                if (!isLoadingReported) {
                    dispatchEvent(600, 0, 0, "",
                            new ParamsBuilder().put("videoloadingstime", Long.valueOf(System.currentTimeMillis())).build());
                }
                loadStartTime = SystemClock.elapsedRealtime();
                player.openPlayerByURL(playUrl, connectUrl, startPositon, endPosition);

                // The proxy is told the play state only after the core has been asked to open the
                // URL.
                if (playManager != null) {
                    playManager.setPlayingState(playId, 0);
                }
                startTimer();

            } catch (TVKInternException e) {
                Logger.printException(logTag, e);
                Logger.error(logTag, "PlayVideoWithGetVInfoRet,open error: " + e.toString());

                // On an open failure with a TVKInternException, the proxy play is stopped before
                // the error is reported, so the download stops.
                if (playId > 0 && playManager != null) {
                    Logger.info(logTag, "FacadeFactory.getFacade().stopPlay(mPlayID=" + playId);
                    playManager.stopPlay(playId);
                }
                // 播放异常
                notifyError(200, e.getErrCode(), 0, 0, "", null);

            } catch (Exception e) {
                Logger.printException(logTag, e);
                Logger.error(logTag, "PlayVideoWithGetVInfoRet,open error: " + e.toString());

                // 播放异常
                notifyError(200, 111003, 0, 0, "", null);
            }
        }

    }

	private String errorDetail = "";
	
	private void onLiveVideoCgiRet(TVKLiveVideoInfo liveVideoInfo)
	{
		// Only a manager still waiting for the live CGI reply (100003) acts on it; late or stale
		// replies are dropped silently.
		if (100003 != mgrState) {
			Logger.info(logTag, "PlayLiveVideoWithCGIRet, mMgrState: " + mgrState);
			return;
		}

		if (liveVideoInfo == null) {
			Logger.error(logTag, "PlayLiveVideoWithCGIRet, param is null");
            notifyError(200, 111001, 0, 0, "", null);
			return;
		}

		// Detail code 1007 is treated as a failure even when the return code is 0.
		if (0 != liveVideoInfo.getRetCode()
				|| 1007 == liveVideoInfo.getIretDetailCode()) {
			Logger.error(logTag, "PlayLiveVideoWithCGIRet, return err:" + liveVideoInfo.getRetCode());
            int errorType = 200;
            int errorCode;
            // Errors from module 10001 are offset into the 130000 range, e.g. return code 5
            // becomes 130005; all others map to 144000.
            if (liveVideoInfo.getErrorModule() == 10001) {
                errorType = 104;
                errorCode = 130000 + liveVideoInfo.getRetCode();
            } else {
                errorCode = 144000;
            }

            notifyError(errorType, errorCode, 0, liveVideoInfo.getIretDetailCode(), "", null);
			return;
		}
		// State advances before the URL checks, so an empty URL leaves the manager in 100004 after
		// the error is notified.
		mgrState = 100004;

		String liveUrl = liveVideoInfo.getPlayUrl();

		// URLs are converted only when no upc value is set.
		if (TextUtils.isEmpty(TVKCommParams.upc)) {
			liveUrl = LiveRequestFactory.convertUrl(liveUrl);
		}

		String[] liveBackUrls = liveVideoInfo.getBackupUrls();

		playUrl = liveUrl;
		captureUrl = playUrl;
		backupUrls = liveBackUrls;

		if (TextUtils.isEmpty(liveUrl)) {
			Logger.error(logTag, "PlayLiveVideoWithCGIRet, url is null");
            notifyError(200, 111007, 0 ,0, "", null);
		} else {
			try {
				int nowPlayerId = choosePlayerId();
				reporter.setPlayerType(nowPlayerId);

				// Backup URLs are dropped for local URLs before the player is opened.
				if( ParseUtils.isLocalUrl( liveUrl ) )
				{
					backupUrls = null;
				}

				startPosition = 0;
				Logger.info(
						logTag,
						"playLiveVideoWithCGIRet, Open PlayerCore finally... url="
								+ liveUrl + " | format="
								+ formatHelper.getFormatName(2, formatType)
								+ " | startPos=" + startPosition);
				createPlayer(nowPlayerId);
				// While an ad is waiting the render surface is not rebound here; the flag is then
				// cleared so the next open binds it.
				if (!isAdWaiting)
				{
					player.updateRenderSurface(videoView);
				}
				isAdWaiting = false;
				// The loading-start event carries the wall-clock time and is skipped once loading
				// has been reported.
				if (!isLoadingReported) {
					dispatchEvent(600, 0, 0, "", new ParamsBuilder()
						.put("videoloadingstime", Long.valueOf(System.currentTimeMillis())).build());
				}
				player.openPlayerByURL(playUrl, backupUrls, startPosition,
						endPosition);
				startTimer();
			} catch (TVKInternException e) {
				Logger.printException(logTag, e);
				Logger.error(logTag, "PlayLiveVideoWithCGIRet error: " + e.getErrorMessage());
                notifyError(200, e.getErrorCode(),0,0, "", null);
			} catch (Exception e) {
				Logger.printException(logTag, e);
				Logger.error(logTag, "PlayLiveVideoWithCGIRet,open error: "
						+ e.toString());
                notifyError(200, 111003, 0, 0, "", null);
			}
		}
	}	
	
	/**
	 * Reports the video and audio codec of the current definition.
	 * @param videoInfo
	 */
	private void onVideoOrAudioChange(final TVKNetVideoInfo videoInfo) {
		// The do/while(false) lets the null check break out without a second return path.
		do {
			if (null == videoInfo || videoInfo.getCurDefinition() == null) {
				Logger.info(logTag, "dealVideoOrAudioChangeEvent, videoInfo or curDefinition is null");
				break;
			}
			int audioType = 0;
			// An explicit audio track overrides the definition's default audio codec.
			if (null == videoInfo.getCurAudioTrack()) {
				audioType = videoInfo.getCurDefinition().getAudioCodec();
			} else {
				audioType = videoInfo.getCurAudioTrack().getAudioType();
			}
			dispatchEvent(6600, 0, 0, "",
					new ParamsBuilder()
					.put("videocodec", Integer.valueOf(videoInfo.getCurDefinition().getVideoCodec()))
					.put("audiocodec", Integer.valueOf(audioType))
					.put("playtime", Long.valueOf(bufferingTotal))
					.build());
		} while (false);

	}
	
	private void applySelfAdaptive()
	{
		PlaybackStats.SelfAdaptiveResult adaptiveResult = null;
		if (null != eventListeners) {
			adaptiveResult = eventListeners.getSelfAdaptiveResult();
		}
		// Switching only happens when the adaptive result names a definition; playerVideoInfo must
		// be non-null here.
		if ((null != adaptiveResult) && (!TextUtils.isEmpty(adaptiveResult.definition)))
        {
			playerVideoInfo.addConfigMap("self_adaptive", String.valueOf(adaptiveResult.selfAdaptive));
            switchDefinitionCore(userInfo, playerVideoInfo, adaptiveResult.definition, false, adaptiveResult.switchType, 1);
        }
	}
	
	private synchronized void handleRetryMessage(Message msg)
    {
		// arg1 is used as the retry start position.
		switchDefinition2(msg, msg.arg1, false);
    }
	
	private synchronized void handleSystemPlayerError(Message msg) {
		int errorCode = 0;
		Logger.info(logTag, "handleSystemPlayerError, msg.what=" + msg.what
                + ", msg.arg1=" + msg.arg1);
        if (player == null) {
		    Logger.error(logTag, "onError, mediaplayer is null,: " + mgrState);
			return;
        }
		// Only player description id 1 is handled here; other players report through
		// handleSelfPlayerError.
		if (player.getPlayerDescriptionId() != 1) {
			Logger.error(logTag, "onError, mediaplayer error: " + mgrState);
			return;
		}
		// Errors count only while opening or playing (100004 to 100006).
		if (mgrState != 100004 && mgrState != 100005 && mgrState != 100006) {
			Logger.error(logTag, "onError, state error: " + mgrState);
			return;
		}
		if (isEnded) {
			Logger.warn(logTag, "handleSystemPlayerError, mIsProcessPlayError = " + isEnded + ", ignore it");
			return;
		}
		// Set before any branch so a second error during retry is ignored.
		isEnded = true;

		// retry position in milliseconds: message position, else last played position, else start position
		long startPosition = msg.arg1;
		// Example: arg1 0 with lastPlayPosition 42000 retries at 42000; with both 0 it uses the
		// open start position.
		if (startPosition <= 0) {
			if (lastPlayPosition > 0) {
				startPosition = lastPlayPosition;
			} else {
				startPosition = this.startPosition;
			}
		}

		if (playManager != null) {
			Logger.info(logTag,
                    "system player error, playDWID: "
                            + playId + ",isLocalVideo: "
                            + playManager.isPermitForceOnline(playId)
                            + ", network: "
                            + CpuUtils.getNetworkType(context) + ", isWitched: "
                            + isFirstFrame
                            + ", state: "
                            + mgrState
                            + ", upc: "
                            + TVKCommParams.upc);
		}
		// A locally cached video falls back to online playback only with a usable network and
		// before the first frame.
		if (playManager != null
                && playManager.isPermitForceOnline(playId)
                && CpuUtils.isNetworkAvailable(context)
                && (1 == CpuUtils.getNetworkClass(context)
                        || 5 == CpuUtils.getNetworkClass(context) || (!TextUtils
                            .isEmpty(TVKCommParams.upc) && TVKCommParams.upcInfo != null))
                && !isFirstFrame) {

			if (playerListener != null) {
				playerListener.onInfo(this, 21, null);
			}
			openLocalVideoByOnline(playerType, startPosition);

		} else if (!CpuUtils.isNetworkAvailable(context)
				&& (playerVideoInfo.getPlayType() == 1
                    || playerVideoInfo.getPlayType() == 5
                    || playerVideoInfo.getPlayType() == 2)) {
			int errCode = 0;
			if (playId > 0 && playManager != null) {
				// The proxy error pair overrides the codes passed to notifyError.
				int[] error = parseErrorCode(playId, "");
                if (error != null) {
                    errCode = error[0];
                    errorCode = error[1];
                }
                playManager.setPlayingState(playId, 3);
			}

			// For live playback, a past preview window with pending retry reopens through the
			// permission-timeout path; 112112 bypasses this.
			if (playerVideoInfo.getPlayType() == 1
                    && msg.what != 112112) {
				if (netVideoInfo != null
                        && (System.currentTimeMillis() - liveInfoTime)
                                / 1000 > netVideoInfo
                                .getPrePlayTime() && hasPrePlayRetried) {
					hasPrePlayRetried = false;
					handlePermissionTimeout(null);
				} else {
					notifyError(errCode, errorCode, 0, (int)startPosition, String.valueOf(errorCode), null);
				}
			} else {
				notifyError(200, msg.arg2, errorCode, (int)startPosition, String.valueOf(errorCode), null);
			}
		} else if (isVodPermissionTimeout(startPosition)) {
			Logger.info(logTag,
                    "handleSysPlayerError2(), vod handlePermissionTimeout");
			handlePermissionTimeout(null);
		} else if (playerVideoInfo.getPlayType() == 1
                && netVideoInfo != null
                && (System.currentTimeMillis() - liveInfoTime)
                        / 1000 > netVideoInfo
                        .getPrePlayTime() && hasPrePlayRetried) {
			hasPrePlayRetried = false;
			handlePermissionTimeout(null);
		} else {
			long preDurationMs = 0;
			if (this.netVideoInfo != null) {
                preDurationMs = this.netVideoInfo.getPrePlayTime() * 1000L;
            }
			// a retry position close enough to the preview end is treated as completion
			if (netVideoInfo != null
					&& netVideoInfo.getPrePlayTime() > 0
					&& startPosition > 0
					&& (preDurationMs == startPosition || preDurationMs
							- startPosition > 0
							&& (preDurationMs / (preDurationMs - startPosition)) > TVKMediaPlayerConfig.PlayerConfig.duration_error_ignore_ratio
									.getValue())) {
				Logger.info(logTag, "switched position is close to Duration,  oncomplete, prePlayTime: "
                        + netVideoInfo.getPrePlayTime());
				Message completeMsg = Message.obtain();
				completeMsg.what = 0;
				handleComplete(completeMsg);
			} else {
                retryPlay(msg, startPosition, 1);
			}
		}
	}
	
	private void switchDefinition2(Message msg, long startPosition, boolean fromError)
    {
        try {
            // HEVC hd first retries the same definition as H.264 before any definition decrease.
            // Null definitions throw and are caught, falling back to normal selection.
            if( netVideoInfo != null
				&& netVideoInfo.getCurDefinition().getDefn().equalsIgnoreCase( "hd" )
                && netVideoInfo.isHevc() )
            {
                definitionQueue = null;
                forceH264 = true;

                // playerState only moves forward to mgrState, never back.
                if(playerState < mgrState)
                    playerState = mgrState;
                // msg.obj, if set, is an Integer ordinal of PlayerState; values at or above
                // STOPPING reset to IDLE.
                if(msg.obj != null && (Integer) msg.obj < ITVKPlayerBase.PlayerState.STOPPING.ordinal())
                    playerBaseState = ITVKPlayerBase.PlayerState.values()[(Integer) msg.obj];
                else
                    playerBaseState = ITVKPlayerBase.PlayerState.IDLE;

                switchDefinitionAt( netVideoInfo.getCurDefinition().getDefn(), startPosition );
                return;
            }
        }
        catch(RuntimeException e)
        {
            Logger.printException(logTag, e);
        }
        catch(Exception e)
        {
            Logger.printException(logTag, e);
        }

        String nextClarity = null;
        if (playerVideoInfo != null && netVideoInfo != null) {
            // automatic definition decrease unless disabled by config
            String strFlag = playerVideoInfo.getConfigMapValue("decrease_def", "true");
            // Only the exact value "false", ignoring case, disables the decrease; empty or any
            // other value keeps it.
            if (TextUtils.isEmpty(strFlag) || !strFlag.equalsIgnoreCase("false")) {
                if (TVKMediaPlayerConfig.PlayerConfig.switch_def_strategy_optimize.getValue()) {
                    int speed = getDownloadSpeed(3);
                    Logger.info(logTag,
                            "switchDefinition ready, get download speed:"
                                    + speed);
                    nextClarity = DefinitionSelector.selectDefinitionBySpeed( speed, netVideoInfo.getCurDefinition(), netVideoInfo.getDefinitionList(), playerVideoInfo.getPlayType(), netVideoInfo.getPrePlayTime());
                } else {
                    nextClarity = DefinitionSelector.selectDefinition(
                            netVideoInfo.getCurDefinition(), netVideoInfo.getDefinitionList(),
                            playerVideoInfo.getPlayType());
                }
            }
        }

        // From an error the proxy code is still collected and the error reported even when no
        // lower definition exists.
        if (nextClarity != null || fromError) {
            if( TVKMediaPlayerConfig.PlayerConfig.hevc_to_h264_to_sd.getValue() == false )
            {
                try
                {
                    // Unless hevc_to_h264_to_sd is on, live H.264 hd after a prior live play does
                    // not step down and ends in an error.
                    if( netVideoInfo != null
						&& netVideoInfo.getCurDefinition().getDefn().equalsIgnoreCase( "hd" )
                        && netVideoInfo.isHevc() == false && isLivePlayed )
                    {
                        nextClarity = null;
                    }
                }
                catch( Exception e )
                {
                    Logger.error(
                            logTag,
                            e.toString());
                }
            }

            int errorCode = 0;
            int errCode = 0;

            if (playId > 0 && playManager != null) {
                Logger.info(logTag, "playRetry, FacadeFactory.getFacade().stopPlay(mPlayID="
                        + playId);
                String errCodeStr = playManager.getPlayErrorCodeStr(playId);
                Logger.info(logTag,
                        "playRetry, FacadeFactory.getFacade().stopPlay mPlayID="
                                + playId + ", errorcode: " + errCodeStr);
                if (TextUtils.isEmpty(errCodeStr) == false) {
                    // Proxy error string is "module;code"; a code like "12.3" keeps only the part
                    // before the dot. Fewer than two fields leave both codes 0.
                    String[] error = errCodeStr.split(";");
                    if (error.length >= 2) {
                        errorCode = ParseUtils.parseInt(error[0],
                                0);
                        this.errorDetail = error[1];

                        if( TextUtils.isEmpty( error[1] ) == false
                            && error[1].contains( "." ) )
                            {
                                error[1] = error[1].split( "[.]" )[0];
                            }

                        errCode = ParseUtils.parseInt(error[1], 0);
                    }
                }
                // The proxy play is marked with state 3 before retrying or reporting.
                playManager.setPlayingState(playId,
                        3);
            }

            if (nextClarity == null) {
                // Without a proxy module code, the message's arg2 is reported under type 200.
                if (errorCode == 0) {
                    notifyError(200, msg.arg2, 0, (int)startPosition, String.valueOf(errCode), null);
                } else {
                    notifyError(errorCode, errCode, 0, (int)startPosition, String.valueOf(errCode), null);
                }
            } else {
                definitionQueue = null;

                if (playerState < mgrState)
                    playerState = mgrState;
                if (msg.obj != null && (Integer) msg.obj < ITVKPlayerBase.PlayerState.STOPPING.ordinal())
                    playerBaseState = ITVKPlayerBase.PlayerState.values()[(Integer) msg.obj];
                else
                    playerBaseState = ITVKPlayerBase.PlayerState.IDLE;

                switchDefinitionAt(nextClarity, startPosition);
            }
        }
    }

	private void resetPlayFlags() {
		buffering = false;
        interActiveFlag = false;
	}

	private void retryPlay(Message msg, long startPosition, int reason) {
		if (null == msg) {
			Logger.info(logTag, "playRetyr, msg=null");
			return;
		}
		int retryPlayerId;
		if( TVKMediaPlayerConfig.PlayerConfig.switch_def_strategy_optimize.getValue() == true )
		{
			retryPlayerId = DefinitionSelector.selectRetryPlayerByMessage( definitionQueue, msg );
		} else {
			retryPlayerId = DefinitionSelector.selectRetryPlayer(definitionQueue);
		}
		// A non-negative id means another player type remains in the queue; otherwise fall back to
		// a definition switch.
		if(retryPlayerId >= 0) { //need retry player
			isLoopVod = true;
			if(playerState < mgrState)
				playerState = mgrState;
			if(msg.obj != null && (Integer) msg.obj < ITVKPlayerBase.PlayerState.STOPPING.ordinal())
				playerBaseState = ITVKPlayerBase.PlayerState.values()[(Integer) msg.obj];
			else
				playerBaseState = ITVKPlayerBase.PlayerState.IDLE;
			resetPlayFlags();
            dispatchEvent(5701, 0, 0, "",  null);
            if (playerListener != null) {
                playerListener.onInfo(this,  21, null);
            }
            if (playerListener != null) {
                playerListener.onInfo(this,  29,
                        (reason == 0 ? "sys" : "self") + " player retry, err code=" + msg.what);
            }
			Logger.info(logTag, "Try to switchPlayer. Player: " + retryPlayerId + " | startPos:" + startPosition);

			// Only self-player retries (reason 1) for 113009 or 113016 move to the first backup
			// URL.
			if (( 113009 == msg.what || 113016 == msg.what ) &&
                    backupUrls != null && backupUrls.length > 0 && reason == 1) {
				playUrl = backupUrls[0];
			}

			openPlayerWithPosition(retryPlayerId, startPosition);
		} else {
			switchDefinition2(msg, startPosition, true);
		}
	}

    private synchronized void handleSelfPlayerError(Message msg)
    {
        // Errors before open, after stop, or in 100007 are ignored.
        if ((mgrState == 100001) || (mgrState == 100012) || (mgrState == 100007))
        {
            Logger.error(logTag, "handleSelfPlayerError, state error: " + mgrState);
            return;
        }
        Logger.info(logTag, "Current mMgrState: " + mgrState);
        if (player == null) {
            Logger.error(logTag, "handleSelfPlayerError, mediaplayer is null,: " + mgrState);
            return;
        }
        Logger.info(logTag, "handleSelfPlayerError, stop player.");
        try {
            // The player is stopped even when the error is later ignored as a duplicate.
            player.stopAsync();
        } catch (Exception e) {
            Logger.printException(logTag, e);
        }

        if (isEnded) {
            Logger.warn(logTag, "handleSelfPlayerError, mIsProcessPlayError = " + isEnded + ", ignore it");
            return;
        }

        if (msg == null) {
            Logger.error(logTag, "handleSelfPlayerError, msg is null,: " + mgrState);
            return;
        }

        isEnded = true;

        long breakTime = msg.arg1;
        if (breakTime <= 0) {
            if (lastPlayPosition > 0) {
                breakTime = lastPlayPosition;
            } else {
                breakTime = startPosition;
            }
        }

        // Live error 112107 switches audio to AAC at the break position instead of retrying.
        if (playerVideoInfo.getPlayType() == 1
                && msg.what == 112107) {
            if (playerListener != null) {
                playerListener.onInfo(this, 27, null);
            }
            switchToAac(breakTime);
            return;
        }
        // Unlike the system path, an expired live preview here reopens without returning, so the
        // checks below still run.
        if (playerVideoInfo.getPlayType() == 1
                && msg.what != 112112) {
            if (netVideoInfo != null
                    && (System.currentTimeMillis() - liveInfoTime)
                            / 1000 > netVideoInfo.getPrePlayTime()
                    && hasPrePlayRetried) {
                hasPrePlayRetried = false;
                handlePermissionTimeout(null);
            }
        } else {
            if (isVodPermissionTimeout(breakTime)) {
                Logger.info(logTag, "handleSelfPlayerError(), vod handlePermissionTimeout");
                handlePermissionTimeout(null);
                return;
            }
        }

        if (playManager != null) {
            Logger.info(logTag,
                    "player error, playDWID: "
                            + playId + ",isLocalVideo: "
                            + playManager.isPermitForceOnline(playId)
                            + ", network: "
                            + CpuUtils.getNetworkType(context)
                            + ", isWitched: "
                            + isFirstFrame
                            + ", upc: "
                            + TVKCommParams.upc);
        }
        // This uses network type where the system-player path uses network class.
        if (playManager != null
                && playManager.isPermitForceOnline(playId)
                && CpuUtils.isNetworkAvailable(context)
                && (1 == CpuUtils.getNetworkType(context)
                || 5 == CpuUtils.getNetworkType(context) || (!TextUtils
                .isEmpty(TVKCommParams.upc) && TVKCommParams.upcInfo != null))
                && !isFirstFrame) {

            if (playerListener != null) {
                playerListener.onInfo(this, 21, null);
            }
            openLocalVideoByOnline(playerType, breakTime);

        } else if ((preAdState != 200001) && (preAdState != 200006)) {
            //pre-ad is playing, so wait
            Logger.info(logTag, "self player error, ad is playing, so wait");
            if(definitionQueue != null)
                definitionQueue.add(0, Integer.valueOf(playerType));
            mgrState = 100003;
            isEnded = false;
        } else {
            retryPlay(msg, breakTime, 2);
        }
    }

    /*
     * return value:
     * true:play is over while switch player
     * false:has time
     */
    private boolean isVodPermissionTimeout(long breakTime)
    {
        if( TVKMediaPlayerConfig.PlayerConfig.enable_dolby_preview.getValue() )
        {
            if (playerVideoInfo.getPlayType() == 2 || playerVideoInfo.getPlayType() == 3)
            {
                // With Dolby preview on, a positive exem also counts and either the preview end
                // position or the preview time may trigger it. Example: preview end 120 s and
                // break at 115000 ms gives 5000 < 10000, so true.
                if (netVideoInfo != null && (0 < netVideoInfo.getExem() || 2 != netVideoInfo.getSt()) && breakTime >= 0
                        && ((netVideoInfo.getPrePlayEndPos() >= 0 && (netVideoInfo.getPrePlayEndPos() * 1000 - breakTime) < 10000L) ||
                        (netVideoInfo.getPrePlayTime() >= 0 && (netVideoInfo.getPrePlayTime() * 1000 - breakTime) < 10000L)))
                    return true;
            }
        }
        else
        {
            if (playerVideoInfo.getPlayType() == 2 || playerVideoInfo.getPlayType() == 3)
            {
                // Without Dolby preview, only st != 2 and the preview time are used.
                if (netVideoInfo != null && 2 != netVideoInfo.getSt() && breakTime >= 0
                        && netVideoInfo.getPrePlayTime() >= 0 && netVideoInfo.getPrePlayTime() * 1000 - breakTime < 10000L)
                    return true;
            }
        }
        return false;
    }

    private PlayerThreadHolder headsetMonitor;
    private int bufferingCount = 0;
    private boolean isInnerSwitchDef = false;

    // The video info takes the length the player found, and the ad manager the video info.
    private void updateVideoInfoOnPrepared() {
        if (this.playerVideoInfo != null) {
            this.playerVideoInfo.setVideoDuration(this.duration);
        }
        if (this.adMgr != null && this.playerVideoInfo != null) {
            this.adMgr.updateVideoInfo(this.playerVideoInfo);
        }
    }

    // Acts only while the manager is in state 100004; a prepare in any other state is logged and
    // dropped. The method is synchronized, so the state check and the updates that follow run as
    // one step.
    private synchronized void handlePrepared(Message message) {
        if (this.mgrState != 100004) {
            Logger.e(this.logTag, "onPrepared, state error: " + this.mgrState);
        } else {
            this.isSeeking = false;
            this.mgrState = 100005;
            if (this.player != null) {
                this.videoWidth = this.player.getVideoWidth();
                this.videoHeight = this.player.getVideoHeight();
            }

            if (this.duration == 0L && this.player != null) {
                this.getDuration();
            }

            this.updateVideoInfoOnPrepared();
            // The track dump is read only once per play: once currentTrackName is non-empty it is
            // kept, so hasDolbyTrack stays false on later prepares such as after a switch.
            boolean readTrackDump = this.player != null && TextUtils.isEmpty(this.currentTrackName);
            // true when the stream carries a Dolby (AC3/EAC3) audio track
            boolean hasDolbyTrack = false;
            if (readTrackDump) {
                this.currentTrackName = this.player.getStreamDumpInfo();
                if (!TextUtils.isEmpty(this.currentTrackName)) {
                    if (this.currentTrackName.contains("AudioCodec=ac3") || this.currentTrackName.contains("AudioCodec=AC3") || this.currentTrackName.contains("AudioCodec=EAC3") || this.currentTrackName.contains("AudioCodec=eac3")) {
                        hasDolbyTrack = true;
                    }
                }
            }

            if (null != this.player && null != this.headsetMonitor) {
                boolean wiredHeadsetPlugged = this.headsetMonitor.isWiredHeadsetPlugged();
                boolean bluetoothHeadsetPlugged = this.headsetMonitor.isBluetoothHeadsetPlugged();
                Logger.w(this.logTag, "onPrepared, wire headset plugged ? " + wiredHeadsetPlugged);
                Logger.w(this.logTag, "onPrepared, bluetooth headset plugged ? " + bluetoothHeadsetPlugged);
                this.player.setHeadPhonePlug(0, this.headsetMonitor.isWiredHeadsetPlugged());
                this.player.setHeadPhonePlug(1, this.headsetMonitor.isBluetoothHeadsetPlugged());
            }

            // A seek position stored before preparation is applied only for player type 2, then
            // reset to -1 so it is not applied again on a later prepare.
            if (this.player != null && this.seekPosition >= 0 && 2 == this.playerType) {
                Logger.i(this.logTag, "onPrepared, seekWhenPrepared = " + this.seekPosition);

                try {
                    this.player.seekTo(this.seekPosition, 2);
                } catch (Exception ex1) {
                    Logger.w(this.logTag, "onPrepared, seekTo : " + ex1.toString());
                }

                this.seekPosition = -1;
            }

            Logger.i(this.logTag, "onPrepared, mIsInnerSwitchDef : " + this.isInnerSwitchDef + ", mIsSwitchPlayer" + this.isLoopVod);
            // Two paths follow. A first prepare reports loading and notifies the listener. A
            // prepare caused by a player switch or an inner definition switch restores the state
            // held before the switch.
            if (!this.isLoopVod && !this.isInnerSwitchDef) {
                if (this.playId > 0) {
                    this.dispatchEvent(14, 0, 0, "", this.playManager == null ? null : this.playManager.getCurrentPlayCDNURL(this.playId));
                }

                // Loading is reported once per open and only when accurate start is off;
                // openStartTime marks the time later measurements count from.
                if (!this.accurateStartEnabled && !this.isLoadingReported) {
                    long openFileTimeMs = this.player != null ? this.player.getOpenFileTimeMs() : 0L;
                    this.reportEvent(this.playManager, this.playId, 102, (new ParamsBuilder()).put("readheadertime", String.valueOf(openFileTimeMs)).put("videoloadingetime", System.currentTimeMillis()).put("duration", this.getDuration()).build());
                    this.openStartTime = SystemClock.elapsedRealtime();
                }

                // Video preparation is not announced while a pre-roll ad is active; only the
                // 200001 and 200006 ad states let onVideoPrepared through.
                if (this.preAdState != 200001 && this.preAdState != 200006) {
                    Logger.i(this.logTag, "PLAYER_PREPARED, pre ad is playing, so wait, state: " + this.preAdState);
                } else if (this.accurateStartEnabled && (this.lastMidAdState == 200005 || this.midAdState == 200005)) {
                    Logger.i(this.logTag, "PLAYER_PREPARED, mid ad is playing, so wait, midad state: " + this.midAdState);
                } else if (this.accurateStartEnabled && this.midAd != null && this.lastProgressTime <= 0L && (this.lastMidAdState == 200004 || this.midAdState == 200004)) {
                    Logger.i(this.logTag, "PLAYER_PREPARED, mid ad is playing, so wait, midad state: " + this.midAdState);
                    if (this.playerListener != null) {
                        this.playerListener.onMidAdEndCountdown(this, this.midAd.getCountdown());
                    }
                } else if (this.playerListener != null) {
                    // If the surface does not exist yet, isPlayerInit records the pending prepare
                    // so it can be delivered once the surface is created; calling onVideoPrepared
                    // now would give the listener a player with nothing to render to.
                    if (this.videoView != null && !this.videoView.isSurfaceReady()) {
                        this.isPlayerInit = true;
                        Logger.w(this.logTag, "PLAYER_PREPARED, surface have not create, wait surface create");
                    } else {
                        this.playerListener.onVideoPrepared(this);
                    }
                }
            } else {
                // The definition-switch notice (41) goes out at most once; isInnerSwitchNotified
                // suppresses a duplicate and is cleared right after.
                if (this.isInnerSwitchDef && null != this.playerListener && !this.isInnerSwitchNotified) {
                    this.playerListener.onInfo(this, 41, this.definition);
                } else if (this.isLoopVod && null != this.playerListener) {
                    this.playerListener.onInfo(this, 47, this.definition);
                }

                this.isInnerSwitchNotified = false;
                if (null != this.playerListener) {
                    this.playerListener.onInfo(this, 22, null);
                }

                // Both switch flags are cleared before resuming, so a later prepare takes the
                // first-prepare path unless a new switch sets them again.
                this.isLoopVod = false;
                this.isInnerSwitchDef = false;
                Logger.i(this.logTag, "onPrepared, mMgrStateBeforeSwitchPlayer : " + this.playerState + ", mPlayerStateBeforeSwitchPlayer" + this.playerBaseState);
                // A switch made while playing resumes playback by itself unless the old player was
                // paused or paused mid-seek; a paused switch stays at the prepared state and waits
                // for the caller.
                if (this.playerState == 100006) {
                    if (this.playerBaseState != ITVKPlayerBase.PlayerState.PAUSED && this.playerBaseState != ITVKPlayerBase.PlayerState.PAUSED_SEEKING) {
                        Logger.i(this.logTag, "switch onPrepared, last state is running");

                        try {
                            if (this.player == null) {
                                Logger.e(this.logTag, "PLAYER_PREPARED, switchpalyer, pointer is null");
                                // Returns from inside the synchronized handler without reaching
                                // the 801 report at the end of the method.
                                return;
                            }

                            Logger.i(this.logTag, "PLAYER_PREPARED, switchpalyer, start auto");
                            this.dispatchEvent(6800, this.player != null ? this.player.getVideoWidth() : 0, this.player != null ? this.player.getVideoHeight() : 0, "", (new ParamsBuilder()).put("playstatus", this.bufferingCount).buildParams());
                            this.mgrState = 100006;
                            // The render surface is handed to the new player before start, since
                            // the replaced player owned the previous binding.
                            this.player.updateRenderSurface(this.videoView);
                            this.player.start();
                        } catch (Exception ex2) {
                            Logger.w(this.logTag, "StartVideo, Exception happened: " + ex2.toString());
                            Logger.printException(this.logTag, ex2);
                        }
                    } else {
                        Logger.i(this.logTag, "switch onPrepared, last state is pause");
                        this.mgrState = 100005;
                    }
                } else if (this.playerState == 100005) {
                    Logger.i(this.logTag, "switch onPrepared, last state is prepared");
                    if (null != this.playerListener) {
                        this.playerListener.onVideoPrepared(this);
                    }
                } else if (this.playerState == 100004 || this.playerState == 100002 || this.playerState == 100003) {
                    Logger.i(this.logTag, "switch onPrepared, last state is preparing");
                    if (this.playId > 0) {
                        this.dispatchEvent(14, 0, 0, "", this.playManager == null ? null : this.playManager.getCurrentPlayCDNURL(this.playId));
                    }

                    if (!this.accurateStartEnabled && !this.isLoadingReported) {
                        ParamsBuilder paramBuilder = new ParamsBuilder();
                        boolean isVrRender = this.videoView != null && this.videoView.getCurrentRenderType() == 1;
                        if (this.liveVideoInfo != null) {
                            paramBuilder.put("encformat", this.liveVideoInfo.isHevc() ? 1 : 0);
                        }

                        String readHeaderTime = this.player == null ? "0" : String.valueOf(this.player.getOpenFileTimeMs());
                        this.reportEvent(this.playManager, this.playId, 102, paramBuilder.put("readheadertime", readHeaderTime).put("vr", isVrRender).put("dolby", hasDolbyTrack).put("videoloadingetime", System.currentTimeMillis()).put("duration", this.getDuration()).build());
                        this.openStartTime = SystemClock.elapsedRealtime();
                    }

                    if (this.preAdState != 200001 && this.preAdState != 200006) {
                        Logger.i(this.logTag, "PLAYER_PREPARED, ad is playing, so wait");
                    } else if (this.playerListener != null) {
                        if (this.videoView != null && !this.videoView.isSurfaceReady()) {
                            this.isPlayerInit = true;
                            Logger.w(this.logTag, "PLAYER_PREPARED, switch player, surface not ready:, wait surface create");
                        } else {
                            this.playerListener.onVideoPrepared(this);
                        }
                    }
                } else if (this.playerState == 100012) {
                    // Resuming after a stop that can continue is announced only when no pre, mid
                    // or post ad is active.
                    if ((this.midAdState == 200001 || this.midAdState == 200006) && (this.preAdState == 200001 || this.preAdState == 200006) && (this.postAdState == 200001 || this.postAdState == 200006)) {
                        Logger.i(this.logTag, "PLAYER_PREPARED, last state is STATE_STOPPED_CAN_CONTINUE");
                        if (this.playerListener != null) {
                            this.playerListener.onVideoPrepared(this);
                        }
                    }
                } else {
                    Logger.i(this.logTag, "PLAYER_PREPARED, must something is wrong, mMgrStateBeforeSwitchPlayer = " + this.playerState);
                }
            }

            // The 801 report runs after either path and logs the position in whole seconds, for
            // example 95400 ms becomes 95.
            if (this.isLoadingReported) {
                this.reportEvent(this.playManager, this.playId, 801, (new ParamsBuilder()).put("switchdefpetime", this.getCurrentPosition() / 1000L).put("seconfbufferetime", System.currentTimeMillis()).build());
            }

        }
    }

    private void handleComplete(Message message) {
        int forceType;
        // Completion is ignored in the idle, stopped-can-continue and already-completed states, so
        // a repeated complete event does not run the teardown twice.
        if (this.mgrState != 100001 && this.mgrState != 100012 && this.mgrState != 100007) {
            // a looping play must not complete: retry it with a (possibly different) player
            if (this.playerVideoInfo != null && 8 == this.playerVideoInfo.getPlayType()) {
                if (!TVKPlayerStrategy.isSelfPlayerAvailable(this.context)) {
                    this.playerType = 1;
                } else {
                    // A forced player type from the config map (1, 2 or 3) takes priority. Without
                    // one, the player toggles between system (1) and self (2) only where config
                    // and device support allow it.
                    forceType = ParseUtils.parseInt(this.playerVideoInfo.getConfigMapValue("player_forcetype", String.valueOf(0)), 0);
                    if (1 == forceType) {
                        this.playerType = 1;
                    } else if (2 == forceType) {
                        this.playerType = 2;
                    } else if (3 == forceType) {
                        this.playerType = 3;
                    } else if (1 == this.playerType && TVKPlayerStrategy.isSelfPlayerAvailable(this.context) && TVKMediaPlayerConfig.PlayerConfig.is_allow_system_2_self.getValue() && !TVKMediaPlayerConfig.PlayerConfig.is_allow_switch_2_soft_in_ffmpeg.getValue() && TVKPlayerStrategy.isMediaCodecSupported()) {
                        this.playerType = 2;
                    } else if (2 == this.playerType && TVKMediaPlayerConfig.PlayerConfig.is_allow_self_2_system.getValue() && TVKPlayerStrategy.isFormatSupported(1, this.formatType)) {
                        this.playerType = 1;
                    }
                }

                Logger.e(this.logTag, "handleComplete,loop cann't been completed, switch player retry: " + this.playerType);
                this.isLoopVod = true;
                // Only raise the remembered pre-switch state, never lower it: a complete that
                // arrives during a switch must not overwrite the farther-along state that
                // handlePrepared resumes from after the new player is ready.
                if (this.playerState < this.mgrState) {
                    this.playerState = this.mgrState;
                }

                // Reopens from position 0 because the loop restarts from the beginning.
                this.openPlayerWithPosition(this.playerType, 0L);
            } else {
                // The state is set to completed before stopping the download session. An event
                // that re-enters now fails the state check above.
                this.mgrState = 100007;
                ParamsBuilder paramBuilder = new ParamsBuilder();
                EffectChecker.check(this.playManager, this.playId, paramBuilder.build());

                try {
                    if (this.playId > 0 && this.playManager != null) {
                        Logger.i(this.logTag, "handleComplete,FacadeFactory.getFacade().stopPlay(mPlayID=" + this.playId);
                        this.playManager.stopPlay(this.playId);
                        // playId is set to 0, not -1. Later checks test playId > 0, so a stopped
                        // session is never stopped or reported again.
                        this.playId = 0;
                    }
                } catch (Exception ex1) {
                    Logger.printException(this.logTag, ex1);
                }

                this.dispatchEvent(113, 0, 0, "", paramBuilder.put("currentposition", this.getCurrentPosition()).buildParams());
                // Playback state is reset before post-roll ad handling, so the ad starts from a
                // finished video.
                this.resetPlayState();

                try {
                    if (this.adManager2 != null) {
                        this.adManager2.onVideoComplete();
                    }

                    if (this.adManager2 != null && this.adManager2.hasAd()) {
                        try {
                            // A post-roll ad that has already loaded (200004) is started at once.
                            // Otherwise loading begins and the listener is told the ad is
                            // preparing; completion then waits on the ad.
                            if (200004 == this.postAdState) {
                                this.adManager2.startAd();
                                this.postAdState = 200005;
                                if (null != this.playerListener && this.playerListener.hasPostrollAdPreparedListener()) {
                                    this.playerListener.onPostrollAdPrepared(this, this.adManager2.getAdDuration());
                                    this.dispatchEvent(510, 0, 0, "", null);
                                }
                            } else {
                                this.postAdState = 200003;
                                if (null != this.playerListener) {
                                    this.playerListener.onPostrollAdPreparing(this);
                                }

                                this.adManager2.loadAd();
                            }
                        } catch (Throwable ex2) {
                            Logger.printException(this.logTag, ex2);
                            this.resetDefault();
                            if (null != this.playerListener) {
                                this.playerListener.onCompletion(this);
                            }
                        }
                    } else {
                        try {
                            if (this.adManager2 != null) {
                                this.adManager2.release();
                            }

                            long prePlayTime = 0L;
                            int st = 2;
                            int exem = 0;
                            if (this.netVideoInfo != null) {
                                prePlayTime = this.netVideoInfo.getPrePlayTime();
                                st = this.netVideoInfo.getSt();
                                exem = this.netVideoInfo.getExem();
                            }

                            // A video whose pre-play time has run out is reported as a permission
                            // timeout rather than a normal completion when a listener for that is
                            // set. This applies only to play type 1.
                            if (prePlayTime > 0L && this.playerVideoInfo != null && this.playerVideoInfo.getPlayType() == 1) {
                                if (null != this.playerListener) {
                                    // hasPrePlayRetried is cleared so a later play can try the
                                    // pre-play retry again.
                                    this.hasPrePlayRetried = false;
                                    this.resetDefault();
                                    if (this.playerListener.hasPermissionTimeoutListener()) {
                                        this.playerListener.onPermissionTimeout(this);
                                    } else {
                                        Logger.i(this.logTag, "In Play limited!mOnPermissionTimeoutListener is null!" + this.playId);
                                        this.playerListener.onCompletion(this);
                                    }
                                }
                            } else if ((8 == st || exem > 0) && this.playerVideoInfo != null && (this.playerVideoInfo.getPlayType() == 2 || this.playerVideoInfo.getPlayType() == 3)) {
                                if (null != this.playerListener) {
                                    this.hasPrePlayRetried = false;
                                    this.resetDefault();
                                    if (this.playerListener.hasPermissionTimeoutListener()) {
                                        this.playerListener.onPermissionTimeout(this);
                                    } else {
                                        Logger.i(this.logTag, "In Play limited!mOnPermissionTimeoutListener is null!" + this.playId);
                                        this.playerListener.onCompletion(this);
                                    }
                                }
                            } else {
                                this.resetDefault();
                                if (null != this.playerListener) {
                                    this.playerListener.onCompletion(this);
                                }
                            }
                        } catch (Throwable ex3) {
                            Logger.printException(this.logTag, ex3);
                        }
                    }
                } catch (Exception ex4) {
                    Logger.printException(this.logTag, ex4);
                }
            }

        } else {
            Logger.e(this.logTag, "handleComplete, state error: " + this.mgrState);
        }
    }

    private void handlePermissionTimeout(Message message) {
        // This follows the same teardown order as handleComplete, without the loop retry and
        // without exception guards, and ends with a timeout callback instead of completion when
        // that listener exists.
        if (this.mgrState != 100001 && this.mgrState != 100012 && this.mgrState != 100007) {
            this.mgrState = 100007;
            ParamsBuilder paramBuilder = new ParamsBuilder();
            EffectChecker.check(this.playManager, this.playId, paramBuilder.build());
            if (this.playId > 0 && this.playManager != null) {
                Logger.i(this.logTag, "FacadeFactory.getFacade().stopPlay(mPlayID=" + this.playId);
                this.playManager.stopPlay(this.playId);
                this.playId = 0;
            }

            this.dispatchEvent(113, 0, 0, "", paramBuilder.put("currentposition", this.getCurrentPosition()).buildParams());
            this.resetPlayState();
            if (this.adManager2 != null) {
                this.adManager2.onVideoComplete();
            }

            if (this.adManager2 != null && this.adManager2.hasAd()) {
                if (200004 == this.postAdState) {
                    this.adManager2.startAd();
                    this.postAdState = 200005;
                    if (null != this.playerListener && this.playerListener.hasPostrollAdPreparedListener()) {
                        this.playerListener.onPostrollAdPrepared(this, this.adManager2.getAdDuration());
                        this.dispatchEvent(510, 0, 0, "", null);
                    }
                } else {
                    this.postAdState = 200003;
                    if (null != this.playerListener) {
                        this.playerListener.onPostrollAdPreparing(this);
                    }

                    this.adManager2.loadAd();
                }
            } else {
                this.resetDefault();
                if (null != this.playerListener) {
                    if (this.playerListener.hasPermissionTimeoutListener()) {
                        this.playerListener.onPermissionTimeout(this);
                    } else {
                        this.playerListener.onCompletion(this);
                    }
                }
            }

        } else {
            Logger.e(this.logTag, "ITVKPlayerBase.PLAYER_BASE_PERMISSION_TIMEOUT, state error: " + this.mgrState);
        }
    }

    private void handleOneLoopStart() {
        // Loop events are passed to the listener only while a play is active; they are dropped in
        // the idle, stopped and completed states.
        if (this.mgrState != 100001 && this.mgrState != 100012 && this.mgrState != 100007) {
            if (this.playerListener != null) {
                this.playerListener.onInfo(this, 56, null);
            }

        } else {
            Logger.e(this.logTag, "handleOneLoopStart, state error: " + this.mgrState);
        }
    }

    private void handleOneLoopComplete() {
        if (this.mgrState != 100001 && this.mgrState != 100012 && this.mgrState != 100007) {
            if (this.playerListener != null) {
                // Exceptions thrown by the listener are caught and logged so they do not reach the
                // code that posts loop events.
                try {
                    this.playerListener.onInfo(this, 55, null);
                } catch (Exception ex1) {
                    Logger.i(this.logTag, ex1.toString());
                }
            }

        } else {
            Logger.e(this.logTag, "handleOneLoopComplete, state error: " + this.mgrState);
        }
    }

    private void handleABLoopChanged() {
        if (this.mgrState != 100001 && this.mgrState != 100012 && this.mgrState != 100007) {
            if (this.playerListener != null) {
                Logger.i(this.logTag, "handleABLoopChanged");
                this.playerListener.onLoopBackChanged(this);
            }

        } else {
            Logger.e(this.logTag, "handleABLoopChanged, state error: " + this.mgrState);
        }
    }

    private float                         playbackSpeed               = -1;

    private boolean                       autoPlayFlag2               = false;

    /**
     * Builds a new player of the given kind, stores it in the player field and configures it fully
     * before any URL is opened. Kind 1 is the system player, 2 is the self-developed player forced
     * to hardware decoding, and 3 is the self-developed player forced to software decoding. Any
     * other value leaves the previous player in place, or null, so the next line throws. Later
     * steps can override the decoder choice made here.
     */
    private void createPlayer( int playType2) {

        playerType = playType2;

        if(playerListener!= null)
        {

            if ( 1 == playerType )
            {
                // Listeners learn the player kind before creation: 1 for the system player and 2
                // for any other value, so kinds 2 and 3 both report 2.
                playerListener.onInfo( this,  31, 1);

            }
            else
            {
                playerListener.onInfo( this,  31, 2);
            }

            dispatchEvent( 100 ,0, 0, "", null );

        }

        if ( 1 == playType2 )
        {
            // 设置系统播放器
            player = TVKPlayerBaseFactory.CreateSystemMediaPlayer( context, videoView );
        }
        else if ( 2 == playType2 )
        {
            // 设置自研播放器
            try
            {
                // A construction failure is reported with type 0 and code 111006, then rethrown as
                // TVKInternException so that the open methods can tell it apart from other errors.
                player = TVKPlayerBaseFactory.CreateSelfDevelopedMediaPlayer( context );
            }
            catch ( Exception e )
            {
                reportCreatePlayer( 0, 111006 );
                throw new TVKInternException( 111006, e.toString() );
            }
            player.forcedToHardareDecoder();
        }
        else if( 3 == playType2 )
        {
            // 设置自研播放器
            try
            {
                player = TVKPlayerBaseFactory.CreateSelfDevelopedMediaPlayer( context );
            }
            catch ( Exception e )
            {
                reportCreatePlayer( 0, 111006 );
                throw new TVKInternException( 111006, e.toString() );
            }
            player.forcedToSoftwareDecoder();
        }

        player.setPlayerCallBack( playerCallBack );

        // If the device strategy disables hardware decoding, software decoding is forced even for
        // kind 2. This overrides the forcedToHardareDecoder call above.
        if(!TVKPlayerStrategy.isEnabledHWDec(context))
        {
            player.forcedToSoftwareDecoder();
        }

        // Raw frame output in RGB565 or YUV is only set up together with forced software decoding.
        // The PCM audio output further down does not force a decoder.
        if (playerVideoInfo != null && Integer.toString(TVKPlayerMsg.PLAYER_VIDEO_FRAME_OUTPUT_FORMAT_RGB).equalsIgnoreCase(playerVideoInfo.getConfigMapValue("video_frame_output", "")))
        {
            player.forcedToSoftwareDecoder();
            player.setVideoFrameOutput(ITVKPlayerBase.PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_V_RGB565);
        }
        else if (playerVideoInfo != null && Integer.toString(TVKPlayerMsg.PLAYER_VIDEO_FRAME_OUTPUT_FORMAT_YUV).equalsIgnoreCase(playerVideoInfo.getConfigMapValue("video_frame_output", "")))
        {
            player.forcedToSoftwareDecoder();
            player.setVideoFrameOutput(ITVKPlayerBase.PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_V_YUV);
        }

        // setPlayerCallBack is called a second time here with the same callback; both calls
        // register playerCallBack.
        player.setPlayerCallBack( playerCallBack );
        player.setIOReaderCallBack(encryptFileCallBack);
        player.setVideoCaptureCallBack(captureCallBack);

        int timeoutSec = 0;

        if (netVideoInfo != null)
        {
            // Timeouts depend on whether the current definition ranks above "shd". For example, a
            // configured value of 10 is passed as 10000 ms to both parameter 44 and parameter 46.
            // The system player (kind 1) uses the buffer_timeout values instead of the self-player
            // prepared timeouts.
            if (ParseUtils.compareDefn( netVideoInfo.getCurDefinition().getDefn(), "shd") > 0)
            {

                timeoutSec = TVKMediaPlayerConfig.PlayerConfig.selfplayer_onprepared_timeout_1080p.getValue();

                if( 1 == playType2 )
                {
                    timeoutSec = TVKMediaPlayerConfig.PlayerConfig.buffer_timeout_1080.getValue();
                }

                player.setExtraParameters(44, 0, timeoutSec * 1000L, 0L);

                // This product is int arithmetic, unlike the long arithmetic on the line above, so
                // a very large configured second count would overflow here.
                player.setExtraParameters(46, timeoutSec * 1000);

            }
            else
            {
                timeoutSec = TVKMediaPlayerConfig.PlayerConfig.selfplayer_onprepared_timeout_1080p_below.getValue();

                if( 1 == playType2 )
                {
                    timeoutSec = TVKMediaPlayerConfig.PlayerConfig.buffer_timeout_1080_below.getValue();
                }

                player.setExtraParameters(44, 0, timeoutSec * 1000L, 0L);

                player.setExtraParameters(46, timeoutSec * 1000);

            }
        }

        // 答题直播
        if (playerVideoInfo != null && "QAGame".equals(playerVideoInfo.getConfigMapValue("live_type", "")))
        {

            player.setExtraParameters(45,
                    TVKMediaPlayerConfig.PlayerConfig.max_play_timeout_dati.getValue() * 1000,
                    TVKMediaPlayerConfig.PlayerConfig.max_retry_times_dati.getValue(), 0L);
        } else {
            player.setExtraParameters(45,
                    TVKMediaPlayerConfig.PlayerConfig.max_play_timeout.getValue() * 1000,
                    TVKMediaPlayerConfig.PlayerConfig.max_retry_times.getValue(), 0L);
        }

        // The format type is always set first. Play type 8 on the system player then overwrites it
        // with 2, and the video_composition mode later overwrites it with 9, so the last call
        // wins.
        player.setExtraParameters(3, formatType);
        if(playerVideoInfo!=null&&playerVideoInfo.getPlayType() == 8){
            if(playType2 == 1){
                player.setExtraParameters(3, 2);
            }
        }

        applyExtraParameters();

        if( autoPlayFlag2 )
        {
            // Loop and mute state survive player re-creation only because they are reapplied here
            // from the manager fields.
            player.setLoopback(autoPlayFlag2, lastCheckPos, lastSeekTime);
        }
        if( adSkipFlag )
        {
            player.setOutputMute(adSkipFlag);
        }
        if(audioGainRatio != 1.0f) {
            player.setAudioGainRatio(audioGainRatio);
        }

        // prepareProcess runs before the monet check, presumably so that monetProcess exists when
        // quick_switch_surface_view is configured. The effects are only attached and prepared when
        // at least one is present.
        if (playerVideoInfo != null && playerVideoInfo.configMapContainsKey("quick_switch_surface_view"))
        {
            prepareProcess();
        }

        if (null != monetProcess) {
            if (monetProcess.getEffectCount() > 0){
                Logger.i( logTag, "setPlayerParams, current effect size > 0, now prepare monet process " );
                player.setMonetProcess(monetProcess);
                monetProcess.prepare();
            }
        }
        // A pending audio track selection is reapplied to the new player. If the track already has
        // a play URL it is switched directly; otherwise the URL is fetched first.
        if(!TextUtils.isEmpty(audioTrack)) {
            if (videoInfo != null) {
                TVKNetVideoInfo.AudioTrackInfo audioTrackInfo = videoInfo.getAudioTrackByTrackName( audioTrack );
                if( audioTrackInfo != null ){

                    if( null != audioTrackInfo.getAudioPlayUrl()){
                        switchAudioTrackUrl( audioTrack, videoInfo.getCurAudioTrack() );
                    } else{
                        getAudioTrackUrlSeamless( userInfo, playerVideoInfo, audioTrack );
                    }
                }

            }
        }

        // 播放器多倍速功能
        if (playbackSpeed > 0) {
            player.setPlaySpeedRatio(playbackSpeed);
        }

        // 离线缓存播放功能
        if ( null != playerVideoInfo && (3 == playerVideoInfo.getPlayType()
                || 4 == playerVideoInfo.getPlayType()) )
        {
            player.setConfigMap("offline", "true");
        }

        // CGI duration is in seconds and is passed in ms. For example, 120 becomes 120000. It is
        // only set for play types 2 and 3 and only when the duration is positive.
        if(null != playerVideoInfo && (2 == playerVideoInfo.getPlayType()
                || 3 == playerVideoInfo.getPlayType())&&
                null != netVideoInfo && netVideoInfo.getDuration() > 0){
            player.setCgiDurationMs(netVideoInfo.getDuration()*1000);
        }

        if (playerVideoInfo != null && Integer.toString(TVKPlayerMsg.PLAYER_AUDIO_FRAME_OUTPUT_FORMAT_PCM).equalsIgnoreCase(playerVideoInfo.getConfigMapValue("audio_frame_output", "")))
        {
            player.setAudioPcmOutput(ITVKPlayerBase.PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_A_PCM);
        }


        // 添加cdn的http header
        if( null != cdnHttpHeaders && cdnHttpHeaders.size() > 0 ){
            player.setHttpHeader(cdnHttpHeaders);
        }
        if (playerVideoInfo == null || playerVideoInfo.getPlayType() != 1)
        {
            player.setExtraParameters(13, TVKMediaPlayerConfig.PlayerConfig.preload_buffer_size_vod.getValue());
        }
        else
        {
            player.setExtraParameters(13, TVKMediaPlayerConfig.PlayerConfig.preload_buffer_size_livestreaming.getValue());
        }
        if( TVKMediaPlayerConfig.PlayerConfig.use_proxy.getValue() && playManager != null && playManager.isExistP2P())
        {
            player.setExtraParameters(71, 1);
        }
        else
        {
            player.setExtraParameters(71, 0);
        }

        // Buffer pool size (parameter 14) is chosen by priority: min_buffer_mode=1 first, then
        // live streaming (with the QAGame variant), then format types 7 and 8, then DRM with
        // seamless switching, and finally the average size.
        if (  null != playerVideoInfo && 1 == ParseUtils.optInt(playerVideoInfo.getConfigMapValue("min_buffer_mode", ""), 0) )
        {
            player.setExtraParameters( 14,TVKMediaPlayerConfig.PlayerConfig.player_buffer_min_size.getValue() );
        }
        else if (null != playerVideoInfo && playerVideoInfo.getPlayType() == 1)
        {
            // 答题直播
            if (playerVideoInfo != null && "QAGame".equals(playerVideoInfo.getConfigMapValue("live_type", "")))
            {
                player.setExtraParameters( 14, TVKMediaPlayerConfig.PlayerConfig.buffer_pool_livestreaming_dati.getValue());
            }
            else
            {
                player.setExtraParameters(14,TVKMediaPlayerConfig.PlayerConfig.buffer_pool_liveStreaming.getValue());
            }


        }
        else if(formatType == 7 || formatType==8){
            //设置缓存池
            player.setExtraParameters( 14, TVKMediaPlayerConfig.PlayerConfig.buffer_pool_higSize.getValue());
        }else{
            if(!TextUtils.isEmpty(drmUrl) && TVKMediaPlayerConfig.PlayerConfig.enable_switch_decoder_seamlessly.getValue()){
                player.setExtraParameters( 14, TVKMediaPlayerConfig.PlayerConfig.buffer_pool_drm.getValue());
            }
            else {
                player.setExtraParameters( 14, TVKMediaPlayerConfig.PlayerConfig.buffer_pool_avgSize.getValue());
            }
        }

        //设置缓存左阈值
        player.setExtraParameters(1, 0, TVKMediaPlayerConfig.PlayerConfig.min_buffering_time.getValue() * 1000, 0L);

        //设置缓存右阈值
        player.setExtraParameters(2, 0, TVKMediaPlayerConfig.PlayerConfig.max_buffering_time.getValue() * 1000, 0L);

        // 答题直播
        if (playerVideoInfo != null && "QAGame".equals(playerVideoInfo.getConfigMapValue("live_type", "")))
        {
            player.setExtraParameters(6, TVKMediaPlayerConfig.PlayerConfig.primary_url_retry_times_dati.getValue());
            player.setExtraParameters(7, TVKMediaPlayerConfig.PlayerConfig.bak_url_retry_times_dati.getValue());
            player.setExtraParameters(8, TVKMediaPlayerConfig.PlayerConfig.max_retry_times_once_dati.getValue());
        }
        else
        {
            //设置设置主url重试次数
            player.setExtraParameters(6, TVKMediaPlayerConfig.PlayerConfig.primary_url_retry_times.getValue());

            //设置设置备用url重试次数
            player.setExtraParameters(7, TVKMediaPlayerConfig.PlayerConfig.bak_url_retry_times.getValue());

            //设置每次重试url次数
            player.setExtraParameters(8, TVKMediaPlayerConfig.PlayerConfig.max_retry_times_once.getValue());
        }
        if( TVKMediaPlayerConfig.PlayerConfig.least_buffer_size_for_seeking.getValue() > 0 )
        {
            player.setExtraParameters( 21, TVKMediaPlayerConfig.PlayerConfig.least_buffer_size_for_seeking.getValue() );
        }

        if (TVKMediaPlayerConfig.PlayerConfig.hls_keep_alive.getValue()) {
            player.setExtraParameters( 31, 1);
        }

        if ( TVKMediaPlayerConfig.PlayerConfig.is_calculate_sample_diff.getValue())
        {
            player.setExtraParameters(40, 1);
        }

        //切换清晰度时控制是否重建解码器
        if(TVKMediaPlayerConfig.PlayerConfig.reset_decoder_on_def_switch.getValue() || resetDecoderOnDefSwitch)
        {
            player.setExtraParameters(73,1,0L,0L);
        }
        else
        {
            player.setExtraParameters(73,0,0L,0L);
        }
        if(TVKMediaPlayerConfig.PlayerConfig.enable_avsync_latency_compensation.getValue() && !TVKPlayerStrategy.isBackListForLatency()){
            player.setExtraParameters(600,1);
        }
        else{
            player.setExtraParameters(600,0);
        }

        // video_composition mode forces format 3=9 and then applies caller-supplied parameter
        // pairs verbatim. These can override any parameter set earlier. Software decoding defaults
        // to on unless software_play is "false".
        if (null != playerVideoInfo && "video_composition".equals(playerVideoInfo.getConfigMapValue("playmode", "")))
        {
            player.setExtraParameters(3, 9);
            Map<Integer, Integer> params = playerVideoInfo.getVideoEditParametersMap();
            if (null != params)
            {
                for(Map.Entry<Integer, Integer> e : params.entrySet())
                {
                    player.setExtraParameters(e.getKey(), e.getValue());
                    Logger.i( logTag, "moka player config : " + e.getKey() + " - " + e.getValue() );
                }
            }

            boolean isSoft = Boolean.valueOf(playerVideoInfo.getConfigMapValue("software_play", "true"));
            if (isSoft)
            {
                player.forcedToSoftwareDecoder();
            }
        }

        if (TVKMediaPlayerConfig.PlayerConfig.live_dolbyvision_enable.getValue() && audioRetryCount > 0){
            player.setExtraParameters(92, audioRetryCount, 0L, 0L);
        }

        // Accurate start (parameter 82) is enabled either by an explicit config flag or
        // automatically for media shorter than duration_of_accurate_startpos. Both paths require
        // accurateStartEnabled.
        if ( accurateStartEnabled && null != playerVideoInfo && Boolean.valueOf(playerVideoInfo.getConfigMapValue("accurate_start_pos", "false")) )
        {
            player.setExtraParameters(82,1);
        }

        if ( accurateStartEnabled && duration != 0 && TVKMediaPlayerConfig.PlayerConfig.enable_accurate_startpos.getValue() && TVKMediaPlayerConfig.PlayerConfig.duration_of_accurate_startpos.getValue() > duration)
        {
            player.setExtraParameters(82,1);
        }


        if( TVKMediaPlayerConfig.PlayerConfig.enable_audio_resample_use_neon.getValue() )
        {
            player.setExtraParameters(86,1);
        }else{
            player.setExtraParameters(86,0);
        }
        if( TVKMediaPlayerConfig.PlayerConfig.audio_processing_enable_neon.getValue() )
        {
            player.setExtraParameters(87,1);
        }else{
            player.setExtraParameters(87,0);
        }

        // 视频无缝切换解码器
        if( TVKMediaPlayerConfig.PlayerConfig.enable_switch_decoder_seamlessly.getValue() && TextUtils.isEmpty(drmUrl))
        {
            player.setExtraParameters(84, 1);
        }
        else
        {
            player.setExtraParameters(84, 0);
        }

        //板子是否支持切换音轨
        if( TVKMediaPlayerConfig.PlayerConfig.is_support_mutli_audiotrack.getValue())
        {
            player.setExtraParameters(602,
                    TVKMediaPlayerConfig.PlayerConfig.switch_audiotrack_timeout.getValue() * 1000);
        }

        if(!TextUtils.isEmpty(drmUrl)){
            player.setDrmInfo(TVKMediaPlayerConfig.PlayerConfig.provision_url.getValue(),
                    drmUrl);
        }
        if(null != player && null != videoInfo) {
            player.setCgiVideoHW(videoInfo.getVideoWidth(), videoInfo.getVideoHeight());
        }

        // 播放过程中丢帧监测
        if (TVKMediaPlayerConfig.PlayerConfig.drop_frame_detect_enable.getValue())
        {
            player.setExtraParameters(93, 1,
                    TVKMediaPlayerConfig.PlayerConfig.drop_frame_count.getValue(), TVKMediaPlayerConfig.PlayerConfig.drop_frame_inteval.getValue());
        }


        // formatHelper is dereferenced unguarded, so it must be set before any player is created.
        Logger.i(logTag, "To create: " + formatHelper.describe( 3, playType2));

        reportCreatePlayer( playType2, 0 );
    }

    /**
     * Reports the creation result as event 101. A nonzero resultCode always records the combined
     * code "200111006", whatever value is passed. The createplayertype field is 0 for the system
     * player and 1 otherwise.
     */
    private void reportCreatePlayer( int pType, int resultCode )
    {
        ParamsBuilder builder = new ParamsBuilder();

        if( resultCode != 0 )
        {
            builder.put( "createplayercode",
                    String.valueOf( 200 ) + String.valueOf( 111006 ) );
        }

        dispatchEvent( 101, 0, 0, "", 
                builder.put( "createplayertype",	(pType == 1) ? 0 : 1 )
                .put( "createplayeretime", System.currentTimeMillis() )
                .put( "usesysreason",  logBuilder == null ? "" : logBuilder.toString() ).build() );

    }

    /**
     * Opens the current playUrl with a freshly built player. Live streams (play type 1) and play
     * type 8 ignore the requested position and always start from 0. A create failure surfaces as
     * TVKInternException with its own code; any other exception falls back to the proxy's detailed
     * code or 111003. In both cases the proxy session is stopped first when playId > 0.
     */
    private void openPlayerWithPosition( int playType, long position )
    {

        try
        {

            playerType = playType;

            mgrState = 100004;

            long seekPos = position;

            // 直播及类型8从头播放
            if(playerVideoInfo.getPlayType() == 1 ||
                    playerVideoInfo.getPlayType() == 8) {
                seekPos = 0;
            }
            isEnded = false;

            // createPlayer must run before updateRenderSurface and openPlayerByURL, because it
            // replaces the player field and applies every extra parameter that has to be in place
            // before the URL is opened.
            createPlayer( playType );

            player.updateRenderSurface(videoView);

            // Whatever seekPos was forced to above is what the player opens at; backupUrls and
            // endPosition go through untouched.
            player.openPlayerByURL(playUrl, backupUrls, seekPos, endPosition);

        }
        catch (TVKInternException e)
        {
            Logger.printException( logTag, e );
            Logger.e(logTag, "openPlayerWithPosition,open error: " + e.toString());

            if (playId > 0 && playManager != null)
            {
                Logger.i(logTag, "FacadeFactory.getFacade().stopPlay(mPlayID=" + playId);
                playManager.stopPlay(playId);
            }

            notifyError( 200 , e.getErrCode(), 0, 0, "", null );

        }
        catch (Exception e)
        {
            Logger.printException( logTag, e );
            Logger.e(logTag, "openPlayerWithPosition,open error: " + e.toString());

            // 获取详细错误码
            int dtlCode = 0, dtlModelCode = 0;
            if (playId > 0 && playManager != null)
            {
                int[] dtlErrorCodes = parseErrorCode(playId, "");
                if (dtlErrorCodes != null)
                {
                    dtlCode = dtlErrorCodes[0];
                    dtlModelCode = dtlErrorCodes[1];
                }
                playManager.stopPlay(playId);
            }
            if (dtlCode != 0)
            {
                notifyError( dtlCode, dtlModelCode, 0, 0, "", null );
            }
            else
            {
                notifyError( 200 , 111003, 0, 0, "", null );
            }

        }
    }

    /**
     * Opens a cached video through the download proxy: it builds an MP4 URL for playId and plays
     * it at the given position. CDN headers are cleared because the proxy serves the stream
     * locally. A missing proxy reports 111001, and an empty URL reports the proxy's detailed code
     * or 111007.
     */
    private void openLocalVideoByOnline(int playType, long position)
    {

        try
        {
            isFirstFrame = true;

            playerType = playType;

            mgrState = 100004;


            cdnHttpHeaders = null;

            createPlayer( playType );

            player.updateRenderSurface(videoView);
            if ( null == playManager )
            {
                Logger.e( logTag, "openLocalVideoByOnline, mIDownloadProxy is null " );
                notifyError( 200 , 111001, 0, 0, "", null );
            }
            else
            {
                String urlMp4, urlMp4minicap;

                urlMp4 = playManager.buildPlayURLMP4(playId, true );

                urlMp4minicap = playManager.buildCaptureImageURLMP4(playId, true);

                if( TextUtils.isEmpty( urlMp4 ) )
                {
                    Logger.e( logTag, "openLocalVideoByOnline, build url is null" );

                    // 获取详细错误码
                    int dtlCode = 0, dtlModelCode = 0;
                    if (playId > 0 && playManager != null)
                    {
                        int[] dtlErrorCodes = parseErrorCode(playId, "");
                        if (dtlErrorCodes != null)
                        {
                            dtlCode = dtlErrorCodes[0];
                            dtlModelCode = dtlErrorCodes[1];
                        }
                        playManager.stopPlay(playId);
                    }
                    if (dtlCode != 0)
                    {
                        notifyError( dtlCode, dtlModelCode, 0, 0, "", null );
                    }
                    else
                    {
                        notifyError( 200 , 111007, 0, 0, "", null );
                    }
                }
                else
                {
                    Logger.d( logTag,
                            "openLocalVideoByOnline, mLastUrl: " + urlMp4
                                    + "pos: " + position + ", skipend: " + endPosition);
                    playUrl = urlMp4;
                    // Capture falls back to the play URL when the proxy has no separate capture
                    // URL.
                    if( TextUtils.isEmpty(urlMp4minicap) )
                    {
                        captureUrl = playUrl;
                    }else{
                        captureUrl = urlMp4minicap;
                    }

                    isEnded = false;
                    player.openPlayerByURL(playUrl, backupUrls, position, endPosition);

                    if( null != playerListener )
                    {
                        // Info 42 is sent only after openPlayerByURL has returned without
                        // throwing.
                        playerListener.onInfo( this, 42, null );
                    }
                }
            }

        }
        catch (TVKInternException e)
        {
            Logger.printException( logTag, e );
            Logger.e( logTag, "openLocalVideoByOnline error: " + e.getErrMsg() );
            if (playId > 0 && playManager != null)
            {
                Logger.i( logTag, "FacadeFactory.getFacade().stopPlay(mPlayID=" + playId);
                playManager.stopPlay(playId);
            }

            notifyError( 200 , e.getErrCode(), 0, 0, "", null );
        }
        catch (Exception e)
        {
            Logger.printException( logTag, e );
            Logger.e( logTag, "openLocalVideoByOnline,open error: " + e.toString() );

            // 获取详细错误码
            int dtlCode = 0, dtlModelCode = 0;
            if (playId > 0 && playManager != null)
            {
                int[] dtlErrorCodes = parseErrorCode(playId, "");
                if (dtlErrorCodes != null)
                {
                    dtlCode = dtlErrorCodes[0];
                    dtlModelCode = dtlErrorCodes[1];
                }
                playManager.stopPlay(playId);
            }
            if (dtlCode != 0)
            {
                // Unlike openPlayerWithPosition, this branch sends 200 as the first argument and
                // shifts the detailed codes one position to the right.
                notifyError( 200 , dtlCode, dtlModelCode, 0, "", null );
            }
            else
            {
                notifyError( 200 , 111003, 0, 0, "", null );
            }

        }
    }

    private boolean isPrePlaying = false;
    private List<AdItem> adItemList = null;
    private long stopTime = 0L;
    private boolean isPrepared = false;
    private boolean isStarted = false;
    private boolean autoPlayRequested = false;
    private int drmError = 0;

    private void notifyError(int errorModel, int what, int extra, int position, String detail, Object obj) {
        boolean isLocalVideo = false;
        Logger.e(logTag, "callOnErrorCB = " + errorModel +
                ",what = " + what + ",dwErrorCode= " + extra + ", position: " + position + ", detail: " + detail);
        isLocalVideo = TVKFactoryManager.getPlayManager() == null ?
                false : (TVKFactoryManager.getPlayManager().isLocalVideo(this.playId));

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

        ParamsBuilder paramBuilder = new ParamsBuilder();
        // The effect check writes into the same ParamBuilder that is later extended with "code"
        // and "currentposition" and sent with event 108. Build a new one here and those entries
        // would be lost.
        EffectChecker.check(this.playManager, this.playId, paramBuilder.getParams());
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

            if (this.playId > 0 && this.playManager != null) {
                Logger.info(logTag, "FacadeFactory.getFacade().stopPlay(mVodPlayDWID=" + (this.playId) + ")");
                // The play listener is cleared together with each stopped task, and each id is set
                // to -1. A second reset therefore never stops the same task twice.
                this.playManager.stopPlay(this.playId);
                this.playManager.setPlayListener(null);
                this.playId = -1;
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
            this.playerState = 100001;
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
            this.playId = -1;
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

            if (this.adManager2 != null) {
                try {
                    this.adManager2.setListener((AdManager2.PostAdListener) null);
                    this.adManager2.release();
                    this.adManager2 = null;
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
                // Not released here: the 2001 above clears the logos and frees the plugin, and a
                // definition switch adds the same plugin back.
                if (this.logoPlugin != null && this.pluginManager != null) {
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
        this.playerBaseState = ITVKPlayerBase.PlayerState.IDLE;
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
                        playManager.setRemainTime(playId, bufferingTime);
                    } else {
                        int bufferingTime = (int) (player.getPlayerBufferLenMs() / 1000L);
                        playManager.setRemainTime(playId, bufferingTime);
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

    /**
     * VOD states are compared by numeric order as well as equality: choosePlayerId treats any
     * value below STATE_VOD_INITED as not ready, so new states must keep their place in this
     * sequence.
     */
    private static final int STATE_VOD_INIT = 100001;
    private static final int STATE_VOD_INITED = 100003;
    private static final int STATE_VOD_PLAYING = 100006;

    /**
     * Each ad slot (pre, mid, post) keeps its own state drawn from these values.
     * STATE_AD_MEDIAPLAYER_PLAYING is also the value written when an ad is skipped, and skip logic
     * treats it like idle, as "no ad to stop".
     */
    private static final int STATE_AD_IDLE = 200001;
    private static final int STATE_AD_MEDIAPLAYER_INITIALIZING = 200002;
    private static final int STATE_AD_MEDIAPLAYER_INITIALIZED = 200003;
    private static final int STATE_AD_MEDIAPLAYER_PREPARING = 200004;
    private static final int STATE_AD_MEDIAPLAYER_PREPARED = 200005;
    private static final int STATE_AD_MEDIAPLAYER_PLAYING = 200006;

    /**
     * A play URL starting with this prefix is served by the local proxy. Download pause and resume
     * then go through the proxy instead of straight to the player.
     */
    private static final String HTTP_URL_PREFIX = "http://127.0.0.1";

    private EventHandler handler;

    @Override
    public int captureImageInTime(int width, int height) throws IllegalAccessException {
        int captureId = -1;
        if (!AuthWrapper.isAuthorized()) {
            Logger.e(logTag, "captureImageInTime fail, because unAuthorized or authorized failed!");
            throw new IllegalAccessException("captureImageInTime fail, because unAuthorized or authorized failed!");
        }
        if (playerListener == null || !playerListener.hasCaptureImageListener()) {
            Logger.i(logTag, "CaptureImageInTime, mOnCaptureImageListener is null");
            throw new IllegalArgumentException("listener is null");
        }
        // Negative sizes are rejected, but zero passes and is replaced further down by the current
        // video size.
        if (width < 0 || height < 0) {
            Logger.i(logTag, "CaptureImageInTime, path is empty or null");
            throw new IllegalArgumentException("path is empty or null");
        }

        // A preroll that is preparing already counts as on screen, so a capture request during
        // that phase goes to the preroll manager, not the main player.
        if (preAdState != STATE_AD_MEDIAPLAYER_PREPARED && preAdState != STATE_AD_MEDIAPLAYER_PREPARING) {
            if (midAdState == STATE_AD_MEDIAPLAYER_PREPARED) {
                if (midAd == null) {
                    Logger.e(logTag, "CaptureImageInTime, mid ad is null");
                } else {
                    captureId = midAd.captureImageInTime(width, height);
                }
            } else if (postAdState == STATE_AD_MEDIAPLAYER_PREPARED) {
                if (adManager2 == null) {
                    Logger.e(logTag, "CaptureImageInTime, postroll is null");
                } else {
                    captureId = adManager2.captureImageInTime(width, height);
                }
            } else {
                // The main video can only be captured while the manager is in STATE_VOD_PLAYING
                // with a live player. Otherwise the caller gets an IllegalStateException rather
                // than -1.
                if (mgrState != STATE_VOD_PLAYING || player == null) {
                    Logger.i(logTag, "CaptureImageInTime, mediaplayer is not running, mgrState: " + mgrState);
                    throw new IllegalStateException("mediaplayer is not running");
                }
                long currentPosition = getCurrentPosition();
                Logger.i(logTag, "CaptureImageInTime, width:" + width + " height:" + height
                        + " position: " + currentPosition);
                try {
                    if (player == null) {
                        throw new IllegalAccessException("Device not support");
                    }
                    // fall back to the video size when no valid size is given
                    if (width <= 0 || height <= 0) {
                        width = getVideoWidth();
                        height = getVideoHeight();
                    }
                    // The seek search range and the HLS capture seek settings are read from config
                    // on every call, so changes take effect on the next capture.
                    captureId = player.captureImageInTime(captureUrl, formatType, width, height,
                            TVKMediaPlayerConfig.PlayerConfig.post_seek_search_range.getValue().intValue(),
                            TVKMediaPlayerConfig.PlayerConfig.enable_hls_cap_seek_inter.getValue().intValue(),
                            TVKMediaPlayerConfig.PlayerConfig.hls_cap_seek_max_time.getValue().intValue());
                    if (captureId < 0) {
                        throw new IllegalAccessException("Create capture image class failed");
                    }
                } catch (Exception ex) {
                    // Every failure inside the try, including the checks above, is rethrown as
                    // IllegalAccessException with the cause text appended.
                    throw new IllegalAccessException("capture create failed: " + ex.toString());
                }
            }
        } else if (adManager == null) {
            Logger.e(logTag, "CaptureImageInTime, pre ad is null");
        } else {
            captureId = adManager.captureImageInTime(width, height);
        }
        return captureId;
    }

    @Override
    public void pauseDownload() {
        Logger.i(logTag, "pauseDownload,network switch");
        // use local proxy, pause download
        if (TVKMediaPlayerConfig.PlayerConfig.use_proxy.getValue().booleanValue()
                && TVKFactoryManager.getPlayManager() != null) {
            TVKFactoryManager.getPlayManager().pauseDownloadOn3G();
        }

        try {
            // no local proxy, so call player
            if (player != null && !TextUtils.isEmpty(playUrl)
                    && !playUrl.startsWith(HTTP_URL_PREFIX)) {
                Logger.i(logTag, "no local proxy, so call player");
                // The same parameter key with value 0 here and 1 in resumeDownload; keep the two
                // in step.
                player.setExtraParameters(51, 0);
            }
        } catch (Exception ex) {
            Logger.printException(this.logTag, ex);
        }
    }

    @Override
    public void resumeDownload() {
        Logger.i(logTag, "resumeDownload,network switch");
        // use local proxy, resume download
        if (TVKMediaPlayerConfig.PlayerConfig.use_proxy.getValue().booleanValue()
                && TVKFactoryManager.getPlayManager() != null) {
        	TVKFactoryManager.getPlayManager().resumeDownloadOn3G();
        }

        try {
            // no local proxy, so call player
            if (player != null && !TextUtils.isEmpty(playUrl)
                    && !playUrl.startsWith(HTTP_URL_PREFIX)) {
                Logger.i(logTag, "no local proxy, so call player");
                player.setExtraParameters(51, 1);
            }
        } catch (Exception ex) {
        	Logger.printException(this.logTag, ex);
        }
    }

    @Override
    public synchronized void skipAd() {
        TVKMediaPlayerConfig.AdConfig adConfig = null;
        Logger.i(logTag, "skipAd directly, pre: " + preAdState + ", " + "mid: "
                + midAdState + ", postroll: " + postAdState);

        if (playerVideoInfo != null) {
            adConfig = PlayConfig.getAdConfig(playerVideoInfo.getCid());
        }
        // Without an ad config for the current cid, nothing is skipped, whatever state the ads are
        // in.
        if (null == adConfig) {
            Logger.i(logTag, "onSkipAdClicked, config is null ");
            return;
        }

        // check current ad status
        if (STATE_AD_MEDIAPLAYER_PLAYING != preAdState
                && STATE_AD_IDLE != preAdState) {
            try {
                if (null != adManager) {
                    // When the ad shows a skip warner and the config asks for special handling,
                    // the ad stays alive and only the warner is handled. The state is left
                    // unchanged, so a later skip can still reach this branch.
                    if (adManager.hasSkipWarner() && adConfig.isSpecielDealForSkipWarner) {
                        adManager.handleSkipWarner();
                    } else {
                        adManager.stopAd();
                        adManager.release();
                        adManager = null;
                        // Marking the preroll as playing ends the preroll phase. The saved
                        // post-processing model goes back on the view because the ad may have used
                        // the view with other settings.
                        preAdState = STATE_AD_MEDIAPLAYER_PLAYING;
                        if (videoView != null) {
                            videoView.setPostProcessingModel(postProcessingModel);
                        }
                        sendPlayingState(false);
                    }
                } else {
                    preAdState = STATE_AD_MEDIAPLAYER_PLAYING;
                    sendPlayingState(false);
                }
            } catch (Exception exc) {
            	Logger.printException(logTag, exc);
            }
        } else if (STATE_AD_MEDIAPLAYER_PREPARED == midAdState
                || STATE_AD_MEDIAPLAYER_PREPARING == midAdState) {
            try {
                if (midAd != null) {
                    if (midAd.hasSkipWarner() && adConfig.isSpecielDealForSkipWarner) {
                        midAd.handleSkipWarner();
                    } else {
                        // The mid ad state is reset before the ad is released, so callbacks fired
                        // during stopAd already see the mid ad as finished.
                        midAdState = STATE_AD_MEDIAPLAYER_PLAYING;
                        adSkipped = false;
                        lastMidAdState = STATE_AD_IDLE;
                        midAd.stopAd();
                        midAd.release();
                        midAd = null;

                        if (videoView != null) {
                            videoView.setPostProcessingModel(postProcessingModel);
                        }
                        if (player != null) {
                            try {
                                // The mid ad drew on the shared view, so the main player must be
                                // rebound to that surface before it resumes.
                                player.updateRenderSurface(videoView);
                                player.start();
                            } catch (Exception exc) {
                                Logger.printException(logTag, exc);
                            }
                        }
                    }
                } else {
                    midAdState = STATE_AD_MEDIAPLAYER_PLAYING;
                    adSkipped = false;
                    lastMidAdState = STATE_AD_IDLE;
                    if (player != null) {
                        try {
                            player.updateRenderSurface(videoView);
                            player.start();
                        } catch (Exception exc) {
                            Logger.printException(logTag, exc);
                        }
                    }
                }

                // Dispatched whether or not a mid ad object existed, so listeners always learn
                // that the mid ad phase ended.
                dispatchEvent(5402, 0, 0, "", null);
            } catch (Exception exc) {
            	Logger.printException(logTag, exc);
            }
        } else if (STATE_AD_MEDIAPLAYER_PLAYING != postAdState
                && STATE_AD_IDLE != postAdState) {
            try {
                if (adManager2 != null) {
                    if (adManager2.hasSkipWarner() && adConfig.isSpecielDealForSkipWarner) {
                        adManager2.handleSkipWarner();
                    } else {
                        adManager2.stopAd();
                        adManager2.release();
                        adManager2 = null;
                        postAdState = STATE_AD_MEDIAPLAYER_PLAYING;
                        // Skipping the postroll ends playback: stopPostRollAd resets the manager
                        // and reports completion.
                        stopPostRollAd();
                    }
                } else {
                    postAdState = STATE_AD_MEDIAPLAYER_PLAYING;
                    stopPostRollAd();
                }
            } catch (Exception exc) {
            	Logger.printException(logTag, exc);
            }
        } else {
            Logger.e(logTag, "skipAd, state error, preAd: " + preAdState + ", mMidAdState:"
                    + midAdState + ", postrollAd: " + postAdState);
        }
    }

    @Override
    public void onSkipAdResult(boolean isSucceed) {
        Logger.i(logTag, "OnSkipAdResult, isSucceed: " + isSucceed);
        if (isSucceed) {
            TVKMediaPlayerConfig.AdConfig adConfig =
                    PlayConfig.getAdConfig(playerVideoInfo == null ? "" : playerVideoInfo
                            .getCid());
            if (null == adConfig) {
                Logger.i(logTag, "onSkipAdClicked, config is null ");
                return;
            }

            // check current ad status
            if (STATE_AD_MEDIAPLAYER_PLAYING != preAdState
                    && STATE_AD_IDLE != preAdState) {
                try {
                    if (null != adManager) {
                        if (adManager.hasSkipWarner()
                                && adConfig.isSpecielDealForSkipWarner) {
                            adManager.handleSkipWarner();
                        } else {
                            adManager.stopAd();
                            adManager.release();
                            adManager = null;
                            preAdState = STATE_AD_MEDIAPLAYER_PLAYING;
                            if (videoView != null) {
                                videoView.setPostProcessingModel(postProcessingModel);
                            }
                            sendPlayingState(false);
                        }
                    } else {
                        preAdState = STATE_AD_MEDIAPLAYER_PLAYING;
                        sendPlayingState(false);
                    }
                } catch (Exception exc) {
                	Logger.printException(logTag, exc);
                }
            } else if (STATE_AD_MEDIAPLAYER_PREPARED == midAdState
                    || STATE_AD_MEDIAPLAYER_PREPARING == midAdState) {
                try {
                    // Unlike skipAd, the mid ad state is reset here before the skip-warner check,
                    // so the mid ad counts as finished even when only the warner is shown.
                    midAdState = STATE_AD_MEDIAPLAYER_PLAYING;
                    adSkipped = false;
                    lastMidAdState = STATE_AD_IDLE;
                    if (midAd != null) {
                        if (midAd.hasSkipWarner()
                                && adConfig.isSpecielDealForSkipWarner) {
                            midAd.handleSkipWarner();
                        } else {
                            midAd.stopAd();
                            midAd.release();
                            midAd = null;
                            if (videoView != null) {
                                videoView.setPostProcessingModel(postProcessingModel);
                            }
                            if (player != null) {
                                try {
                                    player.updateRenderSurface(videoView);
                                    player.start();
                                } catch (Exception exc) {
                                	Logger.printException(logTag, exc);
                                }
                            }
                        }
                    } else {
                        if (player != null) {
                            try {
                                player.updateRenderSurface(videoView);
                                player.start();
                            } catch (Exception exc) {
                            	Logger.printException(logTag, exc);
                            }
                        }
                    }

                    dispatchEvent(5402, 0, 0, "", null);
                } catch (Exception exc) {
                	Logger.printException(logTag, exc);
                }
            } else if (STATE_AD_MEDIAPLAYER_PLAYING != postAdState
                    && STATE_AD_IDLE != postAdState) {
                try {
                    if (adManager2 != null) {
                        if (adManager2.hasSkipWarner()
                                && adConfig.isSpecielDealForSkipWarner) {
                            adManager2.handleSkipWarner();
                        } else {
                            adManager2.stopAd();
                            adManager2.release();
                            adManager2 = null;
                            postAdState = STATE_AD_MEDIAPLAYER_PLAYING;
                            stopPostRollAd();
                        }
                    } else {
                        postAdState = STATE_AD_MEDIAPLAYER_PLAYING;
                        stopPostRollAd();
                    }
                } catch (Exception exc) {
                	Logger.printException(logTag, exc);
                }
            } else {
                Logger.e(logTag, "OnSkipAdResult, state error, preAd: " + preAdState
                        + ", postrollAd: " + postAdState);
            }
        } else {
            // Without a successful skip, the ad keeps running and only the warner is shown, so no
            // state changes here.
            if (STATE_AD_MEDIAPLAYER_PLAYING != preAdState
                    && STATE_AD_IDLE != preAdState) {
                if (adManager != null) {
                    adManager.handleSkipWarner();
                }
            } else if (STATE_AD_MEDIAPLAYER_PREPARED == midAdState
                    || STATE_AD_MEDIAPLAYER_PREPARING == midAdState) {
                if (midAd != null) {
                    midAd.handleSkipWarner();
                }
            } else if (STATE_AD_MEDIAPLAYER_PLAYING != postAdState
                    && STATE_AD_IDLE != postAdState) {
                if (adManager2 != null) {
                    adManager2.handleSkipWarner();
                }
            } else {
                Logger.e(logTag, "OnSkipAdResult, state error, preAd: " + preAdState
                        + ", postrollAd: " + postAdState);
            }
        }
    }

    @Override
    public void setOnGetUserInfoListener (ITVKMediaPlayer.OnGetUserInfoListener listener) {
        userInfoListener = listener;
    }

    /**
     * Reset and completion run on the handler thread rather than inline, so they happen after the
     * current ad callback returns. The handler must already exist.
     */
    private void stopPostRollAd() {
        Logger.i(logTag, "stopPostRollAdAuto");
        // Set here as well as by callers, so every route into the postroll stop leaves the slot in
        // the same state.
        postAdState = STATE_AD_MEDIAPLAYER_PLAYING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                resetDefault();
                if (playerListener != null) {
                    playerListener.onCompletion(MediaPlayerManager.this);
                }
            }
        });
    }

    private void onMidAdReceived(ITVKAdMgr.AdEvent event, ITVKAdMgr.AdType type, final Object result) {
        // A mid ad is accepted only while the main video is playing and no mid ad is already being
        // set up or prepared. Duplicate receive events during that window are dropped.
        if ((event == ITVKAdMgr.AdEvent.AD_EVENT_RECEIVE_AD)
                && (type == ITVKAdMgr.AdType.VIDEO_AD_TYPE_MID)
                && TVKMediaPlayerConfig.PlayerConfig.is_ad_on.getValue().booleanValue()
                && (midAdState != STATE_AD_MEDIAPLAYER_INITIALIZING)
                && (midAdState != STATE_AD_MEDIAPLAYER_INITIALIZED)
                && (midAdState != STATE_AD_MEDIAPLAYER_PREPARING)
                && (midAdState != STATE_AD_MEDIAPLAYER_PREPARED) && (mgrState == STATE_VOD_PLAYING)) {
            adStatus = 2;
            createMidAd(0, result, true);
        }
    }

	/**
	 * Preloads the ad for the next video once playback is close to its end. playerVideoInfo must
	 * be non-null here.
	 */
	private void checkPreloadNextAd(long currentPosition) {
		/*预加载下个视频广告*/
		if (errorCodeCount == 0) {
			errorCodeCount = PlayConfig.getAdConfig(playerVideoInfo.getCid())
					.preload_nextad_beforetimes * 1000;
		}

		// Requires a "next_vid" entry in the config map; with none there is nothing to preload
		// for.
		if (TVKMediaPlayerConfig.PlayerConfig.is_ad_on.getValue().booleanValue()
				&& !isPrePlaying
				&& (duration - currentPosition - startPosition <= errorCodeCount)
				&& !TextUtils.isEmpty(playerVideoInfo
						.getConfigMapValue("next_vid", ""))) {

			// Set before the preload attempt so later progress ticks do not trigger it again, even
			// if the preload throws.
			isPrePlaying = true;
			if (adManager == null) {
				adManager = VideoAdFactory.createAdManager(context, videoView,
						playerVideoInfo.getPlayType());
			}
			if (adManager != null) {
				try {
					if (userInfoListener != null) {
						// User info is refreshed from the listener at preload time so the ad
						// request carries current login data.
						userInfo = userInfoListener.onGetUserInfo(this);
					}
					adManager.preloadAd(playerVideoInfo, definition,
							userInfo);
					isPrePlaying = true;
				} catch (Exception exc) {
					Logger.printException(logTag, exc);
				}
			}
		}
	}

    private void checkMidAdTrigger(long currentPosition) {
        // check whether trigger mid ad
        if (needRequestMidAd(currentPosition)){
            createMidAd(FormatHelper.defaultMidAdType, null, false);
        }
    }
    
    /**
     * Returns the next player id to try and consumes it. Repeated calls walk the try list, for
     * example after a player fails, and an empty list throws.
     */
    private int choosePlayerId() throws Exception {
        if (mgrState < STATE_VOD_INITED) {
            throw new Exception("choosePlayer, state error: " + mgrState);
        }

        String curDefinition = definition;
        boolean isHevc = false;
        boolean isHevc_Level = false;
        boolean isHevc_Audio = false;
        if (null != netVideoInfo) {
            // The server-reported definition wins over the requested one when present and
            // non-empty.
            if(null != netVideoInfo.getCurDefinition() && !TextUtils.isEmpty(netVideoInfo.getCurDefinition().getDefn()) ) {
                curDefinition = netVideoInfo.getCurDefinition().getDefn();
            }
            isHevc = netVideoInfo.isHevc();
            int mFormatCodec = netVideoInfo.getCurDefinition().getVideoCodec();
            int mAudioCodec = netVideoInfo.getCurDefinition().getAudioCodec();
            // Play types 2 and 3 use one set of codec values for the HEVC-level and audio flags;
            // play type 1 uses another. Other play types leave both flags false.
            if (playerVideoInfo.getPlayType() != 2 && playerVideoInfo.getPlayType() != 3) {
                if (playerVideoInfo.getPlayType() == 1) {
                    if (mFormatCodec == 22 || mFormatCodec == 23 || mFormatCodec == 4) {
                        isHevc_Level = true;
                    }
                    if (mFormatCodec == 22) {
                        // Only set here; no other path in choosePlayerId resets it.
                        audioRetryCount = 1;
                    }
                    if (mAudioCodec == 2) {
                        isHevc_Audio = true;
                    }
                }
            } else {
                if (mFormatCodec == 4 || mFormatCodec == 6 || mFormatCodec == 7) {
                    isHevc_Level = true;
                }
                if (mAudioCodec == 2 || mAudioCodec == 3) {
                    isHevc_Audio = true;
                }
            }
        }

        // if definitionQueue is null, we should create one
        if (null == definitionQueue) {
            logBuilder = new StringBuilder("");
            // Play types 4 and 5 build the list from the requested definition with format 0
            // instead of the server definition and format.
            if (playerVideoInfo.getPlayType() != 4
                    && playerVideoInfo.getPlayType() != 5) {
                definitionQueue =
                        TVKPlayerStrategy.getPlayerTryList(context, playerVideoInfo,
                                curDefinition, formatType, isHevc, hevcLevel, logBuilder,
                                isHevc_Level, isHevc_Audio, audioTrack, netVideoInfo);// 这个返回的是全部可使用的播放器
            } else {
                definitionQueue =
                        TVKPlayerStrategy.getPlayerTryList(context, playerVideoInfo,
                                definition, 0, isHevc, hevcLevel,
                                logBuilder, isHevc_Level, isHevc_Audio, audioTrack, netVideoInfo);
            }
        }

        if (definitionQueue.size() <= 0) {
            throw new Exception("choosePlayer, playerTryList size error: "
                    + definitionQueue.size());
        }

        // choose playerId, get index 0
        int playerId = definitionQueue.get(0);

        // remove the item of index 0
        definitionQueue.remove(0);
        return playerId;
    }

    private void onHeadPhonePlug(int headsetManagerType, boolean isHeadsetPlugIn) {
        if (player != null) {
            player.setHeadPhonePlug(headsetManagerType, isHeadsetPlugIn);
        }
    }

    /**
     * handle network switch to 3G
     */
    private void handleNetworkSwitch(Context context) {
        // Applies only when connectivity has moved to a mobile network.
        if (null == context) {
            return;
        }

        if (!CpuUtils.isNetworkAvailable(context)) {
            return;
        }

        Logger.e(logTag, "Network switch to 3G, isOffline2Online: " + isFirstFrame);
        if (CpuUtils.getNetworkClass(context) == 2) {
            // Playback continues on mobile when mobile flow data is set, or when the first frame
            // has not yet rendered.
            if ((!TextUtils.isEmpty(TVKCommParams.mobileFlowKey) && TVKCommParams.mobileFlowInfo != null)
                    || !isFirstFrame) {
                return;
            }

            /* 停止在线播放器，并记录当前播放时间 */
            Logger.e(logTag, "Network switch to 3G, and stop online player");
            try {
                if (player != null) {
                    // Pausing first means the position read below matches where the picture
                    // stopped.
                    player.pause();
                }
            } catch (Exception ex) {
                // ignore it
            }

            int currentProgress = 0;
            try {
                if (player != null) {
                    currentProgress = (int) player.getCurrentPositionMs();
                    player.stopAsync();
                    // The player is dropped after stopAsync, so later calls in this class see no
                    // active player.
                    player = null;
                } else {
                    currentProgress = 0;
                }
            } catch (Exception ex) {
            	Logger.printException(logTag, ex);
                Logger.e(logTag, "stop exception(mPlayID=" + playId);
            }

            // The proxy play id is reset to -1 after stopping, so the same proxy session is never
            // stopped twice.
            if (playId > 0 && playManager != null) {
                Logger.i(logTag,"FacadeFactory.getFacade().stopPlay(mPlayID="
                                + playId);
                playManager.stopPlay(playId);
                playId = -1;
            }

            // The error code depends on playerType. The saved position travels with the error so
            // the caller can resume from it.
            int mErrType = (playerType == 1) ? 113000 : 112101;
            notifyError(200, mErrType, 0, currentProgress, "", null);
        }
    }
    
    // A second buffering has lasted most of its check time: the network is read again and
    // checked as on a network change (arg2: the player state, arg1: the position).
    private void handleStateMessage(Message message) {
        Logger.i(logTag, "secondbuffercheck, check network, state: " + message.arg2 + ", position: " + message.arg1);
        CpuUtils.updateNetworkState(context);
        handleNetworkSwitch(context);
    }

	public void applyUserData() {
		// Only has effect when the local proxy is in use and available.
		if (TVKMediaPlayerConfig.PlayerConfig.use_proxy.getValue().booleanValue() && TVKFactoryManager.getPlayManager() != null) {
			 TVKFactoryManager.getPlayManager().setUserData(EffectChecker.buildUserData(this.userInfo));
		}
	}
	    
    @Override
    public synchronized void release() {
        Logger.i(logTag, "release!");
        if (null != monetProcess) {
        	monetProcess.release();
            monetProcess = null;
        }
        // unregister headset receiver
        if (headsetMonitor != null) {
            try {
                headsetMonitor.unregister();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            headsetMonitor = null;
            headsetReceiver = null;
        }
        // Dispatched before the listeners are cleared, or no one would receive it.
        dispatchEvent(1000, 0, 0, "", null);
        userInfoListener = null;
        if (downloadListener != null) {
            downloadListener.setListener(null);
            downloadListener = null;
        }
        if (playerListener != null) {
            playerListener.release();
            playerListener = null;
        }

        // Remove reference to containerView, just in case
        if (null != this.containerView) {
            this.containerView = null;
        }

        if (null != adMgr) {
            // The ad manager is removed from the plugin manager before pluginManager itself is
            // released further down.
            if (null != pluginManager && adMgr instanceof PlayerPlugin) {
                pluginManager.removePlugin((PlayerPlugin) adMgr);
            }
            // The listener is cleared before release so the ad manager cannot call back into this
            // object while it shuts down.
            adMgr.setAdMgrListener((ITVKAdMgr.AdMgrListener) null);
            adMgr.release();
            adMgr = null;
            adMgrListener=null;
        }

        if (null != handlerThread) {
            // Quitting the thread stops the handler used for deferred work such as stopPostRollAd,
            // so posts made after this point do not run.
            handlerThread.quit();
            handlerThread=null;
        }

        if(null != videoView) {
        	// The view callback is removed before the reference is dropped so the view no longer
        	// calls back into this object.
        	videoView.removeViewCallBack(videoViewCallBack);
        	videoView=null;
        }	
       
         if(null != pluginManager) {
        	     pluginManager.release();
        	     pluginManager=null;
              }
         eventListeners=null;
         context=null;
    }

    private boolean isPlayPending = false;

    private OverlayAdController loopAd;


    // 开启中插广告
    private void createMidAd(final int instanceBy, final Object extra,
                             final boolean isFullScreen) {
        // The state is set to 200002 (the in-progress value that needRequestMidAd also checks)
        // before the post, so no second request is started while the runnable is queued; every
        // early exit resets it to 200001.
        midAdState = 200002;
        MessageUtils.post(new Runnable() {

            @Override
            public void run() {
                try {
                    if (videoView == null) {
                        Logger.e(logTag, "mid ad, view is null:");
                        midAdState = 200001;
                        return;
                    }

                    Logger.i(logTag, "start create mid ad");
                    boolean loadAd = true;
                    // A Boolean true in extraData means the ad break should be created without
                    // loading an ad.
                    if (adController.extraData instanceof Boolean) {
                        loadAd = !((Boolean) adController.extraData);
                    }

                    midAd = VideoAdFactory.createMidAd(context, videoView, isFullScreen, adStatus,
                            loadAd);
                    if (midAd != null) {
                        if (userInfoListener != null) {
                            userInfo = userInfoListener.onGetUserInfo(MediaPlayerManager.this);
                        }
                        midAd.setListener(midRollAdListener);
                        midAdState = 200002;
                        midAd.setOutputMute(adSkipFlag);
                        midAd.loadAd(instanceBy, playerVideoInfo, definition, userInfo, extra);
                    } else {
                        midAdState = 200001;
                    }
                } catch (Throwable e) {
                    Logger.printException(logTag, e);
                }
            }
        });
    }

    // 启动角标广告
    private void startLoopAd() {
        if (TVKMediaPlayerConfig.PlayerConfig.is_ad_on.getValue()) {
            MessageUtils.post(new Runnable() {

                @Override
                public void run() {
                    if (videoView == null) {
                        loopAdState = 200001;
                        Logger.e(logTag, "loop ad, view is null:");
                        return;
                    }

                    try {
                        Logger.i(logTag, "start create loop ad");
                        loopAd = LoopAdFactory.createLoopAd(context, videoView);
                        if (loopAd != null) {
                            if (userInfoListener != null) {
                                userInfo = userInfoListener.onGetUserInfo(MediaPlayerManager.this);
                            }
                            loopAdState = 200002;
                            loopAd.setListener(loopAdListener);
                            loopAd.loadAd(currentVideoInfo, definition, userInfo);
                        } else {
                            loopAdState = 200001;
                        }
                    } catch (Exception e) {
                        loopAdState = 200001;
                        Logger.e(logTag, "loop ad, e:" + e.toString());
                    }
                }
            });
        }
    }

    // 判断是否需要请求片尾广告
    private void tryStartPostrollAd(long mCurPosition) {
        TVKMediaPlayerConfig.AdConfig adConfig = PlayConfig.getAdConfig(playerVideoInfo.getCid());

        // && binds tighter than ||, so the is_ad_on check only applies alongside preAdState
        // 200001; a pre-roll in state 200006 passes whatever is_ad_on says. The post-roll is
        // requested at most once (postAdState must still be 200001), and only when the time left
        // before endPosition is within the configured window; for example, with a 15 s window the
        // request starts 15000 ms before that point.
        if ((TVKMediaPlayerConfig.PlayerConfig.is_ad_on.getValue()
                && preAdState == 200001
                || preAdState == 200006)
                && (midAdState == 200001
                || midAdState == 200006)
                && postAdState == 200001
                && getDuration() - mCurPosition - endPosition <= adConfig.get_postroll_ad_time
                * 1000L && 1 != playerVideoInfo.getPlayType() && 4 != playerVideoInfo.getPlayType()
                && 5 != playerVideoInfo.getPlayType()
                && !"gaotie_LAN".equals(playerVideoInfo.getConfigMapValue("playmode", ""))) {
            Logger.i(logTag,
                    "start load postrollAd ,mCurPosition = " + mCurPosition
                            + ", endPosition: " + endPosition + ",dura: "
                            + getDuration());
            // 加载后贴片广告
            postAdState = 200002;
            handler.sendEmptyMessage(900001);
        }
    }

    // 判断此时是否需要请求中插广告
    private boolean needRequestMidAd(long mCurPosition) {
        if (TVKMediaPlayerConfig.PlayerConfig.is_ad_on.getValue() && adItems != null
                && !adItems.isEmpty()
                && midAdState != 200002
                && midAdState != 200003
                && midAdState != 200004
                && midAdState != 200005
                && mgrState == 100006) {
            TVKMediaPlayerConfig.AdConfig adConfig = PlayConfig.getAdConfig(playerVideoInfo.getCid());
            try {
                Iterator<AdBreak> iter = adItems.iterator();
                while (iter.hasNext()) {
                    AdBreak adInfo = iter.next();
                    long midPlayPosition = adInfo.breakTime;
                    // A break matches when the position is within ±active_time seconds of it; for
                    // example, with an active time of 2 s, a break at 60000 ms matches from 58000
                    // to 62000 ms. It is removed from the list so it fires only once, and
                    // returning right after the remove keeps the iterator from being used again.
                    if (mCurPosition + adConfig.get_mid_ad_active_time * 1000 >= midPlayPosition
                            && mCurPosition - adConfig.get_mid_ad_active_time * 1000 <= midPlayPosition) {
                        adController = adInfo;
                        adItems.remove(adInfo);
                        Logger.i(logTag, "isNeedRequestMidAd ,mCurPosition = " + mCurPosition
                                + ", midPlayPosition: " + midPlayPosition);
                        return true;
                    }
                }
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }
        }
        return false;
    }

    @Override
    public boolean setOutputMute(boolean control) {
        boolean ret = false;
        adSkipFlag = control;
        try {
            // Only the first ad manager that is active gets the setting, checked in the order
            // pre-roll, post-roll, mid-roll; the main player always gets it as well, and the
            // return value comes from the player only.
            if (preAdState != 200006
                    && preAdState != 200001
                    && adManager != null) {
                adManager.setOutputMute(control);
            } else if (postAdState != 200006
                    && postAdState != 200001
                    && adManager2 != null) {
                adManager2.setOutputMute(control);
            } else if (midAdState != 200006
                    && midAdState != 200001
                    && midAd != null) {
                midAd.setOutputMute(control);
            }
            if (player != null) {
                ret = player.setOutputMute(control);
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    @Override
    public void setAudioGainRatio(float volumeRatio) {
        audioGainRatio = volumeRatio;
        try {
            if (preAdState != 200006
                    && preAdState != 200001
                    && adManager != null) {
                adManager.setAudioGainRatio(audioGainRatio);
            } else if (postAdState != 200006
                    && postAdState != 200001
                    && adManager2 != null) {
                adManager2.setAudioGainRatio(audioGainRatio);
            } else if (midAdState != 200006
                    && midAdState != 200001
                    && midAd != null) {
                midAd.setAudioGainRatio(audioGainRatio);
            }
            if (player != null) {
                player.setAudioGainRatio(audioGainRatio);
            }
        } catch (Exception e) {
            Logger.e(logTag, e.toString());
        }
    }

    @Override
    public boolean getOutputMute() {
        if (player != null) {
            return player.isOutputMute();
        } else {
            // With no player yet, the last requested value is returned so the setting is kept
            // until a player exists.
            return adSkipFlag;
        }

    }

    @Override
    public void setLoopback(boolean isLoopback) {
        Logger.i(logTag, "setLoopback, isLoopback: " + isLoopback);

        // Loopback reuses startPosition and endPosition as the loop bounds.
        autoPlayFlag2 = isLoopback;
        lastCheckPos = startPosition;
        lastSeekTime = endPosition;
        if (player != null) {
            player.setLoopback(autoPlayFlag2, startPosition, endPosition);
        }
    }

    @Override
    public boolean isLoopBack() {
        return autoPlayFlag2;
    }

    @Override
    public void switchDefinition(final String definition) {
        // If the listener returns null, the previously known user info is used.
        TVKUserInfo userInfo2 = this.userInfo;
        if (userInfoListener != null) {
            userInfo = userInfoListener.onGetUserInfo(this);
            if (userInfo != null) {
                userInfo2 = userInfo;
            }
        }

        switchDefinition(userInfo2, playerVideoInfo, definition);
    }

    @Override
    public void switchDefinition(final TVKUserInfo userInfo, final TVKPlayerVideoInfo videoInfo,
                                 final String definition) {
        switchDefinitionCore(userInfo, videoInfo, definition, false, 0, 0);
    }

    @Override
    public void switchDefinitionWithReopen(final TVKUserInfo userInfo, final TVKPlayerVideoInfo videoInfo,
                                           final String definition) {
        switchDefinitionCore(userInfo, videoInfo, definition, true, 0, 0);
    }

    private void switchDefinitionCore(final TVKUserInfo userInfo, final TVKPlayerVideoInfo videoInfo,
                                      final String definition, final boolean isForce, final int switchTriggerType, int isAutoSwitch) {
        // In the idle state (100001) there is no player to switch, so the call returns quietly
        // instead of throwing.
        if (mgrState == 100001) {
            Logger.w(logTag, "switchDefinition, state idel, player not running , do nothing");

            return;
        }

        if (videoInfo == null) {
            throw new IllegalArgumentException("argument error, videoInfo is null");
        }

        // Play types 2 and 3 need the definition list from the last CGI result; without it there
        // is nothing to choose from, so the call fails loudly.
        if (this.videoInfo == null && (2 == videoInfo.getPlayType()
                || 3 == videoInfo.getPlayType())) {
            throw new IllegalStateException("state error, none definition to choose");
        }

        Logger.i(logTag, "switchDefinition, switch to: " + definition + ", isForce: " + isForce
                + ", use_new: "
                + TVKMediaPlayerConfig.PlayerConfig.is_use_new_def_switch.getValue());

        if (1 != videoInfo.getPlayType()) {
            dispatchEvent(800, 0, 0, "",
                    new ParamsBuilder()
                            .put("switchdefpstime", getCurrentPosition() / 1000)
                            .put("switchdefauto", 1)
                            .put("forceh264", String.valueOf(forceH264))
                            .build());
        }
        boolean canUseSeamless = true;
        // Switching to or from "audio", or playing DRM content, always needs a full reopen.
        if ((!TextUtils.isEmpty(this.definition) && this.definition.equals("audio"))
                || (!TextUtils.isEmpty(definition) && definition.equals("audio"))) {
            canUseSeamless = false;
        }

        if (!TextUtils.isEmpty(drmUrl)) {
            canUseSeamless = false;
        }

        playerVideoInfo = videoInfo;
        // For player description id 3, definitions above the configured soft HEVC level, as well
        // as "fhd" and "hdr10", cannot switch seamlessly.
        if (null != player && player.getPlayerDescriptionId() == 3
                && !TextUtils.isEmpty(definition)) {
            if (ParseUtils.compareDefinition(definition,
                    TVKMediaPlayerConfig.PlayerConfig.self_soft_hevc_definition.getValue()) > 0) {
                canUseSeamless = false;
            } else if (definition.equals("fhd")) {
                canUseSeamless = false;
            } else if (definition.equals("hdr10")) {
                canUseSeamless = false;
            }
        }

        if (definition.equalsIgnoreCase("imax")) { // IMAX无法无缝切换
            canUseSeamless = false;
        }

        // While the manager is in states 100002 through 100005, only a reopen is allowed.
        if (mgrState == 100002
                || mgrState == 100003
                || mgrState == 100004
                || mgrState == 100005) {
            Logger.i(logTag, "switchDefinition, manager state:" + mgrState);
            canUseSeamless = false;
        }

        if (player != null
                && !TVKMediaPlayerConfig.PlayerConfig.is_use_new_def_switch.getValue()
                && player.getPlayerDescriptionId() == 2
                && definition.equals("uhd")) {
            Logger.i(logTag, "switchDefinition failed, def is uhd.");
            canUseSeamless = false;
        }

        if (null != player && player.isPausing()) {
            canUseSeamless = false;
        }

        // The seamless path starts a new download task on the proxy and keeps the current player;
        // it needs the new switch mode, a non-live play type, a dl type of 3 or 8, no force flag,
        // and a player with description id 2 or 3. Any earlier check that cleared canUseSeamless
        // sends the call to the reopen path below.
        if (TVKMediaPlayerConfig.PlayerConfig.is_use_new_def_switch.getValue() && 1 != videoInfo.getPlayType()
                && this.videoInfo != null
                && (this.videoInfo.getDlType() == 3
                || this.videoInfo.getDlType() == 8) && !isForce
                && canUseSeamless && player != null
                && (player.getPlayerDescriptionId() == 3 || player.getPlayerDescriptionId() == 2)) {
            boolean isSelfDefOn = Boolean.valueOf(playerVideoInfo.getConfigMapValue("self_adaptive", "false"));
            // When isAutoSwitch is 0, eventListeners may defer the switch; the definition is then
            // left unchanged and nothing is started, so the caller sees no failure.
            if (isAutoSwitch == 0 && !eventListeners.shouldSwitchNow(definition, switchTriggerType, isSelfDefOn)) {
                Logger.i(logTag, "switchDefinition , deal switch later\uff0cdefinition\uff1a" + definition
                        + ", switchTriggerType:" + switchTriggerType + ",isSelfDefOn: " + isSelfDefOn);
            } else {
                // this.definition and downloadType are only updated once the switch is actually
                // taken, so a deferred switch leaves the old values in place for the next attempt.
                this.definition = definition;
                downloadType = switchTriggerType;
                int firstTryFormat = TVKPlayerStrategy.getFirstTryFormatForVOD(context, playerVideoInfo,
                        this.definition);
                int useCacheFlag = ParseUtils.parseInt(playerVideoInfo.getConfigMapValue("usecacheflag", ""), 0);
                playerVideoInfo.addProxyExtraMap("play_start_time", String.valueOf(getCurrentPosition() / 1000));
                if (TVKMediaPlayerConfig.PlayerConfig.is_support_mutli_audiotrack.getValue()
                        && !TextUtils.isEmpty(audioTrack)) {
                    playerVideoInfo.addExtraRequestParamsMap("atime", String.valueOf(getCurrentPosition() / 1000));
                    playerVideoInfo.addExtraRequestParamsMap("track", audioTrack);
                }
                if (TVKMediaPlayerConfig.PlayerConfig.enable_dolby_preview.getValue()) {
                    playerVideoInfo.addExtraRequestParamsMap("atime", String.valueOf(getCurrentPosition() / 1000));
                }
                if (playerListener != null) {
                    if (switchTriggerType == 1) {
                        playerListener.onInfo(this, 66, definition);
                    } else {
                        playerListener.onInfo(this, 46, 1);
                    }
                    int isSelfAdaptive = this.videoInfo.getDlType() == 8 ? 1 : 0;
                    playerListener.onInfo(this, 48, isSelfAdaptive);
                }
                hevcLevel = EffectChecker.computeHevcLevel(playerVideoInfo, this.definition, forceH264);
                if (playerVideoInfo.getPlayType() == 2) {
                    EffectChecker.applyVodParams(context, playerVideoInfo, videoView, forceH264);
                }
                // forceH264 is applied once, to computing the HEVC level for this switch, and is
                // reset so it does not carry over to later switches.
                forceH264 = false;
                // 清晰度超出当前播放器的能力时不带hevc等级
                if (player != null && (player.getPlayerDescriptionId() == 2
                        && DefinitionCapability.getDefinitionLevel(this.definition)
                        > DefinitionCapability.getMaxHardwareDefinitionLevel()
                        || player.getPlayerDescriptionId() == 3
                        && DefinitionCapability.getDefinitionLevel(this.definition)
                        > DefinitionCapability.getMaxSoftwareDefinitionLevel())) {
                    // Clearing hevcLevel alone is not enough; the "hevclv" request parameter is
                    // removed too so the server does not pick an HEVC level the current player
                    // cannot decode.
                    hevcLevel = -1;
                    playerVideoInfo.getExtraRequestParamsMap().remove("hevclv");
                }
                EffectChecker.applyTrackParams(playerVideoInfo, audioTrack, startPosition);
                if (playerVideoInfo.getConfigMapValue("self_adaptive", "false").equalsIgnoreCase("true")) {
                    if (switchTriggerType == 1) {
                        playerVideoInfo.addProxyExtraMap("adaptive_type", String.valueOf(10));
                    } else {
                        playerVideoInfo.addProxyExtraMap("adaptive_type", String.valueOf(1));
                    }
                } else {
                    playerVideoInfo.addProxyExtraMap("adaptive_type", String.valueOf(0));
                }
                try {
                    switchDefPlayId = playManager.startOnlineOrOfflinePlay(context, firstTryFormat, playerVideoInfo.getCid(),
                            playerVideoInfo.getVid(), this.definition, playerVideoInfo.isNeedCharge(), false,
                            useCacheFlag, downloadListener, playerVideoInfo.getProxyExtraMap(),
                            playerVideoInfo.getExtraRequestParamsMap());
                    // playId now refers to the new download task; preload info is attached to that
                    // id, not to the one the player is still reading.
                    setPreloadInfo2Download(switchDefPlayId);
                    Logger.i(logTag, "switchDefinition seamless, new vodPlayerID: " + switchDefPlayId + ", dltype: "
                            + this.videoInfo.getDlType());
                } catch (Throwable e) {
                    Logger.printException(logTag, e);
                }
            }
        } else if (switchTriggerType == 1) {
            Logger.i(logTag, "switchDefinition failed, need reopen player, ignore seft adaptive switch def ");
        } else {
            this.definition = definition;
            long position = getCurrentPosition();
            // Play types 8 and 1 restart from 0 instead of resuming at the current position; type
            // 1 is also excluded from the switch report above and from the seamless path.
            if (8 == videoInfo.getPlayType() || 1 == videoInfo.getPlayType()) {
                position = 0;
            }

            if (playerListener != null) {
                playerListener.onInfo(this, 46, 0);
            }
            // 切清晰度，会根据之前的状态来决定恢复到何种状态

            long endPositionTmp = endPosition;
            float playbackSpeedTmp = playbackSpeed;
            Context contextTmp = context;

            boolean forceH264Tmp = forceH264;
            boolean isLoopback = autoPlayFlag2;
            boolean adSkipFlagBackup = adSkipFlag;
            float audioGainRatioBackup = audioGainRatio;
            ITVKPlayerBase.PlayerState playerBaseStateBackup = playerBaseState;
            int playerStateBackup = playerState;
            PlayerPlugin logoPluginBackup = logoPlugin;
            List<AdBreak> adItems = this.adItems;
            int tmpPreStatus = preAdState;
            int bufferingTotalBackup = bufferingTotal;
            String audioTrackBackup = audioTrack;
            String audioTrackCacheBackup = audioTrackCache;

            AudioCapabilities audioCapabilitiesBackup = audioCapabilities;
            boolean isInnerSwitchNotifiedBackup = isInnerSwitchNotified;

            pause();
            // stopPlayback clears per-playback fields, so every value captured above is taken
            // first and written back afterwards; a field added to the manager that must survive a
            // definition switch needs the same backup and restore here.
            stop(true, true);
            // adItems is restored from the local copy, so mid-roll breaks already removed by
            // needRequestMidAd stay consumed and are not played again after the reopen.
            this.adItems = adItems;
            isLoadingReported = true;
            playbackSpeed = playbackSpeedTmp;

            autoPlayFlag2 = isLoopback;
            audioGainRatio = audioGainRatioBackup;
            adSkipFlag = adSkipFlagBackup;
            endPosition = endPositionTmp;

            forceH264 = forceH264Tmp;

            logoPlugin = logoPluginBackup;
            // The logo plugin survives the stop only through this re-registration; without it the
            // reopened player would show no logo.
            if (pluginManager != null && logoPlugin != null) {
                pluginManager.addPlugin(logoPlugin);
            }
            this.playerBaseState = playerBaseStateBackup;
            playerState = playerStateBackup;

            bufferingTotal = bufferingTotalBackup;
            audioTrack = audioTrackBackup;

            audioTrackCache = audioTrackCacheBackup;
            audioCapabilities = audioCapabilitiesBackup;
            isInnerSwitchNotified = isInnerSwitchNotifiedBackup;

            openMediaPlayer(contextTmp, userInfo, videoInfo, definition, position,
                    endPositionTmp);
        }
    }

    private void switchDefinitionAt(final String definition, long position) {
        switchDefinitionInner(definition, position, true);
    }

    private void switchDefinitionInner(final String definition, long position, boolean needUpdate) {
        Logger.i(logTag, "switchDefinitionInner, switch to: " + definition + " ,position = "
                + position);

        Context contextBack = context;
        TVKUserInfo userInfo2 = userInfo;
        TVKPlayerVideoInfo videoInfo = playerVideoInfo;

        // "defnsrc" is only tagged when the definition actually changes, so a reopen at the same
        // definition does not look like an internal definition switch.
        if (videoInfo != null && !TextUtils.isEmpty(definition) && !definition.equals(this.definition)) {
            videoInfo.addExtraRequestParamsMap("defnsrc", String.valueOf(10));
        }

        if (userInfoListener != null) {
            userInfo = userInfoListener.onGetUserInfo(this);
            if (userInfo != null) {
                userInfo2 = userInfo;
            }
        }

        if (playerListener != null) {
            if (needUpdate) {
                playerListener.onInfo(this, 40, definition);
                // The flag records that an inner switch was reported to the listener; it is backed
                // up and restored below so stopPlayback does not lose it.
                isInnerSwitchNotified = true;
            }
            playerListener.onInfo(this, 21, null);
        }

        boolean forceNoDrm = !TextUtils.isEmpty(drmUrl) && !checkWidevine;
        dispatchEvent(800, 0, 0, "",
                new ParamsBuilder()
                        .put("switchdefpstime", getCurrentPosition() / 1000)
                        .put("switchdefauto", 0)
                        .put("forceh264", String.valueOf(forceH264))
                        .put("drm_error", String.valueOf(drmError))
                        .put("force_no_drm", forceNoDrm)
                        .build());

        // A negative position means "keep the current one"; play types 8 and 1 still restart from
        // 0.
        position = (position < 0) ? getCurrentPosition() : position;
        if (videoInfo != null && (8 == videoInfo.getPlayType()
                || 1 == videoInfo.getPlayType())) {
            position = 0;
        }

        long endPositionTmp = endPosition;
        ArrayList<Integer> definitionQueueBak = definitionQueue;
        StringBuilder logBuilderBak = logBuilder;

        boolean forceH264Tmp = forceH264;

        ITVKPlayerBase.PlayerState playerBaseStateBackup = playerBaseState;
        int playerStateBackup = playerState;
        float playbackSpeedBack = playbackSpeed;

        boolean loopbackBack = autoPlayFlag2;
        boolean adSkipFlagBackup = adSkipFlag;
        float audioGainRatioBackup = audioGainRatio;
        PlayerPlugin logoPluginBackup = logoPlugin;
        boolean checkWidevineBak = checkWidevine;
        AudioCapabilities audioCapabilitiesBackup = audioCapabilities;
        boolean isInnerSwitchNotifiedBackup = isInnerSwitchNotified;

        pause();
        // The second argument differs from the reopen path in switchDefinitionCore (false here,
        // true there); everything captured above is put back after this call before the player is
        // reopened.
        stop(true, false);

        definitionQueue = definitionQueueBak;
        logBuilder = logBuilderBak;
        // After the reopen, playback resumes on its own and the ended flag is cleared, so the
        // switch always continues playing.
        autoPlayFlag = true;
        isEnded = false;

        forceH264 = forceH264Tmp;
        // isLivePlayed is set from the saved forceH264 value, not from its own earlier value.
        isLivePlayed = forceH264Tmp;
        endPosition = endPositionTmp;

        adSkipFlag = adSkipFlagBackup;
        autoPlayFlag2 = loopbackBack;
        audioGainRatio = audioGainRatioBackup;

        playbackSpeed = playbackSpeedBack;
        logoPlugin = logoPluginBackup;
        if (pluginManager != null && logoPlugin != null) {
            pluginManager.addPlugin(logoPlugin);
        }
        this.playerBaseState = playerBaseStateBackup;
        playerState = playerStateBackup;

        checkWidevine = checkWidevineBak;
        audioCapabilities = audioCapabilitiesBackup;
        isInnerSwitchNotified = isInnerSwitchNotifiedBackup;

        openMediaPlayer(contextBack, userInfo2, videoInfo, definition, position, endPositionTmp);
    }

    // The fields below are copied before pause() and stopPlayback(), then written back, so the
    // reopened session keeps the same end position, definition, gain, speed, auto-play and ad-skip
    // settings as the one being torn down.
    private void switchToAac(final long startPostion) {
        Logger.info(this.logTag, "switchToAac, position: " + startPostion);
        final Context context = this.context;
        final TVKUserInfo userInfo = this.userInfo;
        final TVKPlayerVideoInfo videoInfo = this.playerVideoInfo;
        final long tmpEndTime = this.endPosition;
        final String definition = this.definition;
        final ITVKPlayerBase.PlayerState stateTmp = this.playerBaseState;
        final int playerstateTmp = this.playerState;

        final boolean autoPlay = this.autoPlayFlag;
        final boolean adSkipFlagTMP = this.adSkipFlag;
        final float audioGainRatioTmp = this.audioGainRatio;
        final float playbackSpeedTmp = this.playbackSpeed;
        pause();
        stop(true, false);
        // Both state fields are put back to their values from before the stop, so the manager is
        // not left in the state that stopPlayback() set while the reopen is under way.
        this.playerBaseState = stateTmp;
        this.playerState = playerstateTmp;

        // This flag is set before openMediaPlayer() so that the open path runs while it is already
        // true.
        this.aacSwitchPending = true;
        this.isEnded = false;
        this.adSkipFlag = adSkipFlagTMP;
        this.audioGainRatio = audioGainRatioTmp;
        this.playbackSpeed = playbackSpeedTmp;
        this.endPosition = tmpEndTime;
        this.autoPlayFlag = autoPlay;
        // Only the start position changes. Everything else comes from the snapshot, including
        // tmpEndTime as the end position.
        openMediaPlayer(context,userInfo,videoInfo,definition,startPostion,tmpEndTime);
    }

    @Override
    public void switchAudioTrack(String type){
        // A non-null result from the listener replaces the stored user info and is used for the
        // switch. this.userInfo is still overwritten when the listener returns null, but the
        // switch then uses the earlier value.
        TVKUserInfo tempUserInfo = this.userInfo;

        if (this.userInfoListener != null) {
            this.userInfo = this.userInfoListener.onGetUserInfo(this);

            if (this.userInfo != null) {
                tempUserInfo = this.userInfo;
            }
        }

        switchAudioTrack(tempUserInfo, this.playerVideoInfo,type);
    }

    @Override
    public void switchAudioTrack(TVKUserInfo playerUserInfo, TVKPlayerVideoInfo playerVideoInfo) {
        // The track is read from this manager's stored video info, not from the argument, and
        // defaults to "".
        switchAudioTrack(playerUserInfo,playerVideoInfo, this.playerVideoInfo.getConfigMapValue("track", ""));
    }

    // The checks run in order and each one throws. Nothing is changed unless all of them pass.
    private void switchAudioTrack(TVKUserInfo playerUserInfo, TVKPlayerVideoInfo playerVideoInfo,String type) {
        if (this.mgrState == 100001) {
            throw new IllegalStateException("state error, player not running");
        }

        if (playerVideoInfo == null) {
            throw new IllegalArgumentException("argument error, videoInfo is null");
        }

        // When no backend video info exists yet, play types 2 and 3 are refused.
        if ((this.videoInfo == null)
                && ((2 == playerVideoInfo.getPlayType())
                || (3 == playerVideoInfo.getPlayType()))) {
            throw new IllegalStateException("state error, can not choose dolby audio");
        }

        // When backend video info exists, only download types 8 and 3 may switch tracks.
        if ((this.videoInfo != null) && (8 != this.videoInfo.getDownloadType())&&(3!=this.videoInfo.getDownloadType())) {
            throw new IllegalStateException("state error, download type is not HLS and not support switch audio track!");
        }

        // 配置不支持多音轨时不允许切换
        if (!TVKMediaPlayerConfig.PlayerConfig.is_support_mutli_audiotrack.getValue().booleanValue()) {
            throw new IllegalStateException("state error, not support mutliaudiotrack");
        }

        Logger.info(this.logTag, "switchAudioTrack, switch to " + type);
        // The previous track is kept in audioTrackCache before the "track" config entry is
        // replaced.
        this.audioTrackCache = this.audioTrack;
        playerVideoInfo.addConfigMap("track", type);
        this.dispatchEvent(5800, 0, 0, "", new ParamsBuilder()
                .put("switchaudiopstime", Long.valueOf(getCurrentPosition() / 1000))
                .put("switchaudioauto", Integer.valueOf(1))
                .build());
        if (this.playerListener != null) {
            this.playerListener.onInfo(this, 59, type);
        }
        // With no player, only the config and the events above take effect, and the track switch
        // itself is not performed here.
        if (this.player == null) {
            Logger.info(this.logTag, "switchAudioTrack, mMediaPlayer is null and switch audiotrack later ");
        } else {
            // The switch runs through the definition path with the current definition unchanged.
            switchDefinitionCore(playerUserInfo, playerVideoInfo,this.definition, true, 0, 0);
        }
    }

    private void getAudioTrackUrlSeamless(TVKUserInfo pUserInfo, TVKPlayerVideoInfo pVideoInfo,String type){
        if (null == this.urlMgr) {
            this.urlMgr = new TVKUrlMgrImpl();
            this.urlMgr.setOnGetUrlListener(new ITVKUrlMgr.OnGetUrlListener(){
                @Override
                public void onGetUrl(ITVKUrlMgr mgr, int mDefn, String playUrl, ITVKUrlMgr.ExtraVideoInfo extraVideoInfo,
                                     TVKNetVideoInfo info){
                    // Results are matched against audioTrackIndex, the id returned by the latest
                    // getPlayInfo() call. Replies to an older request are only logged.
                    if (mDefn != MediaPlayerManager.this.audioTrackIndex) {
                        Logger.error(MediaPlayerManager.this.logTag, "getAudioTrackUrl onGetUrlSuccess, playid is not same to  mVodSwitchAudioTrackDwID, playID:" + mDefn);
                    } else {
                        Logger.info(MediaPlayerManager.this.logTag, "getAudioTrackUrl onGetUrlSuccess, playID :" + mDefn);
                        MediaPlayerManager.this.handleSwitchAudioTrackInfo(mDefn,info);
                    }
                }

                @Override
                public void onGetUrlFailed(ITVKUrlMgr mgr, int mDefn, int errorType, int errorCode, Object extraInfo){
                    if (mDefn != MediaPlayerManager.this.audioTrackIndex) {
                        Logger.error(MediaPlayerManager.this.logTag, "getAudioTrackUrl onGetUrlFailed, playid is not same to  mVodSwitchAudioTrackDwID");
                    } else {
                        Logger.error(MediaPlayerManager.this.logTag, "getAudioTrackUrl onGetUrlFailed, track list is not include track ");
                    }
                }
            });
        }
        int defaultConfigFormat;
        try {
            defaultConfigFormat = TVKPlayerStrategy.getFirstTryFormatForVOD(this.context, pVideoInfo, this.definition);

            // A format of 0 means the strategy picked none, so 3 is used instead.
            if (defaultConfigFormat == 0) {
                defaultConfigFormat = 3;
            }

            // The position is in milliseconds and "atime" is sent in whole seconds, e.g. 65400 ms
            // gives "65".
            this.audioPrePlayStart = getCurrentPosition();
            pVideoInfo.addExtraRequestParamsMap("atime", String.valueOf(audioPrePlayStart / 1000));
            pVideoInfo.addExtraRequestParamsMap("track", this.audioTrack);
            this.audioTrackIndex = this.urlMgr.getPlayInfo(this.context, pUserInfo, pVideoInfo, this.definition, defaultConfigFormat);
            Logger.info(this.logTag, "switchAudioTrack seamless, getAudioTrackUrl, new vodPlayerID: " +  this.audioTrackIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void switchAudioTrackUrl(String videoUrl,TVKNetVideoInfo.AudioTrackInfo audioTrackInfo){
        try {
            int ret;
            String realPlayUrl = null;
            if ((this.playManager != null) && (audioTrackInfo != null)) {
                // Without a player the stored start position is used. Both positions are cut to
                // int milliseconds.
                int startPos = (int)(this.player == null? this.startPosition:this.player.getCurrentPositionMs());
                int endPosMS = (int) this.endPosition;

                String playUrls = joinAudioUrls(audioTrackInfo.getAudioUrlList());
                ret = this.playManager.startDownloadUrlByProxy(this.context, 101, startPos, endPosMS, audioTrackInfo.getKeyId(), playUrls, this.downloadListener, null);
                // A return of -1 from the proxy means the download did not start, so the direct
                // audio URL is played instead.
                if (ret == -1) {
                    Logger.error(this.logTag, "switchAudioTrack,  startDownloadUrlByProxy failed, use real audio url");
                    realPlayUrl = audioTrackInfo.getAudioPlayUrl();
                } else {
                    realPlayUrl = this.playManager.buildPlayURLMP4(ret, false);
                    this.audioTaskId = ret;
                    Logger.info(this.logTag, "switchAudioTrack,  startDownloadUrlByProxy succ, mCurAudioTaskId: " + this.audioTaskId + ", audioUrl:" + realPlayUrl);
                }
            }

            if (null != this.player) {
                // realPlayUrl stays null when there is no play manager or no track info.
                this.player.switchAudioTrackForURL(videoUrl, realPlayUrl);
                this.dispatchEvent(5801, 0, 0, "", new ParamsBuilder()
                        .put("switchaudiourl", (null == audioTrackInfo) ? "" : audioTrackInfo.getAudioPlayUrl())
                        .put("switchaudioformat", Integer.valueOf((null == audioTrackInfo) ? 1 : audioTrackInfo.getAudioType()))
                        .build());
            } else {
                Logger.error(this.logTag, "switchAudioTrack failed, mMediaPlayer is null");
            }

            // A null track info clears the current track on the backend video info.
            if (null != this.videoInfo) {
                if (null == audioTrackInfo) {
                    this.videoInfo.setCurAudioTrack(null);
                } else {
                    this.videoInfo.setCurAudioTrack(audioTrackInfo);
                }
            }
        } catch (Exception e) {
            Logger.error(this.logTag, "switchAudioTrack, has exception: " + e.toString());
        }
    }

    // Joins the URLs with ';', e.g. ["a","b"] gives "a;b". A null or empty list gives "".
    private String joinAudioUrls(ArrayList<String> urlList) {
        String urls = "";
        if ((null == urlList) || (urlList.size() == 0)) {
            return urls;
        }
        for (String url : urlList) {
            if (TextUtils.isEmpty(urls)) {
                urls = urls + url;
            } else {
                urls = urls + ";" + url;
            }
        }
        return urls;
    }

    @Override
    public boolean onTouchEvent(View paramView, MotionEvent paramMotionEvent) {
        boolean presult = false;
        // The ad manager gets the touch first. If it does not consume it, the event goes to
        // plugins as 5100 and the method returns false.
        if ((null != this.adMgr) && (this.adMgr.onTouchEvent(paramView, paramMotionEvent))) {
            presult = true;
        } else {
            dispatchEvent(5100, 0, 0, "", paramMotionEvent);
        }
        return presult;
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        Logger.info(this.logTag, "onKeyEvent");
        // Key events go to the first ad in this order: pre-roll, mid, post, then adMgr. Only the
        // first match is called.
        if (null != this.adManager && this.preAdState != 200001 && this.preAdState != 200006)
            return this.adManager.onKeyEvent(event);
        if (null != this.midAd && midAdState == 200005)
            return this.midAd.onKeyEvent(event);
        if (null != this.adManager2 && postAdState == 200005)
            return this.adManager2.onKeyEvent(event);
        if (null != this.adMgr)
            return this.adMgr.onKeyEvent(event);
        return false;
    }

    @Override
    public void updateUserInfo(TVKUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public String getStreamDumpInfo( ) {
        String trackInfo = null;

        if (this.player != null) {
            trackInfo = this.player.getStreamDumpInfo();
        }
        // An empty dump from the player falls back to the stored track name.
        return TextUtils.isEmpty(trackInfo) ? this.currentTrackName : trackInfo;
    }


    @Override
    public void setNextLoopVideoInfo(TVKPlayerVideoInfo info, String key){
        Logger.info(this.logTag, "setNextLoopVideoInfo()");

        // Any invalid input or a disabled loop play reports error 111002 and stops here, before
        // currentVideoInfo is replaced.
        if ((!EffectChecker.isVideoInfoValid(this.context, info))||(null == this.handler) ||
                (null == this.playerListener) ||
                (!this.playerListener.isLoopPlayEnabled())){
            Logger.error(this.logTag, "OpenMediaPlayer fail, because param is invalid!");
            this.notifyError(200, 111002,
                    0, 0, "", null);
            return;
        }

        this.currentVideoInfo = info;
        // 重置tv_task_type
        if (8 == this.currentVideoInfo.getPlayType()) {
            this.currentVideoInfo.addProxyExtraMap("tv_task_type", String.valueOf(1));
            this.currentVideoInfo.removeProxyExtraMap("play_start_time");
        }
        this.startLoopAd();
        // 此处延迟拉取
        this.handler.postDelayed(new Runnable(){
            public void run(){
                int loopAdStateTmp = MediaPlayerManager.this.loopAdState;
                if (200002 == loopAdStateTmp
                        || 200001 == loopAdStateTmp) {
                    try {
                        MediaPlayerManager.this.loopAdState = 200001;
                        // The proxy extra map is taken from playerVideoInfo, while the cid, vid,
                        // charge flag and request params come from currentVideoInfo.
                        MediaPlayerManager.this.playId = MediaPlayerManager.this.playManager.startOnlineOrOfflinePlay(MediaPlayerManager.this.context, 3, MediaPlayerManager.this.currentVideoInfo.getCid(), MediaPlayerManager.this.currentVideoInfo.getVid(), MediaPlayerManager.this.definition, MediaPlayerManager.this.currentVideoInfo.isNeedCharge(), false, 0, MediaPlayerManager.this.downloadListener, MediaPlayerManager.this.playerVideoInfo.getProxyExtraMap(), MediaPlayerManager.this.currentVideoInfo.getExtraRequestParamsMap());

                        MediaPlayerManager.this.setPreloadInfo2Download(MediaPlayerManager.this.playId);
                    } catch (Throwable e1) {

                        Logger.error(MediaPlayerManager.this.logTag, "setNextLoopVideoInfo, download start failed, " + e1.toString());
                        // Any failure here is reported as error 111001 with the stored start
                        // position.
                        MediaPlayerManager.this.notifyError(200, 111001, 0, (int) MediaPlayerManager.this.startPosition, "", null);
                    }
                }
            }
        }, TVKMediaPlayerConfig.PlayerConfig.fetch_loop_vinfo_delay_time.getValue().intValue());

    }

    @Override
    public void saveReport(){
        Logger.info(this.logTag, "saveReport");
        ParamsBuilder pBuilder = new ParamsBuilder();
        // A negative ad position is left out of the report. Milliseconds become seconds, e.g. 2500
        // gives 2.5.
        long adCurrentPosition = getAdCurrentPosition();
        if (adCurrentPosition >= 0) {
            pBuilder.put("adloadingplayduration", Float.valueOf(adCurrentPosition / 1000F));
        }
        this.reportEvent(this.playManager, this.playId, 16, pBuilder.put("reason", Integer.valueOf(2)).put("currentposition", Long.valueOf(this.getCurrentPosition())).getMap());
    }

    @Override
    public String getHlsTagInfo(String tag){
        String value = "";

        if (player != null) {
            value = this.player.getHlsTagInfo(tag);
        }

        return value;
    }

    //自己打点

    @Override
    public void setPlaySpeedRatio(float speedRatio){
        // The speed is stored even when there is no player yet.
        playbackSpeed =speedRatio;
        if (this.player != null) {
            this.player.setPlaySpeedRatio(speedRatio);
        }

        this.dispatchEvent(4000, 0, 0, "", new ParamsBuilder().put("scene_type", Integer.valueOf(2)).put("speed_ratio", String.valueOf(speedRatio)).build());

        if (null != TVKFactoryManager.getPlayManager()) {
            TVKFactoryManager.getPlayManager().setPlayInfo(this.playId, "play_speed", String.valueOf(speedRatio));
        }
    }


    private void reportEvent(ITVKPlayManager manager, int playID, int eventID,Map<String,Object> map){
        EffectChecker.addDownloadReportInfo(manager, playID, map);
        // Plugins receive a read-only view of the report map.
        this.dispatchEvent(eventID, 0, 0, "", Collections.unmodifiableMap(map));
    }

    // Plugin exceptions are logged and never reach the caller.
    private void dispatchEvent(int eventID, int paramInt1, int paramInt2, String paramString, Object paramObject) {
        try {
            if (null != this.pluginManager) {
                this.pluginManager.onEvent(eventID, paramInt1, paramInt2, paramString, paramObject);
            }
        } catch (Exception e) {
            Logger.printException(logTag, e);
        }
    }

    private void dispatchEventWithList(int eventID, int main, int sub, String driverType, Object data, boolean isPlugin, List<PlayerPlugin> pluginList) {
        try {
            if (null != this.pluginManager) {
                this.pluginManager.onEvent(eventID, main, sub, driverType, data,
                        isPlugin, pluginList);
            }
        } catch (Exception e) {
            Logger.printException(logTag, e);
        }
    }

    @Override
    public void onRealTimeInfoChange(int key, Object value) {
        // Every value is stored before it is validated. An invalid value throws after it has been
        // stored, and event 6550 is then not dispatched.
        if (this.realTimeInfo == null) {
            this.realTimeInfo = new SparseArray<>();
        }
        this.realTimeInfo.put(key, value);

        switch (key) {
            case 1:
                Logger.info(this.logTag, "onRealTimeInfoChange, PLAYER_REALTIME_INFO_TYPE_IS_PRELOAD, mIDownloadProxy is null: " + (this.playManager == null) + ", value is : " + (value == null));
                if (this.playManager != null) {
                    if ((value == null) || (!(value instanceof Integer))) {
                        throw new IllegalArgumentException("value is null or not Integer");
                    }
                    Logger.info(this.logTag, "onRealTimeInfoChange, PLAYER_REALTIME_INFO_TYPE_IS_PRELOAD, value is: " + ((Integer) value).intValue() + ", dwID: " + this.playId);

                    // A preload value of 0 maps to playing state 101 and 1 maps to 100. Other
                    // values are ignored.
                    if (((Integer) value).intValue() == 0) {
                        this.playManager.setPlayingState(this.playId, 101);
                    } else if (((Integer) value).intValue() == 1) {
                        this.playManager.setPlayingState(this.playId, 100);
                    }
                }
                break;
            // Types 2 through 6 throw IllegalArgumentException on a null or wrongly typed value.
            // Type 7 passes the value through unchecked.
            case 2:
                if ((value == null) || (!(value instanceof Integer))) {
                    throw new IllegalArgumentException("value is null or not Integer");
                }
                reportScene(((Integer) value).intValue());
                break;
            case 3:
                if ((value == null) || (!(value instanceof Map))) {
                    throw new IllegalArgumentException("value is null or not Map<String, String>");
                }
                addAdRequestParams((Map<String, String>) value);
                break;
            case 4:
                if ((value == null) || (!(value instanceof Boolean))) {
                    throw new IllegalArgumentException("value is null or not Boolean");
                }
                setAdPaused(((Boolean) value).booleanValue());
                break;
            case 5:
                if ((value == null) || (!(value instanceof Map))) {
                    throw new IllegalArgumentException("value is null or not Map");
                }
                updateAdParams((Map) value);
                break;
            case 6:
                if ((value == null) || (!(value instanceof Map))) {
                    throw new IllegalArgumentException("value is null or not Map");
                }
                updateStartPosOrEndPos((Map) value);
                break;
            case 7:
                applyExtraParameter(value);
                break;
        }
        dispatchEvent(6550, key, 0, "", value);
    }

    private void reportScene(int pScene) {
        ParamsBuilder pb = new ParamsBuilder();
        int event = -1;
        switch (pScene)
        {
            case 1:
                event = 4000;
                pb.put("scene_type", Integer.valueOf(1));
                break;
            case 2:
            // Scenes 2 and 3 produce the same event. Unknown scenes dispatch nothing.
            case 3:
                event = 4001;
                pb.put("action_type", Integer.valueOf(3));
                break;
            default:
                Logger.warn(this.logTag, "### unknown scene.");
                return;
        }

        dispatchEvent(event, 0, 0, "", pb.build());
    }

    private void setAdPaused(boolean pPause) {
        if (null != this.adManager) {
            this.adManager.setPaused(pPause);
        }
        if (null != this.midAd) {
            this.midAd.setPaused(pPause);
        }
        if (null != this.adManager2) {
            this.adManager2.setPaused(pPause);
        }
    }

    // Only the first ad whose state is neither 200006 nor 200001 is updated, checked as pre-roll,
    // post, mid, then loop. adMgr is always updated.
    private void updateAdParams(Map<String, Object> pMap) {
        if ((200006 == this.preAdState) ||
                (200001 == this.preAdState)) {
            if ((200006 == this.postAdState) ||
                    (200001 == this.postAdState)) {
                if ((200006 == this.midAdState) ||
                        (200001 == this.midAdState)) {
                    if (null != this.loopAd) {
                        this.loopAd.updateAdParams(pMap);
                    }
                } else if (null != this.midAd) {
                    this.midAd.updateAdParams(pMap);
                }
            } else if (null != this.adManager2) {
                this.adManager2.updateAdParams(pMap);
            }
        } else if (null != this.adManager) {
            this.adManager.updateAdParams(pMap);
        }
        if (null != this.adMgr) {
            this.adMgr.updateAdParams(pMap);
        }
    }

    private void setPreloadInfo2Download(int playId)
    {
        if ((this.playManager != null) && (this.realTimeInfo != null)) {
            if ((this.realTimeInfo.get(1, null) != null) && (this.realTimeInfo.get(1) instanceof Integer)) {
                int nIsPreload = ((Integer) this.realTimeInfo.get(1)).intValue();
                Logger.info(this.logTag, "setPreloadInfo2Download, value is: " + nIsPreload + ", dwID: " + playId);
                // This uses the same 0→101 and 1→100 mapping as the realtime handler, applied to
                // the given download id.
                if (nIsPreload == 0) {
                    this.playManager.setPlayingState(playId, 101);
                } else if (nIsPreload == 1) {
                    this.playManager.setPlayingState(playId, 100);
                }
            } else {
                Logger.error(this.logTag, "setPreloadInfo2Download, value is null or not integer: ");
            }
        }
    }

    private void updateStartPosOrEndPos(Map<Integer, Long> pStartEndInfo) {
        Logger.info(this.logTag, "updateStartPosOrEndPos, info:" +
                pStartEndInfo.toString());
        Set<Map.Entry<Integer, Long>> topics = pStartEndInfo.entrySet();
        Map.Entry<Integer, Long> entry = null;
        for (Iterator<Map.Entry<Integer, Long>> it = topics.iterator(); it
                .hasNext(); ) {
            entry = it.next();
            // Key 1 sets the start and key 2 sets the end. Negative values are clamped to 0 and
            // other keys are ignored.
            if (entry.getKey().intValue() == 1) {
                this.startPosition = entry.getValue().longValue();
                this.startPosition =
                        (this.startPosition > 0L ? this.startPosition : 0L);
            } else if (entry.getKey().intValue() == 2) {
                this.endPosition = entry.getValue().longValue();
                this.endPosition =
                        (this.endPosition > 0L ? this.endPosition : 0L);
            }
        }
        Logger.info(this.logTag, "updateStartPosOrEndPos, state:" +
                this.mgrState);
        // In these states the player only seeks forward, to the new start, when it is behind it.
        // It never seeks backward.
        if ((this.mgrState == 100004) || (this
                .mgrState == 100005) || (this.mgrState == 100006)) {
            Logger.info(this.logTag, "updateStartPosOrEndPos, player:" +
                    this.player);
            if (this.player != null) {
                long pos = this.player.getCurrentPositionMs();
                Logger.info(this.logTag, "updateStartPosOrEndPos, curPos:" +
                        pos + ", startPos:" + this.startPosition);
                if (pos < this.startPosition) {
                    try {
                        this.player.seekTo((int) this.startPosition, 2);
                    } catch (Exception e) {
                        Logger.printException(this.logTag, e);
                    }
                }
            }
        }
        // The player receives both positions, whether or not they changed.
        if (this.player != null) {
            this.player.setStartAndEndPosition(this.startPosition, this.endPosition);
        }
    }

    private void addAdRequestParams(Map<String, String> pAdRequestParams) {
        // A null or empty map adds nothing, but adMgr is still given the video info.
        if ((pAdRequestParams != null) && (pAdRequestParams.size() > 0) && (this.playerVideoInfo != null)) {
            this.playerVideoInfo.addAdRequestParamMap(pAdRequestParams);
        }
        if (null != this.adMgr) {
            this.adMgr.updateVideoInfo(this.playerVideoInfo);
        }
    }

    // Any failure while preparing the process is ignored.
    private void prepareProcess() {
        try {
            ITVKPlayerProcess process = getProcess();
            if (process != null) {
                process.prepare();
                process.addEffect(null);
            }
        } catch (Exception localException) {
            // 失败时忽略
        }
    }

    private boolean                 mEnabled                = false;

    @Override
    public ITVKPlayerProcess getProcess()
    {
        if (null == monetProcess)
        {
            // The factory result may be null; the next check guards for that, and a null result is
            // retried on the next call because the field stays null.
            monetProcess = MonetProcessFactory.createProcess(context);
        }
        // Re-attached on every call so a player set after the process was created still receives
        // it.
        if (null != monetProcess && null != player)
        {
            player.setMonetProcess(monetProcess);
        }
        return monetProcess;
    }

    @Override
    public void setNextPlayerVideoInfo(final TVKPlayerVideoInfo videoInfo)
    {
        if (videoInfo == null)
        {
            Logger.info(logTag, "setNextPlayerVideoInfo videoInfo is null");
            return;
        }
        Logger.info(logTag, "start setNextPlayerVideoInfo");
        nextVideoInfo = videoInfo;
        Logger.info(logTag, "setNextPlayerVideoInfo vid=" + videoInfo.getVid());
        // mNextVideoInfo is already replaced before this identity check, so a repeated call with
        // the current info still overwrites the pending next video but skips starting playback.
        if (playerVideoInfo == videoInfo)
        {
            Logger.error(logTag, "setNextDataSource videoInfo the same");
            return;
        }
        playNextVideo();
    }

    private void playNextVideo()
    {
        if (null == nextVideoInfo) return;

        // The play manager is fetched lazily once and reused for every later next-video request.
        if (null == playManager) playManager = DownloadManagerFactory.getPlayManager();

        EffectChecker.checkVideoInfo(nextVideoInfo, null, startPosition);
        int requestFormat =
                TVKPlayerStrategy.getFirstTryFormatForVOD(context, nextVideoInfo, definition);

        // User data is applied before the play request is started.
        applyUserData();

        try
        {
            int nUseCacheFlag =
                    ParseUtils.parseInt(nextVideoInfo.getConfigMapValue("usecacheflag", ""), 0);
            Logger.info(logTag, "start setNextPlayerVideoInfo startOnlineOrOfflinePlay");
            interActivePlayId = playManager.startOnlineOrOfflinePlay(context, requestFormat, nextVideoInfo.getCid(),
                    nextVideoInfo.getVid(), definition, nextVideoInfo.isNeedCharge(), false, nUseCacheFlag,
                    downloadListener, nextVideoInfo.getProxyExtraMap(), nextVideoInfo.getExtraRequestParamsMap());
            Logger.error(logTag, "setNextPlayerVideoInfo, mInterActivePlayID ==" + interActivePlayId);
            // -1 is the failure result from startOnlineOrOfflinePlay; it is reported as error
            // 111011, while an exception is reported separately as 111009.
            if (interActivePlayId == -1)
            {
                Logger.error(logTag, "setNextPlayerVideoInfo, mInterActivePlayID ==" + interActivePlayId);
                // The start position is narrowed to int for the error report, so positions beyond
                // Integer.MAX_VALUE wrap.
                notifyError(200, 111011, 0, (int) startPosition, "", null);
            }
        }
        catch (Throwable e)
        {
            Logger.printException(logTag, e);
            Logger.error(logTag, "setNextPlayerVideoInfo, download start failed, " + e.toString());
            notifyError(200, 111009, 0, (int) startPosition, "", null);
        }
    }

    private void prepareNextUrl(final TVKVideoInfo videoInfo)
    {
        // Without a play manager the previously built URL is kept and reused.
        if (null != playManager) interActiveUrl = playManager.buildPlayURLMP4(interActivePlayId, false);
        if (TextUtils.isEmpty(interActiveUrl))
        {
            Logger.error(logTag, "setNextPlayerVideoInfo mInterActiveUrl is empty");
        }
        else if (null != player)
        {
            player.setNextDataSource(interActiveUrl);
            Logger.info(logTag, "setNextPlayerVideoInfo setNextDataSource url=" + interActiveUrl);
        }
    }

    private void applyNextDataSource()
    {
        // Extra parameters are pushed before the next data source so the player has them when the
        // URL is handed over.
        applyExtraParameters();
        if (!TextUtils.isEmpty(interActiveUrl) && null != player)
        {
            player.setNextDataSource(interActiveUrl);
            Logger.info(logTag, "setNextPlayerVideoInfo setNextDataSource url=" + interActiveUrl);
        }
    }

    private void applyExtraParameters()
    {
        if (null == realTimeInfo)
        {
            return;
        }
        // Only key 7 is read; it is forwarded as player extra parameter 90.
        applyExtraParameter(realTimeInfo.get(7));
    }

    private void applyExtraParameter(Object valueObject)
    {
        boolean bEnable;
        // Values that are not Boolean, including null, are ignored silently.
        if (null != valueObject && valueObject instanceof Boolean)
        {
            bEnable = (Boolean) valueObject;
            if (null != player)
            {
                player.setExtraParameters(90, bEnable ? 1 : 0);
                Logger.info(logTag, "setNextPlayerVideoInfo mediaPlayer setExtraParameters " + bEnable);
            }
        }
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T
    {
        // The unchecked cast is erased at runtime, so the original throwable is thrown unchanged
        // and checked exceptions escape without a throws clause.
        throw (T) thrown;
    }

    @SuppressLint("HandlerLeak")
    private class EventHandler extends Handler {
        public EventHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // Message 27 is skipped in the log because it is a frequent message that carries
            // nothing handled here; every other message is logged with its name, code and both
            // args.
            if (message.what != 27) {
                Logger.info(logTag, "PlayerCore msg arrives: "
                        + formatHelper.getMessageName(1, message.what)
                        + ", value: " + message.what
                        + ", arg1: " + message.arg1
                        + ", arg2: " + message.arg2);
            }
            // Message codes come from the player core and from the manager's own posts; the 9000xx
            // codes are this manager's own flow results (video info, live info, check result, ad
            // loading), the 112xxx and 113xxx codes are error reports.
            switch (message.what) {
            // 视频播发完成Msg
            case 0:
                handleComplete(message);
                break;
            case 1: {
                if (playerListener != null) {
                    playerListener.onSeekComplete(MediaPlayerManager.this);
                }
                // The seek position is reported in seconds, because it is divided by 1000 from
                // milliseconds.
                dispatchEvent(
                        110,
                        0,
                        0,
                        "",
                        new ParamsBuilder()
                                .put("seekpetime",
                                        getCurrentPosition() / 1000)
                                .put("seekletime",
                                        System.currentTimeMillis()).build());
                if (playManager != null) {
                    playManager.setPlayingState(playId, 0);
                }
                // playCount counts finished seeks.
                ++playCount;
            }
                break;
            case 2:
                handlePrepared(message);
                break;
            case 3:
                if (playerListener != null) {
                    playerListener.onVideoSizeChanged(
                            MediaPlayerManager.this, message.arg1,
                            message.arg2);
                }
                videoWidth = message.arg1;
                videoHeight = message.arg2;

                if (videoWidth > 0 && videoHeight > 0 && videoView != null && player != null) {
                    // The video size is passed on to the view only when no pre, mid or post ad is
                    // active, meaning each ad state is either 200001 or 200006. This stops an ad
                    // from having its size changed by the main video's size.
                    if ((preAdState == 200006 || preAdState == 200001)
                            && (midAdState == 200006 || midAdState == 200001)
                            && (postAdState == 200006 || postAdState == 200001)) {
                        dispatchEvent(
                                3000,
                                videoWidth, videoHeight, "", videoView);
                        dispatchEvent(
                                3003,
                                videoWidth, videoHeight, "", null);
                    }
                }
                break;
            case 4:
                handlePermissionTimeout(message);
                break;
            // These core messages are consumed here on purpose and need no action.
            case 5:
            case 6:
            case 27:
            case 28:
            case 33:
            case 34:
                break;
            case 7:
                if (playerListener != null) {
                    playerListener.onInfo(MediaPlayerManager.this, 28, message.arg1);
                }
                break;
            case 8: {
                Logger.info(logTag,
                        "PLAYER_BASE_READY_TO_SWITCH_DEF, stop proxy: "
                                + playId + ", switchDefID: " + switchDefPlayId);
                // 清空之前的清晰度列表
                if (definitionQueue != null) {
                    definitionQueue.clear();
                }
                // The loading type reported for the switch comes from the download type: 8 maps to
                // 2, 3 maps to 1, and anything else maps to 0.
                int type = 0;
                if (videoInfo.getDownloadType() == 8) {
                    type = 2;
                } else if (videoInfo.getDownloadType() == 3) {
                    type = 1;
                }
                dispatchEvent(
                        700,
                        0,
                        0,
                        "",
                        new ParamsBuilder()
                                .put("switchloadingtype",
                                        type)
                                .put("switchloadingstime",
                                        System.currentTimeMillis()).build());
            }
                break;
            // 切清晰度返回
            case 9: {
                Logger.info(logTag, "PLAYER_BASE_SWITCH_DEF_DONE, mVodPlayDWID: "
                        + playId + ", switchDefID: " + switchDefPlayId);
                // After a definition switch, the video info fetched for the new definition becomes
                // the current one. It is cleared so a second done message does not apply it again.
                if (switchVideoInfo != null) {
                    videoInfo = switchVideoInfo;
                    netVideoInfo = switchVideoInfo;
                    switchVideoInfo = null;
                }
                // The old proxy task is stopped only after the player has really switched, so
                // playback never loses its data source halfway through. After that, playId takes
                // over the switch task id, and switchDefId goes back to -1, meaning no switch is
                // pending.
                if (switchDefPlayId > 0 && playManager != null) {
                    // 停止上次播放
                    Logger.info(logTag, "FacadeFactory.getFacade().stopPlay(mVodSwitchDefDwID = " + switchDefPlayId + ")");
                    playManager.stopPlay(playId);
                    playId = switchDefPlayId;
                    // 重置切换清晰度id
                    switchDefPlayId = -1;
                }
                if (playerListener != null) {
                    // 通知上层切清晰度成功
                    int what = 43;
                    // The listener is told 67 instead of 43 when downloadType is 1.
                    if (downloadType == 1) {
                        what = 67;
                    }
                    if (videoInfo != null) {
                        //向上层通知水印图片相关信息
                        playerListener.onOriginalLogoPosition(MediaPlayerManager.this, videoInfo.getLogoX(),
                                videoInfo.getLogoY(), videoInfo.getLogoWidth(), videoInfo.getLogoHeight(),
                                videoInfo.isLogoShow());
                    }
                    playerListener.onInfo(MediaPlayerManager.this, what,
                            message.arg1);
                }

                // A CDN URL is only looked up for a valid task id, which is above 0; urlStr stays
                // null when there is no play manager.
                if (playId > 0) {
                    String urlStr = playManager == null ? null : playManager
                            .getCurrentPlayCDNURL(playId);
                    dispatchEvent(
                            14,
                            0, 0, "", urlStr);
                }

                // 切清晰度结束，数据切源
                onVideoOrAudioChange(netVideoInfo);
                if (null != adMgr) {
                    adMgr.updateDefinition(definition);
                }
                reportEvent(
                        playManager,
                        playId,
                        701,
                        new ParamsBuilder()
                                .put("switchloadingetime",
                                        System.currentTimeMillis()).buildMap());
                reportEvent(playManager, playId,
                        801, new ParamsBuilder()
                                .put("switchdefpetime",
                                        getCurrentPosition() / 1000)
                                .put("seconfbufferetime",
                                        System.currentTimeMillis()).buildMap());
                if (netVideoInfo != null) {

                    try {
                        // The HDR10 tone-map effect is added only when the new definition is
                        // "hdr10", the codec is not 3 and enhance is set to 1. Otherwise any
                        // effect already there is removed. playerEffect is created once and
                        // reused, and its parameters are refreshed from config on every switch.
                        if (netVideoInfo.getCurDefinition() != null &&  netVideoInfo.getCurDefinition().getDefn().equals("hdr10")
                                && netVideoInfo.getCurDefinition().getVideoCodec() != 3
                                && netVideoInfo.getCurDefinition()
                                        .getHdr10EnHance() == 1) {
                            TVKPlayerEffect mEnhacerEffect = null;
                            if (playerEffect == null) {
                                playerEffect = mEnhacerEffect = new TVKPlayerEffect(4);
                            } else {
                                mEnhacerEffect = playerEffect;
                            }
                            // 设置处理参数
                            TVKPlayerEffect.TVKTonemapEnhanceParam enhacerEffectParam = new TVKPlayerEffect.TVKTonemapEnhanceParam(
                                    TVKMediaPlayerConfig.PlayerConfig.hdr_enhance_video_parmas_gamma
                                            .getValue(),
                                    TVKMediaPlayerConfig.PlayerConfig.hdr_enhance_video_parmas_curve
                                            .getValue(),
                                    TVKMediaPlayerConfig.PlayerConfig.hdr_enhance_video_parmas_brightness
                                            .getValue(),
                                    TVKMediaPlayerConfig.PlayerConfig.hdr_enhance_video_parmas_detail
                                            .getValue());
                            mEnhacerEffect.setEffectParam(enhacerEffectParam);
                            if (monetProcess != null && player != null) {
                                Logger.info(
                                        logTag,
                                        "setPlayerParams, current effect size > 0, now prepare monet process ");
                                monetProcess.addEffect(playerEffect);
                                monetProcess.prepare();
                            }
                        } else if (monetProcess != null && playerEffect != null) {
                            monetProcess.removeEffect(playerEffect);
                            playerEffect = null;
                        }
                    } catch (Exception e) {
                        Logger.info(logTag,
                                "PLAYER_BASE_SWITCH_DEF_DONE,  hdr10 enhance switch failed!");
                    }
                }
                applySelfAdaptive();
            }
                break;
            case 10:
                handleABLoopChanged();
                break;
            case 11:
                handleOneLoopStart();
                break;
            case 12:
                handleOneLoopComplete();
                break;
            case 13: {
                Logger.info(logTag,
                        "PLAYER_BASE_READY_TO_SWITCH_AUDIO,  switchDefID: "
                                + switchDefPlayId);
                dispatchEvent(
                        5802,
                        0,
                        0,
                        "",
                        new ParamsBuilder()
                                .put("switchaudioloadingstime",
                                        System.currentTimeMillis()).build());

            }
                break;
            case 14: {
                Logger.info(logTag,
                        "PLAYER_BASE_SWITCH_AUDIOTRACK_DONE, mVodPlayDWID: "
                                + playId + ", cur audio track : " + audioTrack);
                // A switch counts as back to the default track when audioTrack is empty. In that
                // case the separate audio proxy task is no longer needed and gets stopped.
                if (TextUtils.isEmpty(audioTrack) && audioTaskId > 0
                        && playManager != null) {
                    Logger.error(logTag,
                            "switchAudioTrack done,  stop last AudioTaskId: "
                                    + audioTaskId);
                    playManager.stopPlay(audioTaskId);
                    audioTaskId = -1;
                }
                if (playerListener != null) {
                    playerListener.onInfo(MediaPlayerManager.this,
                            60,
                            audioTrack);
                }
                onVideoOrAudioChange(netVideoInfo);
                dispatchEvent(
                        5803,
                        0,
                        0,
                        "",
                        new ParamsBuilder()
                                .put("switchaudiopetime",
                                        getCurrentPosition() / 1000)
                                .put("switchaudioloadingetime",
                                        System.currentTimeMillis()).build());
            }
                break;
            case 15: {
                // On failure, the audio task started for a non-default track is stopped, and
                // audioTrack is rolled back to audioTrackCache, the track that was playing before
                // the switch. netVideoInfo is then updated to match.
                if (!TextUtils.isEmpty(audioTrack) && audioTaskId > 0
                        && playManager != null) {
                    Logger.error(logTag,
                            "switchAudioTrack failed,  stop AudioTaskId: "
                                    + audioTaskId);
                    playManager.stopPlay(audioTaskId);
                    audioTaskId = -1;
                }
                audioTrack = audioTrackCache;
                if (netVideoInfo != null) {
                    TVKNetVideoInfo.AudioTrackInfo audioTrackInfo = netVideoInfo
                            .getAudioTrackByTrackName(audioTrack);
                    netVideoInfo.setCurAudioTrack(audioTrackInfo);
                }
                // This reads player.getLastErrNO() without a null check, so it relies on player
                // being set whenever the core sends message 15.
                Logger.info(
                        logTag,
                        "PLAYER_BASE_SWITCH_AUDIOTRACK_FAIL, audio track id: "
                            + message.arg2
                            + ", errorCode:"
                            + player.getLastErrNO()
                            + ", current audio track : "
                            + audioTrack);
                if (playerListener != null) {
                    playerListener.onInfo(MediaPlayerManager.this,
                            61,
                            audioTrack);
                }

                dispatchEvent(
                        5803,
                        0,
                        0,
                        "",
                        new ParamsBuilder()
                                .put("switchaudiopetime",
                                        getCurrentPosition() / 1000)
                                .put("switchaudioloadingetime",
                                        System.currentTimeMillis())
                                .put("switchaudiocode",
                                        String.valueOf(player.getLastErrNO()))
                                .build());
            }
                break;
            // 缓冲消息
            case 20:
            case 21:
            case 22:
                try {
                    // Local or fully downloaded files send no buffering notices. Otherwise 21
                    // marks the proxy task as state 2 and 22 marks it as state 0, and these are
                    // the same values used after a seek completes.
                    if (playManager != null
                            && playManager.isLocalVideo(playId)) {
                        Logger.info(logTag,
                                "Offline or Download-Completed files. No buffering...");
                    } else {
                        int what = 0;
                        if (21 == message.what) {
                            what = 21;
                            if (playManager != null) {
                                playManager.setPlayingState(playId, 2);
                            }
                        } else if (22 == message.what) {
                            what = 22;
                            if (playManager != null) {
                                playManager.setPlayingState(playId, 0);
                            }
                        } else if (20 == message.what) {
                            what = 20;
                        }
                        if (playerListener != null) {
                            if (what == 20) {
                                playerListener.onInfo(MediaPlayerManager.this, what, null);
                            } else {
                                Logger.info(logTag, "Buffer Msg ID:" + what + ", buffering:" + buffering);
                                // The buffering flag removes repeats, so the listener sees
                                // buffering start (21) and end (22) strictly in turn even when the
                                // core repeats a message.
                                if (what == 21 && !buffering) {
                                    buffering = true;
                                    playerListener.onInfo(MediaPlayerManager.this, what, null);
                                } else if (what == 22 && buffering) {
                                    buffering = false;
                                    playerListener.onInfo(MediaPlayerManager.this, what, null);
                                }
                            }
                        }
                        if (message.what == 21) {
                            dispatchEvent(
                                    5310,
                                    0,
                                    0,
                                    null,
                                    new ParamsBuilder().put(
                                            "stime",
                                            System.currentTimeMillis()).build());
                        } else if (message.what == 22) {
                            dispatchEvent(
                                    5311,
                                    0,
                                    0,
                                    null,
                                    new ParamsBuilder().put(
                                            "etime",
                                            System.currentTimeMillis()).build());
                        }
                    }
                    // interActiveFlag follows buffering state while playing, for play types 1 and
                    // 8 only. It is set on 21 and cleared on 22, and this runs for local files
                    // too.
                    if ((playerVideoInfo.getPlayType() == 1 || playerVideoInfo.getPlayType() == 8)
                            && !interActiveFlag
                            && isPlayerPlaying()) {
                        if (21 == message.what) {
                            interActiveFlag = true;
                        }
                    } else if ((playerVideoInfo.getPlayType() == 1 || playerVideoInfo
                            .getPlayType() == 8)
                            && interActiveFlag
                            && isPlayerPlaying()) {
                        if (22 == message.what) {
                            interActiveFlag = false;
                        }
                    }
                } catch (Exception e1) {
                    Logger.printException(logTag, e1);
                }
                break;
            case 23: {
                try {
                    if (playerListener != null) {
                        playerListener
                                .onInfo(MediaPlayerManager.this,
                                        23,
                                        null);
                    }
                } catch (Exception e) {
                    Logger.error(logTag, "first render , but exit");
                }
                dispatchEvent(6200,
                        0, 0, "", null);
            }
                break;
            case 24: {
                if (playerListener != null) {
                    playerListener.onInfo(MediaPlayerManager.this,
                            24,
                            message.arg1);
                }
                dispatchEvent(5300,
                        0, 0, null, Integer.valueOf(message.arg1));
            }
                break;
            case 29:
                // arg1 is in milliseconds and is divided by 1000 to give whole seconds, so 2500
                // becomes 2.
                dispatchEvent(5600, message.arg1 / 1000, 0, "",
                        null);
                break;
            case 30: {
                int value = message.arg1 / 1000;
                Logger.info(logTag, "player get stream data time " + value);
                dispatchEvent(5602, value, 0, "", null);
            }
                break;
            case 31: {
                int value = message.arg1 / 1000;
                Logger.info(logTag, "player get sync frame time " + value);
                dispatchEvent(5601, value, 0, "", null);
            }
                break;
            case 35: {
                int leftSmaples = -1;
                leftSmaples = message.arg1;
                Logger.info(logTag,
                        "player get hw decode slow fps " + leftSmaples);
                break;
            }
            case 36: {
                dispatchEvent(5302,
                                message.arg1, message.arg2, "", null);
            }
                break;
            case 37:
                dispatchEvent(5301, 0, 0, "", null);
                break;
            case 38:
                if (playerListener != null) {
                    playerListener.onInfo(MediaPlayerManager.this, 53, message.obj);
                }
                dispatchEvent(6100, 0, 0, "", message.obj);
                break;
            case 39:
                if (playerListener != null) {
                    playerListener.onInfo(MediaPlayerManager.this, 62, null);
                }
                reportEvent(playManager, playId,
                        6201,
                        new ParamsBuilder()
                                .put("videofirstframeetime",
                                        System.currentTimeMillis()).buildMap());
                break;
            case 40:
                if (playerListener != null) {
                    playerListener.onInfo(MediaPlayerManager.this, 63, null);
                }
                break;
            case 41:
                dispatchEvent(6500, 0, 0, "", null);
                break;
            case 42:
                dispatchEvent(6501, 0, 0, "", null);
                break;
            case 43:
                Logger.info(logTag, "setNextPlayerVideoInfo video eof");
                if (playerListener != null) {
                    playerListener
                            .onInfo(MediaPlayerManager.this,
                                    69,
                                    playerVideoInfo);
                }
                break;
            case 46:
                Logger.info(logTag, "setNextPlayerVideoInfo video start");

                // When the next video in the chain starts, the duration is read again, and the URL
                // and video info that were staged for it become the current ones. The staged
                // fields are then cleared so they cannot be applied twice.
                duration = 0;
                if (player != null) {
                    duration = player.getDurationMs();
                }

                playUrl = interActiveUrl;
                interActiveUrl = "";

                if (nextVideoInfo != null) {
                    playerVideoInfo = nextVideoInfo;
                    nextVideoInfo = null;
                } else {
                    Logger.info(logTag,
                            "handleInterActiveStart mInterActivePlayerVideoInfo is null");
                }

                // The earlier proxy task is stopped and replaced by the one that was prepared for
                // the next video, in the same way as a definition switch.
                if (interActivePlayId > 0 && playManager != null) {
                    // 停止上次播放
                    Logger.info(logTag,
                            "handleInterActiveStart  stopPlay mVodPlayDWID = "
                                    + playId + ",mInterActivePlayID="
                                    + interActivePlayId);
                    playManager.stopPlay(playId);
                    playId = interActivePlayId;
                    interActivePlayId = -1;
                }

                if (playerListener != null) {
                    playerListener
                            .onInfo(MediaPlayerManager.this,
                                    70,
                                    playerVideoInfo);
                }
                break;
            case 47:
            case 48:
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
            case 112163:
            case 112201:
            case 112202:
            case 112203:
            case 112204:
                // For this group of error codes, a DRM stream with widevine enabled gets one more
                // try by reopening the same definition at the position in arg1; checkWidevine is
                // cleared and drmError keeps the code so the reopen can tell this case apart.
                // Without a DRM URL, or after that one try, the error goes on to the generic error
                // handler.
                if ((!TextUtils.isEmpty(drmUrl) && TVKMediaPlayerConfig.PlayerConfig.widevine_drm_enable
                        .getValue()) && checkWidevine) {
                    // Lifting playerState up to mgrState before reopening keeps the reopen from
                    // starting in a state behind the manager's own. The same step comes before
                    // every reopen or in-place definition switch in this handler.
                    if (playerState < mgrState) {
                        playerState = mgrState;
                    }
                    // The pending definition queue is dropped because a reopen starts a new play,
                    // so any queued switches no longer apply.
                    definitionQueue = null;
                    checkWidevine = false;
                    drmError = message.what;
                    switchDefinitionAt(definition, message.arg1);
                } else {
                    try {
                        handleSelfPlayerError(message);
                    } catch (Exception e) {
                        Logger.printException(logTag, e);
                    }
                }
                break;
            case 49:
                if (playerListener != null) {
                    playerListener.onInfo(MediaPlayerManager.this,
                            73,
                            TVKMediaPlayerConfig.PlayerConfig.drop_frame_count);
                }
                break;
            case 50:
                // A change in audio capabilities reopens the current definition at position arg1.
                // The reopen only happens when the reported AudioCapabilities differs from the stored
                // one, so several identical notices cause a single switch.
                if (message.obj instanceof AudioCapabilities) {
                    AudioCapabilities capabilities = (AudioCapabilities) message.obj;
                    if (audioCapabilities == null
                            || !audioCapabilities.equals(capabilities)) {
                        definitionQueue = null;
                        if (playerState < mgrState) {
                            playerState = mgrState;
                        }
                        if (player != null) {

                            // The STARTED or PAUSED state is recorded before the switch so
                            // playback can come back in the same play or pause state afterwards.
                            playerBaseState = player.isPlaying() ? ITVKPlayerBase.PlayerState.STARTED
                                    : ITVKPlayerBase.PlayerState.PAUSED;
                        } else {
                            playerBaseState = ITVKPlayerBase.PlayerState.IDLE;
                        }
                        // audioCapChanged is set by message 51. It makes sure the listener gets
                        // code 75, which pairs with the code 74 sent there, only once for each
                        // change.
                        if (audioCapChanged) {
                            audioCapChanged = false;
                            if (playerListener != null) {
                                playerListener
                                        .onInfo(MediaPlayerManager.this,
                                                75,
                                                0);
                            }
                        }

                        switchDefinitionInner(definition, message.arg1, false);

                    } else {
                        Logger.info(logTag, "multiple audioCapabilities change.");
                    }

                }
                break;
            case 51:
                audioCapChanged = true;
                if (playerListener != null) {
                    playerListener
                            .onInfo(MediaPlayerManager.this,
                                    74,
                                    0);
                }
                break;
            case 112108:
                // A 112108 error on a play type below 3, or with no video info, is retried as
                // H.264 through forceH264, except at "uhd", which is reported as an error instead.
                // Any other play type reports the error straight away.
                if (playerVideoInfo == null || playerVideoInfo.getPlayType() < 3) {
                    if (playerState < mgrState) {
                        playerState = mgrState;
                    }
                    definitionQueue = null;
                    forceH264 = true;
                    if (definition.equalsIgnoreCase("uhd")) {
                        try {
                            handleSelfPlayerError(message);
                        } catch (Exception e) {
                            Logger.printException(logTag, e);
                        }
                    } else {
                        // This repeats the state lift, queue reset and forceH264 already set just
                        // above, so the reopen path does not rely on the earlier lines.
                        if (playerState < mgrState) {
                            playerState = mgrState;
                        }
                        definitionQueue = null;
                        forceH264 = true;

                        switchDefinitionAt(definition, message.arg1);
                    }
                } else {
                    try {
                        handleSelfPlayerError(message);
                    } catch (Exception e) {
                        Logger.printException(logTag, e);
                    }
                }
                break;
            case 113000:
            case 113001:
            case 113002:
            case 113003:
            case 113004:
            case 113005:
            case 113006:
            case 113007:
            case 113008:
            case 113009:
            case 113010:
            case 113011:
            case 113012:
            case 113013:
            case 113014:
            case 113015:
            case 113016:
            case 113017:
            case 113018:
                handleSystemPlayerError(message);
                break;
            case 900001:
                // Post-roll ad loading: postAdState becomes 200002 while the ad loads, or 200001
                // when no ad manager could be created. User info is fetched again from the
                // listener just before loading.
                adManager2 = VideoAdFactory.createAdManager(context,
                        (ITVKVideoViewBase) videoView);
                try {
                    if (adManager2 != null) {
                        adManager2.setAdListener(postRollAdListener);
                        if (userInfoListener != null) {
                            userInfo = userInfoListener.onGetUserInfo(MediaPlayerManager.this);
                        }
                        postAdState = 200002;
                        adManager2.setAdSkip(adSkipFlag);
                        adManager2.loadAd(playerVideoInfo, definition, userInfo);
                    } else {
                        postAdState = 200001;
                    }
                } catch (Exception e) {
                    Logger.error(logTag, e.toString());
                }
                break;
            case 900004:
                handlePlayInfoData(message.arg1, (TVKVideoInfo) message.obj);
                break;
            case 900005:
                // handleVideoInfoFailed never gets a null obj; an empty string is passed in its
                // place.
                if (message.obj != null) {
                    handleGetVInfoError(message.arg1, message.arg2, message.obj);
                } else {
                    handleGetVInfoError(message.arg1, message.arg2, "");
                }
                break;
            case 900006:
                onGetLiveInfoSucceed2((TVKLiveVideoInfo) message.obj);
                break;
            case 900007:
                onGetLiveInfoFailed2((TVKLiveVideoInfo) message.obj);
                break;
            case 900008:
                playVideoAfterAd(message.arg1 == 1);
                break;
            case 900009:
                // The old player is stopped and dropped, and a new one of playerType is opened at
                // preparingPosition on the same URLs. This resumes playback in the middle of the
                // stream.
                if (player != null) {
                    try {
                        player.stop();
                    } catch (Exception e) {
                        Logger.printException(logTag, e);
                    }
                    player = null;
                }
                // The code after this line assumes createPlayer always sets player, because player
                // is used without a null check.
                createPlayer(playerType);
                player.updateRenderSurface(videoView);
                mgrState = 100004;
                Logger.info(logTag, "mid continue play, position:" + preparingPosition);
                try {
                    player.openPlayerByURL(playUrl, backupUrls, preparingPosition, endPosition);
                } catch (Exception e) {
                    Logger.printException(logTag, e);
                }
                break;
            case 900010:
                // The message is rewritten as a STARTED state change. arg1 carries the current
                // position in milliseconds, but only when a player exists, so the state handler
                // sees a normal transition.
                message.arg2 = ITVKPlayerBase.PlayerState.STARTED.ordinal();
                if (player != null) {
                    message.arg1 = (int) player.getCurrentPositionMs();
                }
                handleStateMessage(message);
                break;
            default:
                Logger.warn(logTag, "TVKMediaPlayerManager.handleMessage() doesn't handle this msg!!");
                break;
            }
        }
    }
}
