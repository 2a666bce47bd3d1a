package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.TVKFactoryManager;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.BaseInfo;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamBuilder;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.LivePlayer;
import com.tencent.qqlive.multimedia.tvkplayer.newvideoad.ITVKAdMgr;
import com.tencent.qqlive.multimedia.tvkplayer.newvideoad.VideoAdFactory;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdBreak;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdItem;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdManager2;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PauseAdManager;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PreAdManager;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class MediaPlayerManager implements ITVKMediaPlayer {

    private Context context;
    private ITVKPlayerBase player;

    private TVKPlayerVideoView videoView;// 播放器的承载view

    private String logTag = "MediaPlayerMgr[TVKMediaPlayerManager.java]";

    private PlayerHandler handler;
    private PlayerListener playerListener;
    private ITVKMediaPlayer.OnGetUserInfoListener userInfoListener;

    private PreAdManager adManager; // 前贴播放器
    private int preAdState = 200001; // 前贴广告播放状态
    private int postAdState = 200001;
    private int midAdState = 200001;
    private int lastMidAdState = 200001;
    private boolean adIsVip = false; // 开始播放时是否需通知UI因VIP跳过广告

    private PauseAdManager midAd; // 中插广告的控制

    private ITVKAdMgr adMgr;

    private List<AdItem> adItems2 = null;
    private AdManager2 adManager2; // 片尾广告
    private AdBreak adController;

    private ViewGroup containerView = null;

    private int mgrState = 100001;// 播放管理器状态
    private FormatHelper formatHelper;

    private boolean accurateStartEnabled = false;

    private boolean isSeeking = false;

    private volatile int playerState = 100001;
    private ITVKPlayerBase.PlayerState playerState2 = ITVKPlayerBase.PlayerState.IDLE;

    private LivePlayer liveCgi = null; // 直播cgi

    private String playUrl = null; // 当前播放url

    private String[] backupUrls = null;

    private String captureUrl = null;

    private TVKNetVideoInfo netVideoInfo = null;

    private DownloadListener downloadListener = null;
    private long cgiStartTime;

    private TVKPlayerVideoInfo playerVideoInfo = null;

    private TVKUserInfo userInfo = null;

    private int playId2 = -1;
    private int livePlayId = -1;

    private ITVKPlayManager playManager = null;

    private String definition = "";

    private long startPosition = 0; // 开始播放的起始点

    private long endPosition = 0; // 播放结束点

    private long currentPosition = 0; // 当前播放点

    private long duration = 0; // 视频总时长

    private boolean adSkipFlag = false; // 是否可以跳过广告对标记位

    private int formatType = 0;// 播放格式

    private boolean isPlayerInit = false; // 播放器中是否成功打开

    private int playerType = 1;
    private ArrayList<Integer> definitionQueue;

    private boolean isLoadingReported = false;
    private boolean isLoopVod = false;
    private boolean autoPlayFlag = false;
    private boolean aacSwitchPending = false;

    private long playStartTimeMs = 0L;

    private int adStatus = 0;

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

                this.dispatchEvent(300, 0, 0, "", (new ParamBuilder())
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
                    this.dispatchEvent(301, 0, 0, null, new ParamBuilder()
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
                if (this.playId2 > 0 && this.playManager != null) {
                    Logger.i(this.logTag, "mIDownloadProxy.stopPlay(mPlayID=" + this.playId2);
                    this.playManager.stopPlay(this.playId2);
                    this.playId2 = -1;
                }

                this.cgiStartTime = System.currentTimeMillis();
                // Play type 1 requests through the live CGI and its id goes to livePlayId. Other
                // types start a download-proxy play whose id replaces playId2.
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
                        this.playId2 = this.playManager.startOnlineOrOfflinePlay(this.context, firstTryFormatForVOD,
                                this.playerVideoInfo.getCid(), this.playerVideoInfo.getVid(), this.definition,
                                this.playerVideoInfo.isNeedCharge(), false, cacheFlag, this.downloadListener,
                                this.playerVideoInfo.getProxyExtraMap(), this.playerVideoInfo.getExtraRequestParamsMap());
                        this.onDownloadStarted(this.playId2);
                    } catch (Throwable e) {
                        Logger.e(this.logTag, "ContinueLastPlay, download start failed, " + e.toString());
                        // A download start failure is reported as event 200 with code 111001 at
                        // startPosition, which is truncated to int.
                        this.dispatchEventAt(200, 111001, 0, (int) this.startPosition, "", null);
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
                        this.playManager.setPlayingState(this.playId2, 0);
                    }

                    this.startPosition = this.currentPosition;
                    this.startTimer();
                } catch (TVKInternException e) {
                    Logger.printException(this.logTag, e);
                    Logger.e(this.logTag, "ContinueLastPlay error: " + e.getErrorMessage());
                    // On an open failure the proxy play is stopped but playId2 is kept. The error
                    // goes out with the exception's code, or 111003 for unexpected errors.
                    if (this.playId2 > 0 && this.playManager != null) {
                        Logger.i(this.logTag, "mIDownloadProxy.stopPlay(mPlayID=" + this.playId2);
                        this.playManager.stopPlay(this.playId2);
                    }

                    this.dispatchEventAt(200, e.getErrorCode(), 0, (int) this.currentPosition, "", null);
                } catch (Exception e) {
                    Logger.printException(this.logTag, e);
                    Logger.e(this.logTag, "ContinueLastPlay error: " + e.toString());
                    if (this.playId2 > 0 && this.playManager != null) {
                        Logger.i(this.logTag, "mIDownloadProxy.stopPlay(mPlayID=" + this.playId2);
                        this.playManager.stopPlay(this.playId2);
                    }

                    this.dispatchEventAt(200, 111003, 0, (int) this.currentPosition, "", null);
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
                // and playerState2.
                if (this.isLoopVod || this.autoPlayFlag) {
                    this.playerState = 100006;
                    this.playerState2 = ITVKPlayerBase.PlayerState.PAUSED;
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
            this.startPlayback();
        } else if ((200004 == this.midAdState || 200005 == this.midAdState)
                && this.midAd != null && this.midAd.canResumeVideo()) {
            this.startPlayback();
        } else if (100005 != this.mgrState || this.preAdState != 200001 && this.preAdState != 200006
                || this.postAdState != 200001 && this.postAdState != 200006) {
            if (this.mgrStateBeforeInterrupt == 100006 && this.adManager2 != null && this.postAdState != 200005) {
                this.startPlayback();
            } else {
                this.resumePlayback();
            }
        } else {
            // playStartTimeMs records only the first start; later starts keep the original value.
            if (this.playStartTimeMs == 0L) {
                this.playStartTimeMs = System.currentTimeMillis();
            }

            this.startPlayback();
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
                    this.playerState2 = ITVKPlayerBase.PlayerState.PAUSED;
                }

                if (null != this.playManager) {
                    // State 5 is sent to the download proxy for the current playId2 when the main
                    // video pauses.
                    this.playManager.setPlayingState(this.playId2, 5);
                }

                this.dispatchEvent(104, 0, 0, "", null);
            }
        } catch (Exception e) {
            Logger.w(this.logTag, "Pause, Exception happened: " + e.toString());
        }

    }
}
