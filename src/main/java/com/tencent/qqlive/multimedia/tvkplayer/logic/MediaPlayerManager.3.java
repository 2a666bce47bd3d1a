package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.annotation.SuppressLint;
import android.content.Context;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamBuilder;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.newvideoad.ITVKAdMgr;
import com.tencent.qqlive.multimedia.tvkplayer.newvideoad.data.MidAdBreak;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdBreak;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdItem;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdManager2;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PreAdManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 广告+播放逻辑控制类
 */
@SuppressLint("HandlerLeak")
public class MediaPlayerManager implements ITVKMediaPlayer {
    private String logTag = "MediaPlayerMgr[TVKMediaPlayerManager.java]";
    /**
     * Pre-roll ad states. The values are not in step order: PRE_AD_PLAYERREADY (200005) is set
     * after PRE_AD_PREPARED (200004), so compare states by equality, never by magnitude.
     */
    private static final int PRE_AD_INIT = 200001; // 初始化
    private static final int PRE_AD_RECEIVED = 200003; // 拉取信息成功
    private static final int PRE_AD_PREPARED = 200004; // 广告准备好
    private static final int PRE_AD_COMPLETED = 200006; // 广告播放完成
    private static final int PRE_AD_PLAYERREADY = 200005; // 广告已开始播放

    private PlayerHandler handler;

    private PreAdManager adManager;

    private AdManager2 adManager2;//中插启播广告
    private List<AdBreak> adItems;

    private PlayerListener playerListener;
    private Context context;
    private TVKPlayerVideoView videoView;
    private int preAdState = PRE_AD_INIT;
    private boolean adIsVip = false;
    private ITVKPlayerBase player;
    private boolean adDownloadDone = false;
    /**
     * Manager states. MGR_STATE_SEEK means content has already taken over and sought to the resume
     * point, so any pre-roll that arrives later must be dropped.
     */
    private final static int MGR_STATE_INIT = 100001; // 初始状态
    private final static int MGR_STATE_PREPARED = 100003;// 播放器已准备好
    private final static int MGR_STATE_SEEK = 100006; // 前贴切正片之后，seek到历史播放点已经结束

    private List<AdItem> adItems2 = null;

    private int mgrState = MGR_STATE_INIT;
    private boolean adSkipped = false;

    private int playId2 = -1;
    private ITVKPlayManager playManager = null;

    private boolean isPreparedDownload = false;

    /**
     * Render type saved when the ad arrives and restored on every path that ends the ad, because
     * ad playback can change the renderer.
     */
    private int postProcessingModel = 0;

    private long adDuration = 0;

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
                        (new ParamBuilder())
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
                        (new ParamBuilder()).put("adloadingplayduration",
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

                ParamBuilder paramBuilder = new ParamBuilder<>();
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
                        (new ParamBuilder()).put("adloadingcode",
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
                // for the same playId2.
                if (mgrState == MGR_STATE_PREPARED) {
                    // 开始下载
                    Logger.info(logTag, "OnAdDownloadDone, start prepared download, mIsPreparedDownload: "
                            + isPreparedDownload);
                    if (!isPreparedDownload) {
                        isPreparedDownload = true;
                        playManager.prepareMP4(playId2);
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
                    ParamBuilder paramBuilder = new ParamBuilder<>();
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

}
