package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.TVKFactoryManager;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.config.PlayConfig;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamBuilder;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.PlayStatsReporter;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.TVKLiveVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginManager;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.logo.LogoManagerFactory;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;
import java.util.Iterator;
import java.util.List;

@SuppressLint("HandlerLeak")
public class MediaPlayerManager implements ITVKMediaPlayer {

    private Context context;

    private String logTag = "MediaPlayerMgr[TVKMediaPlayerManager.java]";

    private PlayerPlugin logoPlugin = null;

    private PlayerPlugin dynamicLogoPlugin = null;

    private TVKPlayerVideoView videoView;
    private PlayerListener playerListener;


    // 广告部分相关数据
    private com.tencent.qqlive.multimedia.tvkplayer.videoad.PreAdManager adManager;

    private int preAdState = AdState.PREAD_PLAYING;

    private com.tencent.qqlive.multimedia.tvkplayer.videoad.AdManager2 adManager2;

    private List<com.tencent.qqlive.multimedia.tvkplayer.videoad.AdItem> adItems2 = null;

    private ViewGroup containerView = null;

    // 播放器状态机
    private static final int MGR_STATE_IDLE = 100001;

    private static final int MGR_STATE_INVOKECGI = 100002; //调用cgi阶段

    private static final int MGR_STATE_GETCGI_SUCCESS = 100003; //获取cgi阶段

    private static final int MGR_STATE_OPENPLAYER = 100004; //openPlayer阶段

    private int mgrState = MGR_STATE_IDLE;

    private boolean flag = false;
    private boolean accurateStartEnabled = false;

    // 播放器状态
    private volatile int playerState = 100001;

    private String playUrl = null; // 播放地址

    private String[] backupUrls = null;

    private String captureUrl = null; //截图地址

    private TVKNetVideoInfo netVideoInfo = null; //Cgi结构体

    private DownloadListener downloadListener = null; //回调listener

    private TVKPlayerVideoInfo playerVideoInfo = null; //用户设置的播放视频信息

    private TVKUserInfo userInfo = null; //用户信息

    private ITVKPlayerBase player;

    private int playId2 = -1;

    private ITVKPlayManager playManager = null;

    private SparseArray<Object> extraParams = null;

    private PlayStatsReporter reporter = new PlayStatsReporter();

    private String definition = "";

    private long startPosition = 0;

    private long endPosition = 0;

    private int hevcLevel;

    private boolean forceH264 = false;

    private PlayerHandler handler;

    private int formatType = 0;

    private TVKLiveVideoInfo liveVideoInfo;

    private long cgiStartTime;

    private long loadStartTime = 0; //打开播放器的时间

    private boolean isLoadingReported = false; //是否第一次loading上报

    private FormatHelper formatHelper;

    private boolean autoPlayFlag = false;

    private boolean isAdWaiting = false;

    private PluginManager pluginManager;

    private long liveInfoTime = 0;  //直播cgi返回时间

    private boolean hasPrePlayRetried = false;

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
                    if (extraParams != null && extraParams.get(8) != null) {
                        Object alphaVal = extraParams.get(8);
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
                        proginfo.getLogoHeight(), proginfo.getLogoShow() != 0);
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

                if (playId2 > 0 && playManager != null) {

                    int[] results = parseErrorCode(playId2, "");
                    if (results != null) {

                        errCode = results[0];

                        subErrCode = results[1];
                    }

                    // 终止本次在线下载及缓存
                    playManager.stopPlay(playId2);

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


                    playId2 = playManager.startOnlineOrOfflinePlay(context,
                            100,
                            playerVideoInfo.getCid(), playerVideoInfo.getVid(),
                            definition, playerVideoInfo.isNeedCharge(), false, useCacheFlag,
                            downloadListener,
                            playerVideoInfo.getProxyExtraMap(),
                            playerVideoInfo.getExtraRequestParamsMap());

                    // The proxy returns -1 when the play cannot start. The error is reported with
                    // the start position, and the player is not opened.
                    if (playId2 == -1) {
                        Logger.error(logTag, "playVideoWithUrl, mVodPlayDWID =="
                                + playId2);
                        // 播放异常
                        notifyError(200, 111011,
                                0, (int) startPosition, "", null);

                        return;
                    }

                    playUrl = playManager.buildPlayURLMP4(playId2,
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
            if (playId2 > 0 && playManager != null) {
                Logger.info(logTag, "mIDownloadProxy.stopPlay(mPlayID=" + playId2);
                // 终止本次在线下载及缓存
                playManager.stopPlay(playId2);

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
                    url = playManager.buildPlayURLMP4(playId2, isForceOnline);
                    captureImageURL = playManager.buildCaptureImageURLMP4(playId2, false);
                    connectUrl = playManager.buildPlayURLMP4Back(playId2);
                } else {
                    Logger.error(logTag, "download proxy is null");
                }

                if (TextUtils.isEmpty(url)) {
                    Logger.error(logTag, "PlayVideoWithGetVInfoRet, url is null");
                    int errCode = 0;
                    int subErrCode = 0;
                    // 取HttpProxy特有错误码
                    if (playId2 > 0 && playManager != null) {
                        int[] results = parseErrorCode(playId2, "");

                        if (results != null) {
                            errCode = results[0];
                            subErrCode = results[1];
                        }
                        // 终止本次在线下载及缓存
                        playManager.stopPlay(playId2);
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
                            new ParamBuilder().put("videoloadingstime", Long.valueOf(System.currentTimeMillis())).build());
                }
                loadStartTime = SystemClock.elapsedRealtime();
                player.openPlayerByURL(playUrl, connectUrl, startPositon, endPosition);

                // The proxy is told the play state only after the core has been asked to open the
                // URL.
                if (playManager != null) {
                    playManager.setPlayingState(playId2, 0);
                }
                startTimer();

            } catch (TVKInternException e) {
                Logger.printException(logTag, e);
                Logger.error(logTag, "PlayVideoWithGetVInfoRet,open error: " + e.toString());

                // On an open failure with a TVKInternException, the proxy play is stopped before
                // the error is reported, so the download stops.
                if (playId2 > 0 && playManager != null) {
                    Logger.info(logTag, "FacadeFactory.getFacade().stopPlay(mPlayID=" + playId2);
                    playManager.stopPlay(playId2);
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

}
