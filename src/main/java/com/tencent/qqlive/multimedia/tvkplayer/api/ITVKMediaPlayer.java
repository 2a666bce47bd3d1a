/*
 * Declares the contract between an app and the player. The app opens a source with one of the open
 * methods, drives it with start, pause, stop, release, the seeks and the switches, and reads state
 * through the getters. Callbacks are registered with the setOn... methods, one setter per nested
 * listener type. Most callbacks get the player as their first argument, and a few answer back
 * through a return value. Video effects are not on this interface but on the ITVKPlayerProcess
 * that getProcess returns.
 */
package com.tencent.qqlive.multimedia.tvkplayer.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.qqlive.multimedia.tvkmonet.api.ITVKPlayerProcess;

/**
 * The player every TV app uses: opens a video by vid, URL or file, plays it with its ads, and
 * tells the app what happens through its listeners.
 */
public interface ITVKMediaPlayer {

    /**
     * Pre-roll ad callbacks; onPreAdPrepared also carries the ad's duration as a long.
     */
    interface OnPreAdListener {
        void onPreAdPreparing(ITVKMediaPlayer mp);

        void onPreAdPrepared(ITVKMediaPlayer mp, long duration);
    }

    interface OnMidAdListener {
        /**
         * Each mid-roll countdown callback carries a time as a long, and only the start callback
         * adds the ad's duration.
         */
        void onMidAdStartCountdown(ITVKMediaPlayer mp, long time, long duration);

        void onMidAdCountdown(ITVKMediaPlayer mp, long time);

        void onMidAdEndCountdown(ITVKMediaPlayer mp, long time);

        void onMidAdPlayCompleted(ITVKMediaPlayer mp);

        /**
         * The one callback in this listener that answers the player: the app's boolean goes back
         * with the request.
         */
        boolean onMidAdRequest(ITVKMediaPlayer mp);
    }

    interface OnPostRollAdListener {
        void onPostrollAdPreparing(ITVKMediaPlayer mp);

        void onPostrollAdPrepared(ITVKMediaPlayer mp, long duration);
    }

    interface OnAdClickedListener {
        void onLandingViewClosed(ITVKMediaPlayer mp);

        void onAdWarnerTipClick(ITVKMediaPlayer mp);

        void onAdSkipClick(ITVKMediaPlayer mp, boolean isSkipClick, int userSkipStatus);

        void onAdFullScreenClick(ITVKMediaPlayer mp);

        void onAdExitFullScreenClick(ITVKMediaPlayer mp);

        void onAdReturnClick(ITVKMediaPlayer mp);
    }

    interface OnAdCustomCommandListener {
        /**
         * A command travels as a name with an untyped param, and the answer is an untyped Object,
         * so app and player must agree on the types for each command.
         */
        Object onAdCustomCommand(ITVKMediaPlayer mp, String command, Object param);
    }

    interface OnScrollAdListener {
        void onFinishAd(ITVKMediaPlayer mp, int errCode);

        void onSwitchAd(ITVKMediaPlayer mp, int what, Object extraObj, Object extraObj2);
    }

    interface OnVideoPreparingListener {
        void onVideoPreparing(ITVKMediaPlayer mp);
    }

    interface OnVideoPreparedListener {
        void onVideoPrepared(ITVKMediaPlayer mp);
    }

    interface OnNetVideoInfoListener {
        void onNetVideoInfo(ITVKMediaPlayer mp, TVKNetVideoInfo netVideoInfo);
    }

    interface OnCompletionListener {
        void onCompletion(ITVKMediaPlayer mp);
    }

    interface OnPermissionTimeoutListener {
        void onPermissionTimeout(ITVKMediaPlayer mp);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(ITVKMediaPlayer mp);
    }

    interface OnCaptureImageListener {
        /**
         * Success carries the picture as a Bitmap with its width and height, failure carries an
         * int error code, and both carry the capture's id.
         */
        void onCaptureImageSucceed(ITVKMediaPlayer mp, int id, int width, int height, Bitmap bitmap);

        void onCaptureImageFailed(ITVKMediaPlayer mp, int id, int errCode);
    }

    interface OnErrorListener {
        /**
         * An error comes as a model, a what and an extra code, plus a detail string and an untyped
         * object; the boolean answer goes back to the player.
         */
        boolean onError(ITVKMediaPlayer mp, int model, int what, int extra, String detailInfo, Object info);
    }

    interface OnInfoListener {
        /**
         * Info codes come with an untyped extra, so the listener must cast it to the type that
         * each what carries.
         */
        boolean onInfo(ITVKMediaPlayer mp, int what, Object extra);
    }

    interface OnGetUserInfoListener {
        /**
         * The player pulls user info from the app through this callback, and the object returned
         * is what it gets.
         */
        TVKUserInfo onGetUserInfo(ITVKMediaPlayer mp);
    }

    interface OnLogoPositionListener {
        void onOriginalLogoPosition(ITVKMediaPlayer mp, int x, int y, int width, int height, boolean enable);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(ITVKMediaPlayer mp, int width, int height);
    }

    interface OnLoopBackChangedListener {
        void onLoopBackChanged(ITVKMediaPlayer mp);
    }

    interface OnVideoOutputFrameListener {
        /**
         * No player argument here, so a listener shared by several players cannot tell which one a
         * frame came from. Format and rotation are plain int codes.
         */
        void OnVideoOutputFrame(byte[] data, int width, int height, int format, int rotation, long pts);
    }

    interface onAudioPcmDataListener {
        /**
         * Like the frame callback, this has no player argument. The PCM comes with its channel
         * count, sample rate and pts.
         */
        void onAudioPcmData(byte[] data, int channels, int sampleRate, long pts);
    }

    /**
     * Opens by user and video info in the given definition; startPosition and endPosition are
     * passed along to bound the play range.
     */
    void openMediaPlayer(Context context, TVKUserInfo userInfo, TVKPlayerVideoInfo videoInfo, String definition,
                         long startPosition, long endPosition);

    void openMediaPlayerByUrl(Context context, String url, long startPosition, long endPosition);

    /**
     * The same as the shorter URL overload, plus user and video info.
     */
    void openMediaPlayerByUrl(Context context, String url, long startPosition, long endPosition,
                              TVKUserInfo userInfo, TVKPlayerVideoInfo videoInfo);

    /**
     * Opens from a file descriptor that the caller has already opened and passes in.
     */
    void openMediaPlayerByPfd(Context context, ParcelFileDescriptor pfd, long startPosition, long endPosition);

    void updatePlayerVideoView(ITVKVideoViewBase view);

    void updateUserInfo(TVKUserInfo userInfo);

    void setNextLoopVideoInfo(TVKPlayerVideoInfo videoInfo, String definition);

    void setNextPlayerVideoInfo(TVKPlayerVideoInfo videoInfo);

    void start();

    void pause();

    void stop();

    void release();

    void onClickPause();

    void onClickPause(ViewGroup containerView);

    /**
     * The three seek methods take an int position, while seekForLive takes a long.
     */
    void seekTo(int position);

    void seekToAccuratePos(int position);

    void seekToAccuratePosFast(int position);

    void seekForLive(long position);

    void switchDefinition(String definition);

    void switchDefinition(TVKUserInfo userInfo, TVKPlayerVideoInfo videoInfo, String definition);

    void switchDefinitionWithReopen(TVKUserInfo userInfo, TVKPlayerVideoInfo videoInfo, String definition);

    void switchAudioTrack(String audioTrack);

    void switchAudioTrack(TVKUserInfo userInfo, TVKPlayerVideoInfo videoInfo);

    void switchSubtitle(String language);

    void skipAd();

    void onSkipAdResult(boolean isSucceed);

    /**
     * Returns a boolean, unlike the other setters here.
     */
    boolean setOutputMute(boolean mute);

    boolean getOutputMute();

    void setAudioGainRatio(float ratio);

    void setPlaySpeedRatio(float ratio);

    void setLoopback(boolean loopback);

    boolean isLoopBack();

    void setXYaxis(int type);

    void setVideoScaleParam(float scale);

    /**
     * Declares IllegalAccessException, a checked exception, so every caller must catch or declare
     * it.
     */
    int captureImageInTime(int width, int height) throws IllegalAccessException;

    void pauseDownload();

    void resumeDownload();

    void saveReport();

    void onRealTimeInfoChange(int key, Object value);

    boolean onTouchEvent(View view, MotionEvent event);

    boolean onKeyEvent(KeyEvent event);

    ITVKPlayerProcess getProcess();

    TVKNetVideoInfo getCurNetVideoInfo();

    int getBufferPercent();

    int getSecondBufferPercent();

    long getDuration();

    long getCurrentPosition();

    long getAdCurrentPosition();

    long getPlayedTime();

    int getDownloadSpeed(int type);

    int getVideoWidth();

    int getVideoHeight();

    int getVideoRotation();

    String getStreamDumpInfo();

    String getHlsTagInfo(String tag);

    boolean isPlaying();

    boolean isPausing();

    boolean isPlayingAD();

    boolean isADRunning();

    boolean isContinuePlaying();

    boolean isAdMidPagePresent();

    void removeAdMidPagePresent();

    boolean isNeedPlayPostRollAd();

    void setOnPreAdListener(OnPreAdListener listener);

    void setOnMidAdListener(OnMidAdListener listener);

    void setOnPostRollAdListener(OnPostRollAdListener listener);

    void setOnAdClickedListener(OnAdClickedListener listener);

    void setOnAdCustomCommandListener(OnAdCustomCommandListener listener);

    void setOnScrollAdListener(OnScrollAdListener listener);

    void setOnVideoPreparingListener(OnVideoPreparingListener listener);

    void setOnVideoPreparedListener(OnVideoPreparedListener listener);

    void setOnNetVideoInfoListener(OnNetVideoInfoListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnPermissionTimeoutListener(OnPermissionTimeoutListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnCaptureImageListener(OnCaptureImageListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnGetUserInfoListener(OnGetUserInfoListener listener);

    void setOnLogoPositionListener(OnLogoPositionListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnLoopbackChangedListener(OnLoopBackChangedListener listener);

    void setOnVideoOutputFrameListener(OnVideoOutputFrameListener listener);

    void setOnAudioPcmDataListener(onAudioPcmDataListener listener);
}
