/*
 * Declares the player contract the TV app drives: open a video from catalogue info or from a URL,
 * control playback and definition, read position and ad state, and forward key and touch events.
 * Events reach the app through the nested listener interfaces, and each of them has one setter on
 * the player. As ExampleActivity shows, the player comes from a factory together with a video
 * view, its listeners are set, and openMediaPlayer is called last. Most callbacks are void;
 * onMidAdRequest, onError and onInfo return a boolean, and onGetUserInfo returns a user.
 */
package com.tencent.ktsdk.main.sdk_interface.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The player as the TV app sees it.
 */
public interface KTTV_IMediaPlayer {

    /**
     * Only the prepared callback carries a value besides the player: a long duration.
     */
    interface OnPreAdListener {
        void onPreAdPreparing(KTTV_IMediaPlayer mp);

        void onPreAdPrepared(KTTV_IMediaPlayer mp, long duration);
    }

    /**
     * The only ad listener that answers the player: onMidAdRequest returns a boolean. The three
     * countdown callbacks carry long times, and the start callback also carries a duration.
     */
    interface OnMidAdListener {
        void onMidAdStartCountdown(KTTV_IMediaPlayer mp, long time, long duration);

        void onMidAdCountdown(KTTV_IMediaPlayer mp, long time);

        void onMidAdEndCountdown(KTTV_IMediaPlayer mp, long time);

        void onMidAdPlayCompleted(KTTV_IMediaPlayer mp);

        boolean onMidAdRequest(KTTV_IMediaPlayer mp);
    }

    interface OnPostRollAdListener {
        void onPostrollAdPreparing(KTTV_IMediaPlayer mp);

        void onPostrollAdPrepared(KTTV_IMediaPlayer mp, long duration);
    }

    /**
     * onAdSkipClick carries both a skip flag and an int status. The other four clicks pass only
     * the player.
     */
    interface OnAdClickedListener {
        void onLandingViewClosed(KTTV_IMediaPlayer mp);

        void onAdWarnerTipClick(KTTV_IMediaPlayer mp);

        void onAdSkipClick(KTTV_IMediaPlayer mp, boolean isSkipClick, int userSkipStatus);

        void onAdFullScreenClick(KTTV_IMediaPlayer mp);

        void onAdExitFullScreenClick(KTTV_IMediaPlayer mp);
    }

    interface OnVideoPreparingListener {
        void onVideoPreparing(KTTV_IMediaPlayer mp);
    }

    interface OnVideoPreparedListener {
        void onVideoPrepared(KTTV_IMediaPlayer mp);
    }

    interface OnNetVideoInfoListener {
        void onNetVideoInfo(KTTV_IMediaPlayer mp, KTTV_NetVideoInfo netVideoInfo);
    }

    interface OnCompletionListener {
        void onCompletion(KTTV_IMediaPlayer mp);
    }

    interface OnPermissionTimeoutListener {
        void onPermissionTimeout(KTTV_IMediaPlayer mp);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(KTTV_IMediaPlayer mp);
    }

    interface OnCaptureImageListener {
        void onCaptureImageSucceed(KTTV_IMediaPlayer mp, int id, int width, int height, Bitmap bitmap);

        void onCaptureImageFailed(KTTV_IMediaPlayer mp, int errCode, int timeStamp);
    }

    /**
     * onError receives a model code, what, extra, a detail string and an untyped info object. Like
     * onInfo, it returns a boolean to the player.
     */
    interface OnErrorListener {
        boolean onError(KTTV_IMediaPlayer mp, int model, int what, int extra, String detailInfo, Object info);
    }

    interface OnInfoListener {
        boolean onInfo(KTTV_IMediaPlayer mp, int what, Object extra);
    }

    /**
     * The only listener that hands data back: it returns a KTTV_UserInfo, the same type
     * openMediaPlayer and updateUserInfo take.
     */
    interface OnGetUserInfoListener {
        KTTV_UserInfo onGetUserInfo(KTTV_IMediaPlayer mp);
    }

    interface OnLogoPositionListener {
        void onOriginalLogoPosition(KTTV_IMediaPlayer mp, int x, int y, int width, int height, boolean enable);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(KTTV_IMediaPlayer mp, int width, int height);
    }

    /** Asked when a TS segment's CDN is fetched; the player sends it nothing yet. */
    interface OnTsCdnFetchListener {
    }

    /** Told when a preview ends and the user must pay to go on. */
    interface OnPlayerVipChargeListener {
        void onPlayerVipCharge(KTTV_IMediaPlayer mp);
    }

    /**
     * ExampleActivity passes "hd" as vodRequestPlayType and 0 for both the offset and the timeout,
     * which are longs.
     */
    void openMediaPlayer(Context context, KTTV_UserInfo userInfo, KTTV_PlayerVideoInfo playerVideoInfo,
                         String vodRequestPlayType, long videoOffsetMin, long timeoutSecond);

    void openMediaPlayerByUrl(Context context, String urlOrFileName, long videoOffsetMin, long timeoutSecond);

    /**
     * Same as the shorter overload, but it also takes the user and video info that openMediaPlayer
     * uses.
     */
    void openMediaPlayerByUrl(Context context, String urlOrFileName, long videoOffsetMin, long timeoutSecond,
                              KTTV_UserInfo userInfo, KTTV_PlayerVideoInfo playerVideoInfo);

    /**
     * Replaces the view that was given to KTTV_IProxyFactory.createMediaPlayer.
     */
    void updatePlayerVideoView(KTTV_IVideoViewBase view);

    void updateUserInfo(KTTV_UserInfo userInfo);

    void setXYaxis(int XYaxis);

    void setPlaySpeedRatio(float ratio);

    void onClickPause();

    void onClickPause(ViewGroup viewGroup);

    void start();

    void pause();

    void stop();

    /**
     * Both overloads declare IllegalStateException and IllegalArgumentException. The longer one
     * also passes new user and video info with the definition.
     */
    void switchDefinition(String definition) throws IllegalStateException, IllegalArgumentException;

    void switchDefinition(KTTV_UserInfo userInfo, KTTV_PlayerVideoInfo playerVideoInfo, String definition)
            throws IllegalStateException, IllegalArgumentException;

    void release();

    void skipAd();

    void seekTo(int msec);

    void seekForLive(long msec);

    boolean setOutputMute(boolean bMute);

    boolean getOutputMute();

    void setLoopback(boolean bLoop);

    void onSkipAdResult(boolean isSucc);

    /**
     * IllegalAccessException is a checked exception, so every caller must catch it or declare it.
     */
    int captureImageInTime(int width, int height)
            throws IllegalStateException, IllegalArgumentException, IllegalAccessException;

    int getBufferPercent();

    long getDuration();

    int getDownloadSpeed(int type);

    long getCurrentPosition();

    long getAdCurrentPosition();

    int getVideoWidth();

    int getVideoHeight();

    long getPlayedTime();

    boolean isADRunning();

    boolean isPlayingAD();

    boolean isPlaying();

    boolean isPausing();

    boolean isContinuePlaying();

    boolean isAdMidPagePresent();

    boolean isNeedPlayPostRollAd();

    String getStreamDumpInfo();

    void removeAdMidPagePresent();

    boolean onTouchEvent(View v, MotionEvent event);

    boolean onKeyEvent(KeyEvent event);

    /**
     * Each setter below takes one nested listener type. setTsCdnFetchListener and
     * setPlayerVipChargeListener drop the "On" from their names.
     */
    void setOnPreAdListener(OnPreAdListener l);

    void setOnMidAdListener(OnMidAdListener l);

    void setOnPostRollAdListener(OnPostRollAdListener l);

    void setOnAdClickedListener(OnAdClickedListener l);

    void setOnVideoPreparingListener(OnVideoPreparingListener l);

    void setOnVideoPreparedListener(OnVideoPreparedListener l);

    void setOnNetVideoInfoListener(OnNetVideoInfoListener l);

    void setOnCompletionListener(OnCompletionListener l);

    void setOnPermissionTimeoutListener(OnPermissionTimeoutListener l);

    void setOnSeekCompleteListener(OnSeekCompleteListener l);

    void setOnCaptureImageListener(OnCaptureImageListener l);

    void setOnErrorListener(OnErrorListener l);

    void setOnInfoListener(OnInfoListener l);

    void setOnGetUserInfoListener(OnGetUserInfoListener l);

    void setOnLogoPositionListener(OnLogoPositionListener l);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l);

    void setTsCdnFetchListener(OnTsCdnFetchListener listener);

    /**
     * Pairs a video info with a definition string, as the longer switchDefinition overload does.
     */
    void setNextLoopVideoInfo(KTTV_PlayerVideoInfo playerVideoInfo, String definition);

    void setPlayerVipChargeListener(OnPlayerVipChargeListener vipChargeListener);
}
