package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.TVKFactoryManager;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamBuilder;
import com.tencent.qqlive.multimedia.tvkmonet.api.ITVKPlayerProcess;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.backupapi.ITVKUrlMgr;
import com.tencent.qqlive.multimedia.tvkplayer.backupapi.TVKUrlMgrImpl;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.newvideoad.ITVKAdMgr;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginManager;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.OverlayAdController;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PauseAdManager;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PostAdManager;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PreAdManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint({"HandlerLeak"})
public class MediaPlayerManager implements ITVKMediaPlayer{
    //------------------------成员------------------------------

    /**流程中事件处理机制*/
    private PluginManager pluginManager;

    private PlayerHandler handler;

    /**日志：TAG*/
    private String logTag = "MediaPlayerMgr[TVKMediaPlayerManager.java]";

    /**播放器*/
    private ITVKPlayerBase player;
    /**上下文*/
    private Context context;

    /**视频信息(后台返回的)*/
    private TVKVideoInfo videoInfo;

    private ITVKMediaPlayer.OnGetUserInfoListener userInfoListener;

    /**广告管理器*/
    private ITVKAdMgr adMgr;
    private PreAdManager adManager;
    private PauseAdManager midAd;
    private PostAdManager postAdManager;
    private OverlayAdController loopAd;
    /**播放器监听器*/
    private PlayerListener playerListener;

    private int preAdState = 200001;

    private int postAdState = 200001;

    private int midAdState = 200001;

    private int loopAdState = 200001;
    /**当前播放器管理器状态*/
    private int mgrState = 100001;

    /**播放器底层状态*/
    private volatile int playerState = 100001;
    private ITVKPlayerBase.PlayerState playerBaseState  = ITVKPlayerBase.PlayerState.IDLE;
    private int lastErrorCode;
    /**下载监听*/
    private DownloadListener downloadListener = null;

    /**视频信息(用户设置的)*/
    private TVKPlayerVideoInfo playerVideoInfo = null;
    /**下一个循环播放的视频信息*/
    private TVKPlayerVideoInfo currentVideoInfo = null;

    /**用户信息*/
    private TVKUserInfo userInfo = null;
    /**下载ID*/
    private int downloadId = -1;
    /**下载代理*/
    private ITVKPlayManager playManager = null;
    /**实时信息*/
    private SparseArray<Object> realTimeInfo = null;
    TVKUrlMgrImpl urlMgr = null;

    /**当前请求的清晰度id*/
    private String definition = "";

    /**点播开始位置*/
    private long startPosition = 0;
    /**点播结束位置*/
    private long endPosition = 0;

    /**播放速度*/
    private float playbackSpeed = -1.0f;
    private boolean autoPlayFlag = false;

    private boolean adSkipFlag = false;
    private float audioGainRatio = 1.0f;

    private String currentTrackName = "";
    private int playerType = 1;
    private volatile boolean isEnded = false;

    private boolean aacSwitchPending = false;

    private String audioTrack = null;

    private String audioTrackCache = null;

    private int audioTrackIndex = -1;

    private long audioPrePlayStart = 0;

    private int audioTaskId =-1;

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
        stopPlayback(true, false);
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
        this.dispatchEvent(5800, 0, 0, "", new ParamBuilder()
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
                this.dispatchEvent(5801, 0, 0, "", new ParamBuilder()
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
        if (null != this.postAdManager && postAdState == 200005)
            return this.postAdManager.onKeyEvent(event);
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
                        MediaPlayerManager.this.downloadId = MediaPlayerManager.this.playManager.startOnlineOrOfflinePlay(MediaPlayerManager.this.context, 3, MediaPlayerManager.this.currentVideoInfo.getCid(), MediaPlayerManager.this.currentVideoInfo.getVid(), MediaPlayerManager.this.definition, MediaPlayerManager.this.currentVideoInfo.isNeedCharge(), false, 0, MediaPlayerManager.this.downloadListener, MediaPlayerManager.this.playerVideoInfo.getProxyExtraMap(), MediaPlayerManager.this.currentVideoInfo.getExtraRequestParamsMap());

                        MediaPlayerManager.this.setPreloadInfo2Download(MediaPlayerManager.this.downloadId);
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
        ParamBuilder pBuilder = new ParamBuilder<>();
        // A negative ad position is left out of the report. Milliseconds become seconds, e.g. 2500
        // gives 2.5.
        long adCurrentPosition = getAdCurrentPosition();
        if (adCurrentPosition >= 0) {
            pBuilder.put("adloadingplayduration", Float.valueOf(adCurrentPosition / 1000F));
        }
        this.reportEvent(this.playManager, this.downloadId, 16, pBuilder.put("reason", Integer.valueOf(2)).put("currentposition", Long.valueOf(this.getCurrentPosition())).getMap());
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

        this.dispatchEvent(4000, 0, 0, "", new ParamBuilder().put("scene_type", Integer.valueOf(2)).put("speed_ratio", String.valueOf(speedRatio)).build());

        if (null != TVKFactoryManager.getPlayManager()) {
            TVKFactoryManager.getPlayManager().setPlayInfo(this.playerType, "play_speed", String.valueOf(speedRatio));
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
                    Logger.info(this.logTag, "onRealTimeInfoChange, PLAYER_REALTIME_INFO_TYPE_IS_PRELOAD, value is: " + ((Integer) value).intValue() + ", dwID: " + this.downloadId);

                    // A preload value of 0 maps to playing state 101 and 1 maps to 100. Other
                    // values are ignored.
                    if (((Integer) value).intValue() == 0) {
                        this.playManager.setPlayingState(this.downloadId, 101);
                    } else if (((Integer) value).intValue() == 1) {
                        this.playManager.setPlayingState(this.downloadId, 100);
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
        ParamBuilder pb = new ParamBuilder<>();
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
        if (null != this.postAdManager) {
            this.postAdManager.setPaused(pPause);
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
            } else if (null != this.postAdManager) {
                this.postAdManager.updateAdParams(pMap);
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
        Map.Entry<Integer, Long> t = null;
        for (Iterator<Map.Entry<Integer, Long>> it = topics.iterator(); it
                .hasNext(); ) {
            t = it.next();
            // Key 1 sets the start and key 2 sets the end. Negative values are clamped to 0 and
            // other keys are ignored.
            if (t.getKey().intValue() == 1) {
                this.startPosition = t.getValue().longValue();
                this.startPosition =
                        (this.startPosition > 0L ? this.startPosition : 0L);
            } else if (t.getKey().intValue() == 2) {
                this.endPosition = t.getValue().longValue();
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

}
