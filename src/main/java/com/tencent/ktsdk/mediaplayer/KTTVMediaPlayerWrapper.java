/*
 * Adapts an ITVKMediaPlayer to the SDK's KTTV_IMediaPlayer interface. Most calls forward directly,
 * and KTTV user and video info pass through VideoInfoConverter on the way in. Each TVK listener is
 * wrapped so clients get this wrapper instead of the TVK player. Before an open or a definition
 * switch, the caller's video info gets extra request parameters, report data and login
 * credentials, and a preload check runs. Between the prepared callback and stop, the wrapper keeps
 * the current video info and open offset to send paired IRS start and stop reports. Net-video-info
 * callbacks set trial flags that decide whether the VIP charge listener fires at once or on
 * completion.
 */
package com.tencent.ktsdk.mediaplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.localconfig.AllLocalConfigMng;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.sdk_interface.PreloadInterface;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IMediaPlayer;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IVideoViewBase;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_PlayerVideoInfo;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_UserInfo;
import com.tencent.ktsdk.preload.PreloadInstance;
import com.tencent.ktsdk.report.IRSIVTDataReport;
import com.tencent.ktsdk.report.KtcpMtaSdk;
import com.tencent.ktsdk.report.WanIpInfoManager;
import com.tencent.ktsdk.vipcharge.LoginExpireCheck;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 适配层实例类
 *
 */
public class KTTVMediaPlayerWrapper implements KTTV_IMediaPlayer {
    /**
     * Every call and listener goes through this player. The constructor stores it without a null
     * check, so a null player fails at the first call.
     */
    ITVKMediaPlayer tvkPlayer = null; // 被适配的TVK播放器
    /**
     * Set by setPlayerVipChargeListener and read inside the net-info and completion wrappers when
     * they run, so it can be set before or after those listeners. When it is null, trial-end
     * events are not forwarded.
     */
    OnPlayerVipChargeListener vipChargeListener = null;
    /**
     * Set in onNetVideoInfo when st is 8. Together with preVideoDuration it decides whether the
     * charge listener fires at net-info time or at completion.
     */
    private boolean isPreVideo = false; // 是否为试看视频
    /**
     * Set in onNetVideoInfo when exem is 3. The charge checks treat it the same way as isPreVideo.
     */
    private boolean isPreVipDef = false; // 是否为试看vip清晰度
    /**
     * Trial length in ms, computed as getPrePlayTime() * 1000, so 360 becomes 360000. Each
     * net-info event resets it to -1, so a non-trial video matches neither the == 0 nor the > 0
     * charge check.
     */
    private long preVideoDuration = 0; //预览时间，单位ms
    /**
     * Video info of the current parameterized open. It is read by the prepared and net-info
     * callbacks and by stop, and stop clears it.
     */
    private KTTV_PlayerVideoInfo playerVideoInfo;
    /**
     * Offset given at open, sent as the start position in the IRS start report. Stop resets it to
     * 0.
     */
    private long openPosition = 0;
    /**
     * userInfo and sourceVideoInfo are stored by applyPlayParams only when the video info is
     * non-null, and switchDefinition(String) resends them. Stop does not clear them, so they
     * outlive the play session that set them.
     */
    private KTTV_UserInfo userInfo;
    private KTTV_PlayerVideoInfo sourceVideoInfo;
    /**
     * True once the IRS start report has been sent. Stop sends its stop report only when this is
     * set, so every stop report pairs with an earlier start report.
     */
    private boolean isReportStarted = false;

    /**
     * 构造函数
     */
    public KTTVMediaPlayerWrapper(ITVKMediaPlayer tvkPlayer) {
        this.tvkPlayer = tvkPlayer;
    }

    @Override
    public void openMediaPlayer(Context context, KTTV_UserInfo userInfo, KTTV_PlayerVideoInfo playerVideoInfo,
                                String vodRequestPlayType, long videoOffsetMin, long timeoutSecond) {
        // applyPlayParams changes the caller's objects in place before conversion, so the TVK
        // player receives the added request params, the report map and the login data.
        // vodRequestPlayType is passed as its definition argument.
        applyPlayParams(userInfo, playerVideoInfo, vodRequestPlayType);
        this.playerVideoInfo = playerVideoInfo;
        this.openPosition = videoOffsetMin;
        tvkPlayer.openMediaPlayer(context, VideoInfoConverter.toTVKUserInfo(userInfo),
                VideoInfoConverter.toTVKPlayerVideoInfo(playerVideoInfo), vodRequestPlayType, videoOffsetMin, timeoutSecond);
    }

    @Override
    public void openMediaPlayerByUrl(Context context, String urlOrFileName, long videoOffsetMin, long timeoutSecond) {
        // No parameters are applied and playerVideoInfo and openPosition are left as they are. IRS
        // reports from the prepared callback and stop therefore use whatever the previous open
        // left, which is null after a stop.
        tvkPlayer.openMediaPlayerByUrl(context, urlOrFileName, videoOffsetMin, timeoutSecond);
    }

    @Override
    public void openMediaPlayerByUrl(Context context, String urlOrFileName, long videoOffsetMin, long timeoutSecond, KTTV_UserInfo userInfo, KTTV_PlayerVideoInfo playerVideoInfo) {
        // The empty definition makes applyPlayParams set defnsrc to "1". Otherwise this follows
        // the same steps as openMediaPlayer.
        applyPlayParams(userInfo, playerVideoInfo, "");
        this.playerVideoInfo = playerVideoInfo;
        this.openPosition = videoOffsetMin;
        tvkPlayer.openMediaPlayerByUrl(context, urlOrFileName, videoOffsetMin, timeoutSecond,
                VideoInfoConverter.toTVKUserInfo(userInfo), VideoInfoConverter.toTVKPlayerVideoInfo(playerVideoInfo));
    }

    @Override
    public void updatePlayerVideoView(KTTV_IVideoViewBase view) {
        // Only views created as VideoViewBaseWrapper work here. Any other KTTV_IVideoViewBase
        // implementation makes this cast throw ClassCastException.
        VideoViewBaseWrapper videoView = (VideoViewBaseWrapper) view;
        tvkPlayer.updatePlayerVideoView(videoView.view);
    }

    @Override
    public void updateUserInfo(KTTV_UserInfo userInfo) {
        // Only converts the user info; unlike open and switchDefinition, no login cookie is
        // rebuilt here.
        tvkPlayer.updateUserInfo(VideoInfoConverter.toTVKUserInfo(userInfo));
    }

    /**
     * 设置画面X/Y轴
     *
     * @param XYaxis 画面X轴、Y轴
     */
    @Override
    public void setXYaxis(int XYaxis) {
        tvkPlayer.setXYaxis(XYaxis);
    }

    @Override
    public void setPlaySpeedRatio(float ratio) {
        tvkPlayer.setPlaySpeedRatio(ratio);
    }

    @Override
    public void onClickPause() {
        this.tvkPlayer.onClickPause();
    }

    @Override
    public void onClickPause(ViewGroup viewGroup) {
        this.tvkPlayer.onClickPause(viewGroup);
    }

    public void start() {
        tvkPlayer.start();
    }

    public void pause() {
        tvkPlayer.pause();
    }

    public void stop() {
        TVCommonLog.i("KTTV_IMediaPlayerInstance", "###stop");
        // Position and duration are read before tvkPlayer.stop(), so the stop report carries the
        // values of the stream that was playing.
        long position = tvkPlayer.getCurrentPosition();
        long duration = tvkPlayer.getDuration();
        tvkPlayer.stop();

        KTTV_PlayerVideoInfo videoInfo = playerVideoInfo;
        if (videoInfo != null) {
            String vid = videoInfo.getVid();
            String cid = videoInfo.getCid();
            TVCommonLog.i("KTTV_IMediaPlayerInstance", "IRS stop report., cid: " + cid + ", vid: " + vid + ", position: " + position + ", isReportStart: " + isReportStarted);
            // If the prepared callback never ran for this open, for example when stop comes during
            // loading, no stop report is sent.
            if (isReportStarted) {
                IRSIVTDataReport.getInstance().reportIRSStopPlayer(vid, cid, duration, position);
            }
        }
        // All three values are reset so a later stop cannot send a second report for this video,
        // and the next open starts with its own offset.
        playerVideoInfo = null;
        openPosition = 0;
        isReportStarted = false;
    }

    public void switchDefinition(String definition) throws IllegalStateException, IllegalArgumentException {
        // When a parameterized open has stored user and video info, the full switch path reapplies
        // the request params and login data. After only plain URL opens nothing is stored, and the
        // TVK player switches directly.
        if (userInfo != null && sourceVideoInfo != null) {
            switchDefinition(userInfo, sourceVideoInfo, definition);
        } else {
            tvkPlayer.switchDefinition(definition);
        }
    }
    
    @Override
    public void switchDefinition(KTTV_UserInfo userInfo, KTTV_PlayerVideoInfo playerVideoInfo, String definition)
            throws IllegalStateException, IllegalArgumentException {
        // With null video info, both the parameter setup and the TVK call are skipped, so the
        // switch does nothing.
        if (playerVideoInfo != null) {
            // isPayVideo is read before any parameter is changed, and it is then passed to
            // setDefPayParam.
            boolean isPayVideo = ReportParamHelper.isPayVideo(playerVideoInfo);
            // Here defnsrc is always "2", while applyPlayParams sets "1" or "3".
            playerVideoInfo.addExtraRequestParamsMap("defnsrc", "2");
            playerVideoInfo.addExtraRequestParamsMap("incver", "" + ReportParamHelper.getVersionCode());// url请求版本号字段

            DefinitionParamsHelper.applyDefinitionParams(playerVideoInfo, null);

            PlayParamsHelper.applyPlayerParams(playerVideoInfo, null);

            // Definition and pay params are reapplied for the target definition, not for the one
            // currently playing.
            PlayDefinitionUtils.setDefPayParam(playerVideoInfo, null, isPayVideo, definition);

            // HDCP支持参数
            playerVideoInfo.addExtraRequestParamsMap("hdcp", CommonShellAPI.getStringForKey("is_support_hdcp", "0"));
            // 支持的spptype
            playerVideoInfo.addExtraRequestParamsMap("spptype", "4,5,6,7,8,9,10,11,12");

            // Here the login cookie is applied after the request params, while applyPlayParams
            // applies it first. Either way, applyLoginCookie rewrites the user object passed in.
            if (AllLocalConfigMng.LOGIN_COOKIE_SETTING == 1) {
                applyLoginCookie(userInfo);
            }
        }
        if (playerVideoInfo != null) {
            // Any exception from the conversion or the TVK switch is logged and swallowed here.
            // The declared IllegalStateException and IllegalArgumentException therefore never
            // reach the caller from this call.
            try {
                tvkPlayer.switchDefinition(VideoInfoConverter.toTVKUserInfo(userInfo), VideoInfoConverter.toTVKPlayerVideoInfo(playerVideoInfo), definition);
            } catch (Exception e) {
                TVCommonLog.i("KTTV_IMediaPlayerInstance", "### switchDefinition exception:" + e.toString());
            }
        }
    }

    public void release() {
        tvkPlayer.release();
    }

    public void skipAd() {
        tvkPlayer.skipAd();
    }

    public void seekTo(int msec) {
        tvkPlayer.seekTo(msec);
    }

    @Override
    public void seekForLive(long msec) {
        tvkPlayer.seekForLive(msec);
    }

    @Override
    public boolean setOutputMute(boolean bMute) {
        return tvkPlayer.setOutputMute(bMute);
    }

    @Override
    public boolean getOutputMute() {
        return tvkPlayer.getOutputMute();
    }

    @Override
    public void setLoopback(boolean bLoop) {
        tvkPlayer.setLoopback(bLoop);
    }

    /**
     * 跳广告结果回调，把跳广告处理的结果传给播放器
     *
     * @param isSucc 是否跳广告成功：成功-true;失败-false;
     */
    public void onSkipAdResult(boolean isSucc) {
        tvkPlayer.onSkipAdResult(isSucc);
    }

    /**
     * 播放器截图
     *
     * @param width  表示图片的宽
     * @param height 表示图片的高
     */
    @Override
    public int captureImageInTime(int width, int height)
            throws IllegalStateException, IllegalArgumentException, IllegalAccessException {
        return tvkPlayer.captureImageInTime(width, height);
    }

    /**
     * 获取缓冲进度
     */
    @Override
    public int getBufferPercent() {
        return tvkPlayer.getBufferPercent();
    }

    /**
     * 获取媒体片源播放总的时长
     */
    @Override
    public long getDuration() {
        return tvkPlayer.getDuration();
    }

    /**
     * 获取下载速度
     */
    @Override
    public int getDownloadSpeed(int type) {
        return tvkPlayer.getDownloadSpeed(type);
    }

    /**
     * 获取当前的播放时长
     */
    @Override
    public long getCurrentPosition() {
        return tvkPlayer.getCurrentPosition();
    }

    @Override
    public long getAdCurrentPosition() {
        return tvkPlayer.getAdCurrentPosition();
    }

    /**
     * 获取视频的宽
     */
    @Override
    public int getVideoWidth() {
        return tvkPlayer.getVideoWidth();
    }

    /**
     * 获取视频的高
     */
    @Override
    public int getVideoHeight() {
        return tvkPlayer.getVideoHeight();
    }

    @Override
    public long getPlayedTime() {
        return this.tvkPlayer.getPlayedTime();
    }

    @Override
    public boolean isADRunning() {
        return this.tvkPlayer.isADRunning();
    }

    @Override
    public boolean isPlayingAD() {
        return tvkPlayer.isPlayingAD();
    }

    /**
     * 视频是否正在播放
     */
    public boolean isPlaying() {
        return tvkPlayer.isPlaying();
    }

    /**
     * 视频是否正在暂停
     */
    public boolean isPausing() {
        return tvkPlayer.isPausing();
    }

    @Override
    public boolean isContinuePlaying() {
        return this.tvkPlayer.isContinuePlaying();
    }

    @Override
    public boolean isAdMidPagePresent() {
        return this.tvkPlayer.isAdMidPagePresent();
    }

    @Override
    public boolean isNeedPlayPostRollAd() {
        return this.tvkPlayer.isNeedPlayPostRollAd();
    }

    @Override
    public String getStreamDumpInfo() {
        return this.tvkPlayer.getStreamDumpInfo();
    }

    @Override
    public void removeAdMidPagePresent() {
        this.tvkPlayer.removeAdMidPagePresent();
    }


    @Override
    public boolean onTouchEvent(View v, MotionEvent event) {
        return this.tvkPlayer.onTouchEvent(v, event);
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        return this.tvkPlayer.onKeyEvent(event);
    }

    @Override
    public void setOnPreAdListener(final OnPreAdListener l) {
        // Every listener setter below follows this pattern. Null clears the TVK listener.
        // Otherwise an anonymous TVK listener forwards each event with this wrapper in place of
        // the TVK player, so clients only ever see KTTV_IMediaPlayer.
        if (l == null) {
            this.tvkPlayer.setOnPreAdListener(null);
        } else {
            ITVKMediaPlayer.OnPreAdListener wrapper = new ITVKMediaPlayer.OnPreAdListener() {

                @Override
                public void onPreAdPreparing(ITVKMediaPlayer mp) {
                    l.onPreAdPreparing(KTTVMediaPlayerWrapper.this);
                }

                @Override
                public void onPreAdPrepared(ITVKMediaPlayer mp, long duration) {
                    l.onPreAdPrepared(KTTVMediaPlayerWrapper.this, duration);
                }
            };
            this.tvkPlayer.setOnPreAdListener(wrapper);
        }
    }

    @Override
    public void setOnMidAdListener(final OnMidAdListener l) {
        if (l == null) {
            this.tvkPlayer.setOnMidAdListener(null);
        } else {
            ITVKMediaPlayer.OnMidAdListener wrapper = new ITVKMediaPlayer.OnMidAdListener() {

                @Override
                public void onMidAdStartCountdown(ITVKMediaPlayer mp, long time, long duration) {
                    l.onMidAdStartCountdown(KTTVMediaPlayerWrapper.this, time, duration);
                }

                @Override
                public void onMidAdPlayCompleted(ITVKMediaPlayer mp) {
                    l.onMidAdPlayCompleted(KTTVMediaPlayerWrapper.this);
                }

                @Override
                public void onMidAdEndCountdown(ITVKMediaPlayer mp, long time) {
                    l.onMidAdEndCountdown(KTTVMediaPlayerWrapper.this, time);
                }

                @Override
                public void onMidAdCountdown(ITVKMediaPlayer mp, long time) {
                    l.onMidAdCountdown(KTTVMediaPlayerWrapper.this, time);
                }

                @Override
                public boolean onMidAdRequest(ITVKMediaPlayer mp) {
                    // The client's answer is returned to the TVK player unchanged.
                    return l.onMidAdRequest(KTTVMediaPlayerWrapper.this);
                }
            };
            this.tvkPlayer.setOnMidAdListener(wrapper);
        }
    }

    @Override
    public void setOnPostRollAdListener(final OnPostRollAdListener l) {
        if (l == null) {
            this.tvkPlayer.setOnPostRollAdListener(null);
        } else {
            ITVKMediaPlayer.OnPostRollAdListener wrapper = new ITVKMediaPlayer.OnPostRollAdListener() {

                @Override
                public void onPostrollAdPreparing(ITVKMediaPlayer mp) {
                    l.onPostrollAdPreparing(KTTVMediaPlayerWrapper.this);
                }

                @Override
                public void onPostrollAdPrepared(ITVKMediaPlayer mp, long duration) {
                    l.onPostrollAdPrepared(KTTVMediaPlayerWrapper.this, duration);
                }
            };
            this.tvkPlayer.setOnPostRollAdListener(wrapper);
        }
    }

    @Override
    public void setOnAdClickedListener(final OnAdClickedListener l) {
        if (l == null) {
            this.tvkPlayer.setOnAdClickedListener(null);
        } else {
            ITVKMediaPlayer.OnAdClickedListener wrapper = new ITVKMediaPlayer.OnAdClickedListener() {

                @Override
                public void onLandingViewClosed(ITVKMediaPlayer mp) {
                    l.onLandingViewClosed(KTTVMediaPlayerWrapper.this);
                }

                @Override
                public void onAdWarnerTipClick(ITVKMediaPlayer mp) {
                    l.onAdWarnerTipClick(KTTVMediaPlayerWrapper.this);
                }

                @Override
                public void onAdSkipClick(ITVKMediaPlayer mp, boolean isSkipClick, int userSkipStatus) {
                    l.onAdSkipClick(KTTVMediaPlayerWrapper.this, isSkipClick, userSkipStatus);

                }

                @Override
                public void onAdFullScreenClick(ITVKMediaPlayer mp) {
                    l.onAdFullScreenClick(KTTVMediaPlayerWrapper.this);
                }

                @Override
                public void onAdExitFullScreenClick(ITVKMediaPlayer mp) {
                    l.onAdExitFullScreenClick(KTTVMediaPlayerWrapper.this);
                }

                // Return-click events stop here and are not passed to the client listener.
                @Override
                public void onAdReturnClick(ITVKMediaPlayer mp) {
                }
            };
            this.tvkPlayer.setOnAdClickedListener(wrapper);
        }
    }

    public void setOnVideoPreparingListener(final OnVideoPreparingListener l) {
        if (l == null) {
            this.tvkPlayer.setOnVideoPreparingListener(null);
        } else {
            ITVKMediaPlayer.OnVideoPreparingListener wrapper = new ITVKMediaPlayer.OnVideoPreparingListener() {

                @Override
                public void onVideoPreparing(ITVKMediaPlayer mp) {
                    l.onVideoPreparing(KTTVMediaPlayerWrapper.this);
                }
            };
            this.tvkPlayer.setOnVideoPreparingListener(wrapper);
        }
    }

    @Override
    public void setOnVideoPreparedListener(final OnVideoPreparedListener l) {
        if (l == null) {
            this.tvkPlayer.setOnVideoPreparedListener(null);
        } else {
            ITVKMediaPlayer.OnVideoPreparedListener wrapper = new ITVKMediaPlayer.OnVideoPreparedListener() {

                @Override
                public void onVideoPrepared(ITVKMediaPlayer mp) {
                    // The client is told first. The IRS start report and the preload update
                    // follow, and they run only when a parameterized open stored video info.
                    l.onVideoPrepared(KTTVMediaPlayerWrapper.this);
                    KTTV_PlayerVideoInfo videoInfo = playerVideoInfo;
                    if (videoInfo != null) {
                        String vid = videoInfo.getVid();
                        String cid = videoInfo.getCid();
                        TVCommonLog.i("KTTV_IMediaPlayerInstance", "IRS start report. cid: " + cid + ", vid: " + vid);
                        // The report is sent with duration 0 and the open offset. Setting
                        // isReportStarted afterwards lets stop send the matching stop report.
                        IRSIVTDataReport.getInstance().reportIRSStartPlayer(vid, cid, 0, openPosition);
                        isReportStarted = true;
                        // Throwable is caught, so a preload failure, including a failed cast of
                        // getPreloadObj(), cannot break the prepared callback.
                        try {
                            PreloadInstance preloadIns = (PreloadInstance) TvTencentSdk.getInstance().getPreloadObj();
                            if (preloadIns != null) {
                                preloadIns.updatePreloadTask(videoInfo.getVid());
                            }
                        } catch (Throwable e) {
                            TVCommonLog.i("KTTV_IMediaPlayerInstance", "preloadIns.updatePreloadTask Exception:" + e.toString());
                        }
                    }
                }
            };
            this.tvkPlayer.setOnVideoPreparedListener(wrapper);
        }
    }

    @Override
    public void setOnNetVideoInfoListener(final OnNetVideoInfoListener l) {
        if (l == null) {
            this.tvkPlayer.setOnNetVideoInfoListener(null);
        } else {
            ITVKMediaPlayer.OnNetVideoInfoListener wrapper = new ITVKMediaPlayer.OnNetVideoInfoListener() {

                @Override
                public void onNetVideoInfo(ITVKMediaPlayer mp, TVKNetVideoInfo netVideoInfo) {
                    // The client receives the converted info before the trial state below is
                    // rebuilt for this video.
                    l.onNetVideoInfo(KTTVMediaPlayerWrapper.this, VideoInfoConverter.toKTTVNetVideoInfo(netVideoInfo));
                    // Resetting on every net-info event keeps flags from the previous video from
                    // carrying over to the next one.
                    preVideoDuration = -1;
                    isPreVideo = false;
                    isPreVipDef = false;

                    // Exem 3 and st 8 both take the trial length from getPrePlayTime(). If both
                    // match, both flags are set and the duration is the same.
                    if (netVideoInfo.getExem() == 3) {
                        isPreVipDef = true;
                        preVideoDuration = netVideoInfo.getPrePlayTime() * 1000; //毫秒
                    }

                    if (netVideoInfo.getSt() == 8) {
                        isPreVideo = true;
                        preVideoDuration = netVideoInfo.getPrePlayTime() * 1000;
                    }
                    TVCommonLog.i("KTTV_IMediaPlayerInstance", "### onNetVideoInfo mIsPreVideo:" + isPreVideo +
                            ", mIsPreVipDef:" + isPreVipDef + ", mPreVideoDuration:" + preVideoDuration);
                    // A zero trial length, as when getPrePlayTime() returns 0, makes the charge
                    // listener fire here at once. A positive length waits for onCompletion, and -1
                    // (no trial) fires in neither place.
                    if ((isPreVideo && (preVideoDuration == 0)) || (isPreVipDef && (preVideoDuration == 0))) {
                        if (vipChargeListener != null) {
                            TVCommonLog.i("KTTV_IMediaPlayerInstance", "### onNetVideoInfo onPlayerVipCharge");
                            vipChargeListener.onPlayerVipCharge(KTTVMediaPlayerWrapper.this);
                        }
                    }

                    // Empty vid and cid are sent when no video info is stored, for example after a
                    // plain URL open.
                    KTTV_PlayerVideoInfo videoInfo = playerVideoInfo;
                    String vid = "";
                    String cid = "";
                    if (videoInfo != null) {
                        vid = videoInfo.getVid();
                        cid = videoInfo.getCid();
                    }
                    WanIpInfoManager.videoCallbackInfo(netVideoInfo, cid, vid);
                }
            };
            this.tvkPlayer.setOnNetVideoInfoListener(wrapper);
        }
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener l) {
        if (l == null) {
            this.tvkPlayer.setOnCompletionListener(null);
        } else {
            ITVKMediaPlayer.OnCompletionListener wrapper = new ITVKMediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(ITVKMediaPlayer mp) {
                    l.onCompletion(KTTVMediaPlayerWrapper.this);

                    // For a trial with a positive length, such as 360000 ms, completion means the
                    // preview has ended. The charge listener then fires after the client's own
                    // completion callback.
                    if ((isPreVideo && (preVideoDuration > 0)) || (isPreVipDef && (preVideoDuration > 0))) {
                        if (vipChargeListener != null) {
                            TVCommonLog.i("KTTV_IMediaPlayerInstance", "### onCompletion onPlayerVipCharge");
                            vipChargeListener.onPlayerVipCharge(KTTVMediaPlayerWrapper.this);
                        }
                    }
                }
            };
            this.tvkPlayer.setOnCompletionListener(wrapper);
        }
    }

    @Override
    public void setOnPermissionTimeoutListener(final OnPermissionTimeoutListener l) {
        if (l == null) {
            this.tvkPlayer.setOnPermissionTimeoutListener(null);
        } else {
            ITVKMediaPlayer.OnPermissionTimeoutListener wrapper = new ITVKMediaPlayer.OnPermissionTimeoutListener() {

                @Override
                public void onPermissionTimeout(ITVKMediaPlayer mp) {
                    l.onPermissionTimeout(KTTVMediaPlayerWrapper.this);
                }
            };
            this.tvkPlayer.setOnPermissionTimeoutListener(wrapper);
        }
    }

    @Override
    public void setOnSeekCompleteListener(final OnSeekCompleteListener l) {
        if (l == null) {
            this.tvkPlayer.setOnSeekCompleteListener(null);
        } else {
            ITVKMediaPlayer.OnSeekCompleteListener wrapper = new ITVKMediaPlayer.OnSeekCompleteListener() {

                @Override
                public void onSeekComplete(ITVKMediaPlayer mp) {
                    l.onSeekComplete(KTTVMediaPlayerWrapper.this);
                }
            };
            this.tvkPlayer.setOnSeekCompleteListener(wrapper);
        }
    }

    @Override
    public void setOnCaptureImageListener(final OnCaptureImageListener l) {
        if (l == null) {
            this.tvkPlayer.setOnCaptureImageListener(null);
        } else {
            ITVKMediaPlayer.OnCaptureImageListener wrapper = new ITVKMediaPlayer.OnCaptureImageListener() {

                @Override
                public void onCaptureImageSucceed(ITVKMediaPlayer mp, int picNumbers, int pocWidth, int picHeight,
                                                  Bitmap bmp) {
                    l.onCaptureImageSucceed(KTTVMediaPlayerWrapper.this, picNumbers, pocWidth, picHeight, bmp);
                }

                @Override
                public void onCaptureImageFailed(ITVKMediaPlayer mp, int ErrorCode, int timeStamp) {
                    l.onCaptureImageFailed(KTTVMediaPlayerWrapper.this, ErrorCode, timeStamp);
                }
            };
            this.tvkPlayer.setOnCaptureImageListener(wrapper);
        }
    }

    @Override
    public void setOnErrorListener(final OnErrorListener l) {
        if (l == null) {
            this.tvkPlayer.setOnErrorListener(null);
        } else {
            ITVKMediaPlayer.OnErrorListener wrapper = new ITVKMediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(ITVKMediaPlayer mp, int model, int what, int extra, String detailInfo,
                                       Object info) {
                    TVCommonLog.i("KTTV_IMediaPlayerInstance", "### onError model:" + model + ", what:" + what);

                    // For these four model codes, when a login type is set, the login expiry check
                    // is stopped and then started with 5000 and true. The check is restarted
                    // rather than started a second time. The client's return value still goes back
                    // to TVK.
                    if ((model == 50101) || (model == 50111) ||
                            (model == 50131) || (model == 50151)) {
                        if (TextUtils.isEmpty(CommonShellAPI.getKtLogin()) == false) {
                            LoginExpireCheck.StopLoginExpireCheck();
                            LoginExpireCheck.StartLoginExpireCheck(5000, true); // 开启cookie过期检查
                        }
                    }
                    return l == null ? false : l.onError(KTTVMediaPlayerWrapper.this, model, what, extra, detailInfo,
                            info);
                }
            };
            this.tvkPlayer.setOnErrorListener(wrapper);
        }
    }

    @Override
    public void setOnInfoListener(final OnInfoListener l) {
        if (l == null) {
            this.tvkPlayer.setOnInfoListener(null);
        } else {
            ITVKMediaPlayer.OnInfoListener wrapper = new ITVKMediaPlayer.OnInfoListener() {

                @Override
                public boolean onInfo(ITVKMediaPlayer mp, int what, Object extra) {
                    return l.onInfo(KTTVMediaPlayerWrapper.this, what, extra);
                }
            };
            this.tvkPlayer.setOnInfoListener(wrapper);
        }
    }

    @Override
    public void setOnGetUserInfoListener(final OnGetUserInfoListener l) {
        if (l == null) {
            this.tvkPlayer.setOnGetUserInfoListener(null);
        } else {
            ITVKMediaPlayer.OnGetUserInfoListener wrapper = new ITVKMediaPlayer.OnGetUserInfoListener() {

                @Override
                public TVKUserInfo onGetUserInfo(ITVKMediaPlayer mp) {
                    // Asks the client on every TVK request and converts the result, so user info
                    // the client changes after opening is picked up.
                    return VideoInfoConverter.toTVKUserInfo(l.onGetUserInfo(KTTVMediaPlayerWrapper.this));
                }
            };
            this.tvkPlayer.setOnGetUserInfoListener(wrapper);
        }
    }

    @Override
    public void setOnLogoPositionListener(final OnLogoPositionListener l) {
        if (l == null) {
            this.tvkPlayer.setOnLogoPositionListener(null);
        } else {
            ITVKMediaPlayer.OnLogoPositionListener wrapper = new ITVKMediaPlayer.OnLogoPositionListener() {

                @Override
                public void onOriginalLogoPosition(ITVKMediaPlayer mp, int x, int y, int width, int height, boolean enable) {
                    l.onOriginalLogoPosition(KTTVMediaPlayerWrapper.this, x, y, width, height, enable);
                }
            };
            this.tvkPlayer.setOnLogoPositionListener(wrapper);
        }
    }

    @Override
    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener l) {
        if (l == null) {
            this.tvkPlayer.setOnVideoSizeChangedListener(null);
        } else {
            ITVKMediaPlayer.OnVideoSizeChangedListener wrapper = new ITVKMediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(ITVKMediaPlayer mp, int width, int height) {
                    l.onVideoSizeChanged(KTTVMediaPlayerWrapper.this, width, height);
                }
            };
            this.tvkPlayer.setOnVideoSizeChangedListener(wrapper);
        }
    }

    @Override
    public void setTsCdnFetchListener(OnTsCdnFetchListener listener) {
    }

    @Override
    public void setNextLoopVideoInfo(KTTV_PlayerVideoInfo playerVideoInfo, String definition) {
        // The next loop video is converted as given, without applyPlayParams, so it gets no extra
        // request params, login cookie or preload check here.
        tvkPlayer.setNextLoopVideoInfo(VideoInfoConverter.toTVKPlayerVideoInfo(playerVideoInfo), definition);
    }

    @Override
    public void setPlayerVipChargeListener(OnPlayerVipChargeListener vipChargeListener) {
        this.vipChargeListener = vipChargeListener;
    }

    private void applyPlayParams(KTTV_UserInfo userInfo, KTTV_PlayerVideoInfo playerVideoInfo, String definition) {
        // Changes the given video info in place before conversion. With null video info nothing
        // happens: no state is stored and no preload check runs. The steps run in order: login
        // cookie, user report, report map, defnsrc, version and hdcp, definition, player and pay
        // params, spptype, stored state, and finally the preload check.
        if (playerVideoInfo != null) {
            // Computed before any params are added, then passed to setDefPayParam below.
            boolean isPayVideo = ReportParamHelper.isPayVideo(playerVideoInfo);

            //设置cookie
            if (AllLocalConfigMng.LOGIN_COOKIE_SETTING == 1) {
                applyLoginCookie(userInfo);
            }

            // 设置用户信息
            ReportParamHelper.reportUserInfo(userInfo);

            // 上报信息
            String vodLoop = playerVideoInfo.getOtherParams("vod_loop_flag");
            String videoReportStr = KtcpMtaSdk.getPlayerReportString("", "", "", vodLoop);
            Map<String, String> videoReportMap = playerVideoInfo.getReportInfoMap();
            // A null report string leaves the map untouched. Otherwise the existing map is reused
            // or a new HashMap is created, and extraInfo is truncated to 2 * 1024 = 2048 and
            // stored back.
            if (videoReportStr != null) {

                if (videoReportMap == null) {
                    videoReportMap = new HashMap<String, String>();
                }
                videoReportStr = ReportParamHelper.truncateReport(videoReportStr, 2 * 1024);
                videoReportMap.put("extraInfo", videoReportStr);
                playerVideoInfo.setReportInfoMap(videoReportMap);
            }

            // An empty or "auto" definition (any case, such as "AUTO") gives "1"; any other value,
            // such as "hd", gives "3". From openMediaPlayer, this value is vodRequestPlayType.
            if (TextUtils.isEmpty(definition) || "auto".equalsIgnoreCase(definition)) {
                playerVideoInfo.addExtraRequestParamsMap("defnsrc", "1");
            } else {
                playerVideoInfo.addExtraRequestParamsMap("defnsrc", "3");
            }
            playerVideoInfo.addExtraRequestParamsMap("incver", "" + ReportParamHelper.getVersionCode());// url请求版本号字段

            // HDCP支持参数
            playerVideoInfo.addExtraRequestParamsMap("hdcp", CommonShellAPI.getStringForKey("is_support_hdcp", "0"));

            DefinitionParamsHelper.applyDefinitionParams(playerVideoInfo, null);

            PlayParamsHelper.applyPlayerParams(playerVideoInfo, null);

            PlayDefinitionUtils.setDefPayParam(playerVideoInfo, null, isPayVideo, definition);

            // 支持的spptype
            playerVideoInfo.addExtraRequestParamsMap("spptype", "4,5,6,7,8,9,10,11,12");

            // Stored only after every parameter is applied, so switchDefinition(String) resends
            // the enriched objects.
            this.userInfo = userInfo;
            this.sourceVideoInfo = playerVideoInfo;
            // 预加载检查
            preloadVideo(playerVideoInfo.getVid(), definition);
        }
    }

    private void preloadVideo(String vid, String definition) {
        // Builds preload video and account info from CommonShellAPI's play credentials and passes
        // them to the preload instance's checkPreloadOpenPlayer. Without a preload object, no
        // check runs.
        try {
            PreloadInterface.VideoInfo videoInfo = new PreloadInterface.VideoInfo();
            videoInfo.vid = vid;
            videoInfo.vidDef = definition;
            PreloadInterface.AccountInfo accountInfo = new PreloadInterface.AccountInfo();
            accountInfo.ktLogin = CommonShellAPI.getPlayKtLogin();
            accountInfo.openId = CommonShellAPI.getPlayOpenId();
            accountInfo.accessToken = CommonShellAPI.getPlayAccessToken();
            accountInfo.vuserid = CommonShellAPI.getPlayVuserid();
            accountInfo.vuSession = CommonShellAPI.getPlayVusession();
            PreloadInstance preloadIns = (PreloadInstance) TvTencentSdk.getInstance().getPreloadObj();
            if (preloadIns != null) {
                preloadIns.checkPreloadOpenPlayer(videoInfo, accountInfo);
            }
        } catch (Throwable e) {
            TVCommonLog.i("KTTV_IMediaPlayerInstance", "preloadIns.updatePreloadTask Exception:" + e.toString());
        }
    }

    // 按当前登录方式重设播放用的登录信息
    private static void applyLoginCookie(KTTV_UserInfo user) {
        // A null user does nothing. Otherwise the cookie and open-API fields are cleared, then
        // refilled according to getKtLogin(). "qq" sets open-API credentials with pf "qzone". "wx"
        // builds a cookie. Anything else, including null, builds a vu cookie.
        if (user != null) {
            String cookie = user.getLoginCookie();
            String userOpenApi = "openId:" + user.getOpenId() + ",appid:" + user.getOauthConsumeKey() + ",pf:" + user.getPf();
            // Logs only whether the old cookie was empty, never its content.
            TVCommonLog.i("KTTV_IMediaPlayerInstance", "### openMediaPlayer userCookie empty:" + TextUtils.isEmpty(cookie));
            TVCommonLog.i("KTTV_IMediaPlayerInstance", "### openMediaPlayer userOpenApi:" + userOpenApi);
            // Clearing first keeps credentials of the previous login type from surviving next to
            // the new ones. For example, a QQ login ends with an empty cookie.
            user.setLoginCookie("");
            user.setOpenApi("", "", "", "");// 清空openApi

            String ktlogin = CommonShellAPI.getKtLogin();
            if ("qq".equalsIgnoreCase(ktlogin)) {
                user.setLogintype(KTTV_UserInfo.LOGINTYPE.LOGIN_QQ);
                String openId = CommonShellAPI.getOpenId();
                String accessToken = CommonShellAPI.getAccessToken();
                String appid = UniSDKShell.getAppid();
                String pf = "qzone";
                user.setOpenApi(openId, accessToken, appid, pf);
                String openApi = "openId:" + user.getOpenId() + ",appid:" + user.getOauthConsumeKey() + ",pf:" + user.getPf();
                TVCommonLog.i("KTTV_IMediaPlayerInstance", "### openMediaPlayer openApi:" + openApi);

            } else if ("wx".equalsIgnoreCase(ktlogin)) {
                user.setLogintype(KTTV_UserInfo.LOGINTYPE.LOGIN_WX);
                // With vuserid "u1", vusession "s1", openid "o1", appid "a1" and access_token
                // "t1", the result is
                // "vuserid=u1;vusession=s1;main_login=wx;openid=o1;appid=a1;access_token=t1".
                StringBuilder sb = new StringBuilder("");
                sb.append("vuserid=").append(CommonShellAPI.getVuserId());
                sb.append(";vusession=").append(CommonShellAPI.getVuSession());
                sb.append(";main_login=wx");
                sb.append(";openid=").append(CommonShellAPI.getOpenId());
                sb.append(";appid=").append(CommonShellAPI.getWXAppid());
                sb.append(";access_token=").append(CommonShellAPI.getAccessToken());

                TVCommonLog.i("KTTV_IMediaPlayerInstance", "### openMediaPlayer wx cookie set");
                user.setLoginCookie(sb.toString());
            } else {
                user.setLogintype(KTTV_UserInfo.LOGINTYPE.OTHERS); // VU
                // With vuserid "u1" and vusession "s1", the result is
                // "vuserid=u1;vusession=s1;main_login=vu", and the open-API fields stay cleared.
                String cookie1 = "vuserid=" + CommonShellAPI.getVuserId() + ";vusession=" + CommonShellAPI.getVuSession() + ";main_login=vu";
                TVCommonLog.i("KTTV_IMediaPlayerInstance", "### openMediaPlayer cookie set");
                user.setLoginCookie(cookie1);
            }
        }
    }
}
