package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.TVKFactoryManager;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.BaseInfo;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.config.PlayConfig;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamBuilder;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.UrlUtils;
import com.tencent.qqlive.multimedia.tvkcommon.wrapper.AuthWrapper;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKVideoViewBase;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.LiveRequestFactory;
import com.tencent.qqlive.multimedia.tvkplayer.newvideoad.ITVKAdMgr;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;
import com.tencent.qqlive.multimedia.tvkplayer.report.BossReportManager;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressLint("HandlerLeak")
public class MediaPlayerManager implements ITVKMediaPlayer {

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

    private String logTag = "MediaPlayerMgr[TVKMediaPlayerManager.java]";

    private HandlerThread handlerThread = null;
    private PlayerHandler handler;

    private Context context;

    private PlayerListener playerListener;

    private int preAdState = PRE_AD_STATE_NONE;
    private int postAdState = PRE_AD_STATE_NONE;
    private int midAdState = PRE_AD_STATE_NONE;
    private int loopAdState = PRE_AD_STATE_NONE;

    private com.tencent.qqlive.multimedia.tvkplayer.videoad.PreAdManager adManager;
    private com.tencent.qqlive.multimedia.tvkplayer.videoad.PauseAdManager midAd;
    private com.tencent.qqlive.multimedia.tvkplayer.videoad.AdManager2 adManager2;
    private ITVKAdMgr adMgr;

    private List<com.tencent.qqlive.multimedia.tvkplayer.videoad.AdItem> adItems2 = null;

    private ViewGroup containerView = null;

    private com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginManager pluginManager;

    private TVKPlayerVideoView videoView;

    private int mgrState = INIT;

    private com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.LivePlayer liveCgi = null;

    private String playUrl = null;
    private String[] backupUrls = null;
    private String captureUrl = null;

    private Map<String, String> cdnHttpHeaders = null;

    private DownloadListener downloadListener = null;
    private ITVKPlayerBase player;
    private FormatHelper formatHelper;
    private TVKPlayerVideoInfo playerVideoInfo = null;
    private TVKUserInfo userInfo = null;
    private int playId2 = -1;
    private int livePlayId = -1;
    private int hevcLevel;
    private ITVKPlayManager playManager = null;
    private PlayerPlugin bossCmdReporter = null;
    private PlayerPlugin secondBufferCheckPlugin = null;
    private PlayerPlugin cgiPlugin = null;
    private String definition = "";
    private long startPosition = 0;
    private long endPosition = 0;
    private boolean forceH264 = false;

    private boolean isLoadingReported = false;

    private boolean autoPlayFlag = false;

    private boolean aacSwitchPending = false;
    private boolean isAdWaiting = false;
    private int drmFlags = 0;
    private boolean checkWidevine = true;

    private String audioTrack = null;

    private long cgiStartTime;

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
        dispatchEvent(4001, 0, 0, "", new ParamBuilder().put("skip_start_pos", startPos).put("action_type", 1).build());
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
        PlayInfoHelper.prepare(videoInfo);
        if (videoInfo != null) {
            ParamsHelper.applyConfig(videoInfo.getConfigMap(), videoInfo.getExtraRequestParamsMap());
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

        dispatchEvent(5, 0, 0, "", new ParamBuilder()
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
                handler = new PlayerHandler(handlerThread.getLooper());
            } catch (Throwable th1) {
                Logger.printStackTrace(logTag, th1);
                try {
                    Looper parentLooper = Looper.myLooper();
                    Looper.prepare();
                    handler = new PlayerHandler(parentLooper);
                    Looper.loop();
                } catch (Throwable th2) {
                    Logger.printStackTrace(logTag, th2);
                    handler = new PlayerHandler(Looper.getMainLooper());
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

                dispatchEvent(200, 0, 0, "", new ParamBuilder()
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
                    PlayInfoHelper.prepare(playerVideoInfo);
                    playId2 = playManager.startOnlineOrOfflinePlay(context, format, playerVideoInfo.getCid(), playerVideoInfo.getVid(),
                            definition, playerVideoInfo.isNeedCharge(), false,
                            usecacheflag, downloadListener, playerVideoInfo.getProxyExtraMap(),playerVideoInfo.getExtraRequestParamsMap());

                    if (playId2 == -1) {
                        Logger.error(logTag, "dealVideoRequest, mVodPlayDWID ==" + playId2);
                        notifyError(200, 111011, 0, (int)startPosition, "", null);
                    }

                    setPreloadInfo2Download(playId2);
                } catch (Throwable t) {
                    Logger.printStackTrace(logTag, t);
                    Logger.error(logTag, "dealVideoRequest, download start failed, " + t.toString());
                    notifyError(200, 111009, 0, (int)startPosition, "", null);
                    return false;
                }

                dispatchEvent(201, 0, 0, "", null);
                Logger.info(logTag, "Send out request... | vid=" + playerVideoInfo.getVid() + "" + definition + " | type=" + formatHelper.getFormat(4, format) + " playDWID = " + playId2);
            }
            return true;
        } catch (Exception e) {
            Logger.printStackTrace(logTag, e);
            Logger.error(logTag, "dealVideoRequest, failed, " + e.toString());
            notifyError(200, 111001, 0, 0, null, null);
        }
        return false;
    }

}
