package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamBuilder;
import com.tencent.qqlive.multimedia.tvkmonet.api.TVKPlayerEffect;
import com.tencent.qqlive.multimedia.tvkmonet.process.MonetProcess;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKVideoViewBase;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.TVKLiveVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.newvideoad.ITVKAdMgr;
import com.tencent.qqlive.multimedia.tvkplayer.newvideoad.VideoAdFactory;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdBreak;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdItem;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdManager2;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class MediaPlayerManager implements ITVKMediaPlayer {
    private String                                logTag                  = "MediaPlayerMgr[TVKMediaPlayerManager.java]";

    // 上下文
    private Context                               context;
    // 广告管理器
    private ITVKAdMgr                             adMgr;
    private AdManager2                            adManager2;

    // 贴片广告状态
    private int                                   preAdState              = 200001;
    private int                                   postAdState             = 200001;
    private int                                   midAdState              = 200001;

    private AdBreak                               adController;
    private List<AdItem>                          adItems2                = null;
    private ITVKMediaPlayer.OnGetUserInfoListener userInfoListener;
    private PlayerListener                        playerListener;

    private long                                  startTime               = 0;
    private long                                  lastProgressTime        = 0;

    // 当前媒体播放器内部状态
    private int                                   mgrState                = 100001;

    // 当前底层播放器内部状态
    private volatile int                          playerState             = 100001;

    private ITVKPlayerBase.PlayerState            playerState2            = ITVKPlayerBase.PlayerState.IDLE;

    private TVKPlayerVideoView                    videoView;

    // 点播/直播播放参数
    private TVKPlayerVideoInfo                    playerVideoInfo         = null;
    private TVKPlayerVideoInfo                    interActiveVideoInfo;
    private int                                   playerType              = 1;
    // 实际播放播放链接
    private String                                playUrl                 = null;
    private String[]                              backupUrls              = null;
    private TVKNetVideoInfo                       netVideoInfo            = null;
    private String                                interActiveUrl;

    private TVKVideoInfo                          videoInfo;
    // 流程请求用户信息
    private TVKUserInfo                           userInfo                = null;

    // ---- 切清晰度相关变量
    private TVKVideoInfo                          switchVideoInfo;
    private ArrayList<Integer>                    definitionQueue;
    // 暂存切换到的清晰度播放任务id
    private int                                   switchDefId             = -1;
    // 当前播放任务id
    private int                                   playId2                 = -1;

    private ITVKPlayManager                       playManager             = null;
    private ITVKPlayerBase                        player;
    private String                                definition              = "";
    private long                                  endPosition             = 0;
    // 播放时长
    private long                                  duration                = 0;
    // 记录播放器是否已经buffering
    private boolean                               buffering;
    private boolean                               adSkipFlag              = false;
    private int                                   videoHeight             = -1;
    private int                                   videoWidth              = -1;
    private boolean                               forceH264               = false;
    // 记录seek完成次数
    private int                                   playCount               = 0;
    private boolean                               checkWidevine           = true;
    private String                                drmUrl                  = null;
    // Drm 失败类型
    private int                                   drmError                = 0;
    private String                                audioTrack              = null;
    private String                                audioTrackCache         = null;
    private int                                   audioTaskId             = -1;
    private boolean                               audioCapChanged         = false;

    private MonetProcess                          monetProcess            = null;
    private TVKPlayerEffect                       playerEffect            = null;
    private FormatHelper                          formatHelper;
    private int                                   interActivePlayId       = -1;
    private boolean                               interActiveFlag         = false;
    private int                                   downloadType            = 0;

    private PlayerHandler                         audioCapabilities       = null;

    private long                                  preparingPosition       = 0;

    @SuppressLint("HandlerLeak")
    private class EventHandler extends Handler {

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
                        new ParamBuilder()
                                .put("seekpetime",
                                        getCurrentPosition() / 1000)
                                .put("seekletime",
                                        System.currentTimeMillis()).build());
                if (playManager != null) {
                    playManager.setPlayingState(playId2, 0);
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
                                + playId2 + ", switchDefID: " + switchDefId);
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
                        new ParamBuilder()
                                .put("switchloadingtype",
                                        type)
                                .put("switchloadingstime",
                                        System.currentTimeMillis()).build());
            }
                break;
            // 切清晰度返回
            case 9: {
                Logger.info(logTag, "PLAYER_BASE_SWITCH_DEF_DONE, mVodPlayDWID: "
                        + playId2 + ", switchDefID: " + switchDefId);
                // After a definition switch, the video info fetched for the new definition becomes
                // the current one. It is cleared so a second done message does not apply it again.
                if (switchVideoInfo != null) {
                    videoInfo = switchVideoInfo;
                    netVideoInfo = switchVideoInfo;
                    switchVideoInfo = null;
                }
                // The old proxy task is stopped only after the player has really switched, so
                // playback never loses its data source halfway through. After that, playId2 takes
                // over the switch task id, and switchDefId goes back to -1, meaning no switch is
                // pending.
                if (switchDefId > 0 && playManager != null) {
                    // 停止上次播放
                    Logger.info(logTag, "FacadeFactory.getFacade().stopPlay(mVodSwitchDefDwID = " + switchDefId + ")");
                    playManager.stopPlay(playId2);
                    playId2 = switchDefId;
                    // 重置切换清晰度id
                    switchDefId = -1;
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
                if (playId2 > 0) {
                    String urlStr = playManager == null ? null : playManager
                            .getCurrentPlayCDNURL(playId2);
                    dispatchEvent(
                            14,
                            0, 0, "", urlStr);
                }

                // 切清晰度结束，数据切源
                onVideoOrAudioChange((TVKNetVideoInfo) netVideoInfo);
                if (null != adMgr) {
                    adMgr.updateDefinition(definition);
                }
                reportEvent(
                        playManager,
                        playId2,
                        701,
                        new ParamBuilder()
                                .put("switchloadingetime",
                                        System.currentTimeMillis()).buildMap());
                reportEvent(playManager, playId2,
                        801, new ParamBuilder()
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
                                + switchDefId);
                dispatchEvent(
                        5802,
                        0,
                        0,
                        "",
                        new ParamBuilder()
                                .put("switchaudioloadingstime",
                                        System.currentTimeMillis()).build());

            }
                break;
            case 14: {
                Logger.info(logTag,
                        "PLAYER_BASE_SWITCH_AUDIOTRACK_DONE, mVodPlayDWID: "
                                + playId2 + ", cur audio track : " + audioTrack);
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
                            (Object) audioTrack);
                }
                onVideoOrAudioChange((TVKNetVideoInfo) netVideoInfo);
                dispatchEvent(
                        5803,
                        0,
                        0,
                        "",
                        new ParamBuilder()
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
                            (Object) audioTrack);
                }

                dispatchEvent(
                        5803,
                        0,
                        0,
                        "",
                        new ParamBuilder()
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
                            && playManager.isLocalVideo(playId2)) {
                        Logger.info(logTag,
                                "Offline or Download-Completed files. No buffering...");
                    } else {
                        int what = 0;
                        if (21 == message.what) {
                            what = 21;
                            if (playManager != null) {
                                playManager.setPlayingState(playId2, 2);
                            }
                        } else if (22 == message.what) {
                            what = 22;
                            if (playManager != null) {
                                playManager.setPlayingState(playId2, 0);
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
                                    new ParamBuilder().put(
                                            "stime",
                                            System.currentTimeMillis()).build());
                        } else if (message.what == 22) {
                            dispatchEvent(
                                    5311,
                                    0,
                                    0,
                                    null,
                                    new ParamBuilder().put(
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
                reportEvent(playManager, playId2,
                        6201,
                        new ParamBuilder()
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

                if (interActiveVideoInfo != null) {
                    playerVideoInfo = interActiveVideoInfo;
                    interActiveVideoInfo = null;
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
                                    + playId2 + ",mInterActivePlayID="
                                    + interActivePlayId);
                    playManager.stopPlay(playId2);
                    playId2 = interActivePlayId;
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
                // Without a DRM URL the error goes on to the generic error handler.
                if ((!TextUtils.isEmpty(drmUrl) && TVKMediaPlayerConfig.PlayerConfig.widevine_drm_enable
                        .getValue())) {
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
                    reopenWithUrl(definition, message.arg1);
                } else {
                    try {
                        handleSelfPlayerError2(message);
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
                // The reopen only happens when the reported PlayerHandler differs from the stored
                // one, so several identical notices cause a single switch.
                if (message.obj instanceof PlayerHandler) {
                    PlayerHandler capabilities = (PlayerHandler) message.obj;
                    if (audioCapabilities == null
                            || !audioCapabilities.equals(capabilities)) {
                        definitionQueue = null;
                        if (playerState < mgrState) {
                            playerState = mgrState;
                        }
                        if (player != null) {

                            // The STARTED or PAUSED state is recorded before the switch so
                            // playback can come back in the same play or pause state afterwards.
                            playerState2 = player.isPlaying() ? ITVKPlayerBase.PlayerState.STARTED
                                    : ITVKPlayerBase.PlayerState.PAUSED;
                        } else {
                            playerState2 = ITVKPlayerBase.PlayerState.IDLE;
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
                            handleSelfPlayerError2(message);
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

                        reopenWithUrl(definition, message.arg1);
                    }
                } else {
                    try {
                        handleSelfPlayerError2(message);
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
                handleErrorMessage(message);
                break;
            case 900001:
                // Post-roll ad loading: postAdState becomes 200002 while the ad loads, or 200001
                // when no ad manager could be created. User info is fetched again from the
                // listener just before loading.
                adManager2 = VideoAdFactory.createAdManager((Context) context,
                        (ITVKVideoViewBase) videoView);
                try {
                    if (adManager2 != null) {
                        adManager2.setAdListener(adListener);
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
                handleVideoInfoSuccess(message.arg1, (TVKVideoInfo) message.obj);
                break;
            case 900005:
                // handleVideoInfoFailed never gets a null obj; an empty string is passed in its
                // place.
                if (message.obj != null) {
                    handleVideoInfoFailed(message.arg1, message.arg2, message.obj);
                } else {
                    handleVideoInfoFailed(message.arg1, message.arg2, "");
                }
                break;
            case 900006:
                handleLiveInfoSuccess((TVKLiveVideoInfo) message.obj);
                break;
            case 900007:
                handleLiveInfoFailed((TVKLiveVideoInfo) message.obj);
                break;
            case 900008:
                onCheckResult(message.arg1 == 1);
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
