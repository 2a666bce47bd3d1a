package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.annotation.SuppressLint;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdBreak;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdItem;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdManager2;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PauseAdManager;
import java.util.List;

/**
 * The handler is an inner class, so the lint warning is suppressed here.
 */
@SuppressLint("HandlerLeak")
public class MediaPlayerManager implements ITVKMediaPlayer
{
    private String logTag = "MediaPlayerMgr[TVKMediaPlayerManager.java]";

    // 播放器内核
    private ITVKPlayerBase player;
    // 播放器管理状态
    private int mgrState = 100001;

    // 绘制平面的渲染View
    private TVKPlayerVideoView videoView;

    // 主线程的消息处理
    private PlayerHandler handler;

    // 向外抛出信息
    private PlayerListener playerListener;

    // 后贴片广告管理
    private AdManager2 adManager2;
    // 后贴片广告状态
    private int postAdState = 200001;

    private AdBreak adController;

    private List<AdItem> adItems = null;

    // 后处理模式
    private int postProcessingModel = 0;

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

    // 中插广告管理
    private PauseAdManager midAd;
    // 为0时中插广告关闭当前播放器，否则暂停当前播放器
    private int adStatus = 0;
    private boolean accurateStartEnabled = false;
    // 中插广告倒计时
    private long lastProgressTime = 0L;
    // 中插广告开始时正片的位置
    private long preparingPosition = 0L;
    private int midAdState = 200001;
    private int lastMidAdState = 200001;
    // 中插广告开始时播放器已处于暂停状态
    private boolean adSkipped = false;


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
}
