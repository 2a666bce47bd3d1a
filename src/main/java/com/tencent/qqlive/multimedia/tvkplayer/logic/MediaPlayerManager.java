package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.annotation.SuppressLint;
import android.os.HandlerThread;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamBuilder;
import com.tencent.qqlive.multimedia.tvkcommon.utils.PlayStatsReporter;
import com.tencent.qqlive.multimedia.tvkcommon.utils.PlayerThreadHolder;
import com.tencent.qqlive.multimedia.tvkmonet.api.TVKPlayerEffect;
import com.tencent.qqlive.multimedia.tvkmonet.process.MonetProcess;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKVideoViewBase;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.backupapi.TVKUrlMgrImpl;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.LivePlayer;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.TVKLiveVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.newvideoad.ITVKAdMgr;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdBreak;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdItem;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.OverlayAdController;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PauseAdManager;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PreAdManager;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.VideoAdManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 播放管理器
 */
@SuppressLint({"HandlerLeak"})
public class MediaPlayerManager implements ITVKMediaPlayer {
    private TVKPlayerVideoView videoView;
    private TVKVideoInfo videoInfo;
    private HashMap<String, TVKVideoInfo> videoInfoMap;
    private TVKLiveVideoInfo liveVideoInfo;
    private PlayerHandler handler;
    private PlayerThreadHolder threadHolder;
    private TVKPlayerVideoInfo nextVideoInfo;
    private PreAdManager adManager;
    private VideoAdManager videoAdManager;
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
    private List<AdItem> adItems = null;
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
    private SparseArray<Object> extraParams = null;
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
            MediaPlayerManager.this.dispatchEvent(901, 0, 0, "", (new ParamBuilder())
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

                    if (MediaPlayerManager.this.videoAdManager != null) {
                        MediaPlayerManager.this.videoAdManager.updateSurface(surface);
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
            MediaPlayerManager.this.dispatchEvent(900, 0, 0, "", (new ParamBuilder()).put("enterbackptime", Long.valueOf(MediaPlayerManager.this.getCurrentPosition() / 1000L)).put("enterbackoptime", Long.valueOf(System.currentTimeMillis())).build());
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
                            MediaPlayerManager.this.handleSurfaceDestroyed();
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

                        if (MediaPlayerManager.this.videoAdManager != null) {
                            MediaPlayerManager.this.videoAdManager.updateSurface(surface);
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
}
