/*
 * Holds one reference per listener kind and forwards each player callback to it. A setter replaces
 * the earlier listener of its kind; each on... method checks its field and calls straight through
 * with the same arguments, so with no listener the call does nothing, and the three that return a
 * value fall back to null or false. The has/is queries let the manager choose behaviour by which
 * listeners are set. release clears every field; nothing here is locked, so setters and callbacks
 * run on whatever threads call them.
 */
package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.graphics.Bitmap;

import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;

/**
 * The listeners an app sets on a player manager, in one place: each on... call reaches the
 * listener set for it, if any. After release none is set and the fan-out is no longer valid.
 */
public class PlayerListener {
    private ITVKMediaPlayer.OnPreAdListener preAdListener;
    private ITVKMediaPlayer.OnMidAdListener midAdListener;
    private ITVKMediaPlayer.OnPostRollAdListener postRollAdListener;
    private ITVKMediaPlayer.OnAdClickedListener adClickedListener;
    private ITVKMediaPlayer.OnAdCustomCommandListener adCustomCommandListener;
    private ITVKMediaPlayer.OnScrollAdListener scrollAdListener;
    private ITVKMediaPlayer.OnVideoPreparingListener videoPreparingListener;
    private ITVKMediaPlayer.OnVideoPreparedListener videoPreparedListener;
    private ITVKMediaPlayer.OnNetVideoInfoListener netVideoInfoListener;
    private ITVKMediaPlayer.OnCompletionListener completionListener;
    private ITVKMediaPlayer.OnPermissionTimeoutListener permissionTimeoutListener;
    private ITVKMediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private ITVKMediaPlayer.OnCaptureImageListener captureImageListener;
    private ITVKMediaPlayer.OnErrorListener errorListener;
    private ITVKMediaPlayer.OnInfoListener infoListener;
    private ITVKMediaPlayer.OnLogoPositionListener logoPositionListener;
    private ITVKMediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener;
    private ITVKMediaPlayer.OnLoopBackChangedListener loopBackChangedListener;
    private ITVKMediaPlayer.OnVideoOutputFrameListener videoOutputFrameListener;
    private ITVKMediaPlayer.onAudioPcmDataListener audioPcmDataListener;
    /**
     * Starts false; release is its only writer.
     */
    private boolean released;

    /**
     * Every setter works like this one: it replaces the stored listener, and null turns that
     * listener's callbacks back into no-ops.
     */
    public void setOnPreAdListener(ITVKMediaPlayer.OnPreAdListener listener) {
        this.preAdListener = listener;
    }

    public void setOnMidAdListener(ITVKMediaPlayer.OnMidAdListener listener) {
        this.midAdListener = listener;
    }

    /**
     * This listener alone also decides hasPostrollAdPreparedListener and handlesPostrollAd.
     */
    public void setOnPostRollAdListener(ITVKMediaPlayer.OnPostRollAdListener listener) {
        this.postRollAdListener = listener;
    }

    /**
     * One listener takes all six ad-click callbacks below.
     */
    public void setOnAdClickedListener(ITVKMediaPlayer.OnAdClickedListener listener) {
        this.adClickedListener = listener;
    }

    public void setOnAdCustomCommandListener(ITVKMediaPlayer.OnAdCustomCommandListener listener) {
        this.adCustomCommandListener = listener;
    }

    public void setOnScrollAdListener(ITVKMediaPlayer.OnScrollAdListener listener) {
        this.scrollAdListener = listener;
    }

    public void setOnVideoPreparingListener(ITVKMediaPlayer.OnVideoPreparingListener listener) {
        this.videoPreparingListener = listener;
    }

    public void setOnVideoPreparedListener(ITVKMediaPlayer.OnVideoPreparedListener listener) {
        this.videoPreparedListener = listener;
    }

    public void setOnNetVideoInfoListener(ITVKMediaPlayer.OnNetVideoInfoListener listener) {
        this.netVideoInfoListener = listener;
    }

    public void setOnCompletionListener(ITVKMediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    /**
     * Also what hasPermissionTimeoutListener and isPermissionTimeoutEnabled report.
     */
    public void setOnPermissionTimeoutListener(ITVKMediaPlayer.OnPermissionTimeoutListener listener) {
        this.permissionTimeoutListener = listener;
    }

    public void setOnSeekCompleteListener(ITVKMediaPlayer.OnSeekCompleteListener listener) {
        this.seekCompleteListener = listener;
    }

    /**
     * Takes both capture outcomes; hasCaptureImageListener reports whether one is set.
     */
    public void setOnCaptureImageListener(ITVKMediaPlayer.OnCaptureImageListener listener) {
        this.captureImageListener = listener;
    }

    /**
     * Without this listener onError returns false.
     */
    public void setOnErrorListener(ITVKMediaPlayer.OnErrorListener listener) {
        this.errorListener = listener;
    }

    /**
     * Besides info events, whether this is set is what isLoopPlayEnabled reports.
     */
    public void setOnInfoListener(ITVKMediaPlayer.OnInfoListener listener) {
        this.infoListener = listener;
    }

    public void setOnLogoPositionListener(ITVKMediaPlayer.OnLogoPositionListener listener) {
        this.logoPositionListener = listener;
    }

    public void setOnVideoSizeChangedListener(ITVKMediaPlayer.OnVideoSizeChangedListener listener) {
        this.videoSizeChangedListener = listener;
    }

    public void setOnLoopbackChangedListener(ITVKMediaPlayer.OnLoopBackChangedListener listener) {
        this.loopBackChangedListener = listener;
    }

    public void setOnVideoOutputFrameListener(ITVKMediaPlayer.OnVideoOutputFrameListener listener) {
        this.videoOutputFrameListener = listener;
    }

    public void setOnAudioPcmDataListener(ITVKMediaPlayer.onAudioPcmDataListener listener) {
        this.audioPcmDataListener = listener;
    }

    /**
     * Both pre-ad callbacks go to the one pre-ad listener; the field is read at call time, so a
     * listener set between two events gets the second.
     */
    public void onPreAdPreparing(ITVKMediaPlayer mp) {
        if (preAdListener != null) {
            preAdListener.onPreAdPreparing(mp);
        }
    }

    public void onPreAdPrepared(ITVKMediaPlayer mp, long duration) {
        if (preAdListener != null) {
            preAdListener.onPreAdPrepared(mp, duration);
        }
    }

    /**
     * The three countdown calls pass their times through unchanged; no unit conversion happens
     * here.
     */
    public void onMidAdStartCountdown(ITVKMediaPlayer mp, long time, long duration) {
        if (midAdListener != null) {
            midAdListener.onMidAdStartCountdown(mp, time, duration);
        }
    }

    public void onMidAdCountdown(ITVKMediaPlayer mp, long time) {
        if (midAdListener != null) {
            midAdListener.onMidAdCountdown(mp, time);
        }
    }

    public void onMidAdEndCountdown(ITVKMediaPlayer mp, long time) {
        if (midAdListener != null) {
            midAdListener.onMidAdEndCountdown(mp, time);
        }
    }

    public void onMidAdPlayCompleted(ITVKMediaPlayer mp) {
        if (midAdListener != null) {
            midAdListener.onMidAdPlayCompleted(mp);
        }
    }

    /**
     * Post-roll callbacks reach the app only while a post-roll listener is set, the same condition
     * handlesPostrollAd reports.
     */
    public void onPostrollAdPreparing(ITVKMediaPlayer mp) {
        if (postRollAdListener != null) {
            postRollAdListener.onPostrollAdPreparing(mp);
        }
    }

    public void onPostrollAdPrepared(ITVKMediaPlayer mp, long duration) {
        if (postRollAdListener != null) {
            postRollAdListener.onPostrollAdPrepared(mp, duration);
        }
    }

    public void onLandingViewClosed(ITVKMediaPlayer mp) {
        if (adClickedListener != null) {
            adClickedListener.onLandingViewClosed(mp);
        }
    }

    public void onAdWarnerTipClick(ITVKMediaPlayer mp) {
        if (adClickedListener != null) {
            adClickedListener.onAdWarnerTipClick(mp);
        }
    }

    /**
     * The skip flag and status are forwarded as given.
     */
    public void onAdSkipClick(ITVKMediaPlayer mp, boolean isSkipClick, int userSkipStatus) {
        if (adClickedListener != null) {
            adClickedListener.onAdSkipClick(mp, isSkipClick, userSkipStatus);
        }
    }

    public void onAdFullScreenClick(ITVKMediaPlayer mp) {
        if (adClickedListener != null) {
            adClickedListener.onAdFullScreenClick(mp);
        }
    }

    public void onAdExitFullScreenClick(ITVKMediaPlayer mp) {
        if (adClickedListener != null) {
            adClickedListener.onAdExitFullScreenClick(mp);
        }
    }

    public void onAdReturnClick(ITVKMediaPlayer mp) {
        if (adClickedListener != null) {
            adClickedListener.onAdReturnClick(mp);
        }
    }

    /**
     * Both scroll-ad callbacks share the one scroll-ad listener.
     */
    public void onFinishAd(ITVKMediaPlayer mp, int errCode) {
        if (scrollAdListener != null) {
            scrollAdListener.onFinishAd(mp, errCode);
        }
    }

    /**
     * what and both extras pass through untouched; their meaning is left to the listener.
     */
    public void onSwitchAd(ITVKMediaPlayer mp, int what, Object extraObj, Object extraObj2) {
        if (scrollAdListener != null) {
            scrollAdListener.onSwitchAd(mp, what, extraObj, extraObj2);
        }
    }

    public void onVideoPreparing(ITVKMediaPlayer mp) {
        if (videoPreparingListener != null) {
            videoPreparingListener.onVideoPreparing(mp);
        }
    }

    public void onVideoPrepared(ITVKMediaPlayer mp) {
        if (videoPreparedListener != null) {
            videoPreparedListener.onVideoPrepared(mp);
        }
    }

    /**
     * The net info object is handed on by reference, as received.
     */
    public void onNetVideoInfo(ITVKMediaPlayer mp, TVKNetVideoInfo netVideoInfo) {
        if (netVideoInfoListener != null) {
            netVideoInfoListener.onNetVideoInfo(mp, netVideoInfo);
        }
    }

    public void onCompletion(ITVKMediaPlayer mp) {
        if (completionListener != null) {
            completionListener.onCompletion(mp);
        }
    }

    public void onPermissionTimeout(ITVKMediaPlayer mp) {
        if (permissionTimeoutListener != null) {
            permissionTimeoutListener.onPermissionTimeout(mp);
        }
    }

    public void onSeekComplete(ITVKMediaPlayer mp) {
        if (seekCompleteListener != null) {
            seekCompleteListener.onSeekComplete(mp);
        }
    }

    /**
     * Success and failure both reach the capture listener with the id passed in, the only field
     * that ties an answer to its request.
     */
    public void onCaptureImageSucceed(ITVKMediaPlayer mp, int id, int width, int height, Bitmap bitmap) {
        if (captureImageListener != null) {
            captureImageListener.onCaptureImageSucceed(mp, id, width, height, bitmap);
        }
    }

    public void onCaptureImageFailed(ITVKMediaPlayer mp, int id, int errCode) {
        if (captureImageListener != null) {
            captureImageListener.onCaptureImageFailed(mp, id, errCode);
        }
    }

    public void onOriginalLogoPosition(ITVKMediaPlayer mp, int x, int y, int width, int height, boolean enable) {
        if (logoPositionListener != null) {
            logoPositionListener.onOriginalLogoPosition(mp, x, y, width, height, enable);
        }
    }

    /**
     * Width and height are forwarded as received.
     */
    public void onVideoSizeChanged(ITVKMediaPlayer mp, int width, int height) {
        if (videoSizeChangedListener != null) {
            videoSizeChangedListener.onVideoSizeChanged(mp, width, height);
        }
    }

    public void onLoopBackChanged(ITVKMediaPlayer mp) {
        if (loopBackChangedListener != null) {
            loopBackChangedListener.onLoopBackChanged(mp);
        }
    }

    /**
     * Returns whatever the listener returns, or null when none is set, so a null answer alone does
     * not show whether a listener exists.
     */
    public Object onAdCustomCommand(ITVKMediaPlayer mp, String command, Object param) {
        return adCustomCommandListener != null ? adCustomCommandListener.onAdCustomCommand(mp, command, param) : null;
    }

    /**
     * The && short-circuits: with no listener nothing is called and the result is false; otherwise
     * the listener's own answer is returned.
     */
    public boolean onError(ITVKMediaPlayer mp, int model, int what, int extra, String detailInfo, Object info) {
        return errorListener != null && errorListener.onError(mp, model, what, extra, detailInfo, info);
    }

    /**
     * Same rule as onError: false with no listener, else the listener's answer.
     */
    public boolean onInfo(ITVKMediaPlayer mp, int what, Object extra) {
        return infoListener != null && infoListener.onInfo(mp, what, extra);
    }

    /**
     * True whenever a pre-ad listener is set, whether or not it was ever called.
     */
    public boolean hasPreAdPreparedListener() {
        return preAdListener != null;
    }

    /** The app plays the post-roll ad itself when it listens for it. */
    public boolean hasPostrollAdPreparedListener() {
        return postRollAdListener != null;
    }

    /**
     * Same answer as hasPostrollAdPreparedListener under another name.
     */
    public boolean handlesPostrollAd() {
        return hasPostrollAdPreparedListener();
    }

    public boolean hasPermissionTimeoutListener() {
        return permissionTimeoutListener != null;
    }

    /**
     * Same answer as hasPermissionTimeoutListener.
     */
    public boolean isPermissionTimeoutEnabled() {
        return hasPermissionTimeoutListener();
    }

    public boolean hasCaptureImageListener() {
        return captureImageListener != null;
    }

    /** Loop play (setNextLoopVideoInfo) needs a listener told of each loop step (infos 36, 37, 38, 58). */
    public boolean isLoopPlayEnabled() {
        // Any info listener counts; whether it handles the loop infos is not checked.
        return infoListener != null;
    }

    /**
     * Setting listeners after release does not make this true again.
     */
    public boolean isValid() {
        return !released;
    }

    /** Drops every listener. */
    public void release() {
        // After this every on... call is a no-op and every has/is query is false until a setter is
        // called again.
        released = true;
        preAdListener = null;
        midAdListener = null;
        postRollAdListener = null;
        adClickedListener = null;
        adCustomCommandListener = null;
        scrollAdListener = null;
        videoPreparingListener = null;
        videoPreparedListener = null;
        netVideoInfoListener = null;
        completionListener = null;
        permissionTimeoutListener = null;
        seekCompleteListener = null;
        captureImageListener = null;
        errorListener = null;
        infoListener = null;
        logoPositionListener = null;
        videoSizeChangedListener = null;
        loopBackChangedListener = null;
        videoOutputFrameListener = null;
        audioPcmDataListener = null;
    }
}
