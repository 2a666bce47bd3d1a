/*
 * Every ITVKMediaPlayer call that a URL-only manager cannot serve lands here as an empty body or a
 * constant reply. A subclass overrides only the calls it really handles, and callers of the rest
 * get "nothing happened" rather than an exception.
 */
package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;

/**
 * The base of a player manager that plays a URL without the video-info service, ads or plugins:
 * what such a manager does not play does nothing here (and answers false, 0, -1 or null).
 */
public abstract class TVKMediaPlayerMgrBase implements ITVKMediaPlayer {

    /**
     * Opening by video info is ignored, so nothing is opened and no event follows; a subclass that
     * plays this way must override it.
     */
    @Override
    public void openMediaPlayer(Context context, TVKUserInfo userInfo, TVKPlayerVideoInfo videoInfo, String definition, long startPosition, long endPosition) {
    }

    /**
     * Opening by file descriptor is ignored as well, and the descriptor is not closed here.
     */
    @Override
    public void openMediaPlayerByPfd(Context context, ParcelFileDescriptor pfd, long startPosition, long endPosition) {
    }

    @Override
    public void updateUserInfo(TVKUserInfo userInfo) {
    }

    @Override
    public void setNextLoopVideoInfo(TVKPlayerVideoInfo videoInfo, String definition) {
    }

    @Override
    public void setNextPlayerVideoInfo(TVKPlayerVideoInfo videoInfo) {
    }

    @Override
    public void onClickPause() {
    }

    @Override
    public void onClickPause(ViewGroup containerView) {
    }

    @Override
    public void seekForLive(long position) {
    }

    /**
     * Both definition switches, the reopen variant below and the audio-track switches leave the
     * stream that is playing untouched.
     */
    @Override
    public void switchDefinition(String definition) {
    }

    @Override
    public void switchDefinition(TVKUserInfo userInfo, TVKPlayerVideoInfo videoInfo, String definition) {
    }

    @Override
    public void switchDefinitionWithReopen(TVKUserInfo userInfo, TVKPlayerVideoInfo videoInfo, String definition) {
    }

    @Override
    public void switchAudioTrack(String audioTrack) {
    }

    @Override
    public void switchAudioTrack(TVKUserInfo userInfo, TVKPlayerVideoInfo videoInfo) {
    }

    @Override
    public void switchSubtitle(String language) {
    }

    @Override
    public void skipAd() {
    }

    @Override
    public void onSkipAdResult(boolean isSucceed) {
    }

    @Override
    public void setXYaxis(int type) {
    }

    @Override
    public void setVideoScaleParam(float scale) {
    }

    @Override
    public int captureImageInTime(int width, int height) throws IllegalAccessException {
        // A capture returns -1 without starting, and setOnCaptureImageListener keeps no listener,
        // so no capture result ever arrives from this class.
        return -1;
    }

    @Override
    public void pauseDownload() {
    }

    @Override
    public void resumeDownload() {
    }

    @Override
    public void saveReport() {
    }

    @Override
    public void onRealTimeInfoChange(int key, Object value) {
    }

    @Override
    public boolean onTouchEvent(View view, MotionEvent event) {
        // Returning false leaves the touch event unconsumed, so the view's own handling goes on.
        return false;
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Returning false likewise leaves the key event unconsumed.
        return false;
    }

    @Override
    public TVKNetVideoInfo getCurNetVideoInfo() {
        // Returns null, not an empty info object, so a caller must check for null before reading
        // it.
        return null;
    }

    @Override
    public int getBufferPercent() {
        // Buffer, played time, speed and rotation all answer 0, which cannot be told apart from a
        // real zero reading.
        return 0;
    }

    @Override
    public long getAdCurrentPosition() {
        return 0;
    }

    @Override
    public long getPlayedTime() {
        return 0;
    }

    @Override
    public int getDownloadSpeed(int type) {
        return 0;
    }

    @Override
    public int getVideoRotation() {
        return 0;
    }

    @Override
    public String getStreamDumpInfo() {
        // Returns null where ITVKPlayerBaseNew's default returns "", so callers that use both must
        // handle each case.
        return null;
    }

    @Override
    public String getHlsTagInfo(String tag) {
        return null;
    }

    /**
     * The four ad queries below all answer false, so a caller never waits for an ad or a mid-roll
     * page.
     */
    @Override
    public boolean isPlayingAD() {
        return false;
    }

    @Override
    public boolean isADRunning() {
        return false;
    }

    @Override
    public boolean isAdMidPagePresent() {
        return false;
    }

    @Override
    public void removeAdMidPagePresent() {
    }

    @Override
    public boolean isNeedPlayPostRollAd() {
        return false;
    }

    /**
     * Each listener setter from here to the end drops its listener without keeping it, so no
     * callback is ever made from this class.
     */
    @Override
    public void setOnPreAdListener(ITVKMediaPlayer.OnPreAdListener listener) {
    }

    @Override
    public void setOnMidAdListener(ITVKMediaPlayer.OnMidAdListener listener) {
    }

    @Override
    public void setOnPostRollAdListener(ITVKMediaPlayer.OnPostRollAdListener listener) {
    }

    @Override
    public void setOnAdClickedListener(ITVKMediaPlayer.OnAdClickedListener listener) {
    }

    @Override
    public void setOnAdCustomCommandListener(ITVKMediaPlayer.OnAdCustomCommandListener listener) {
    }

    @Override
    public void setOnScrollAdListener(ITVKMediaPlayer.OnScrollAdListener listener) {
    }

    @Override
    public void setOnPermissionTimeoutListener(ITVKMediaPlayer.OnPermissionTimeoutListener listener) {
    }

    @Override
    public void setOnCaptureImageListener(ITVKMediaPlayer.OnCaptureImageListener listener) {
    }

    @Override
    public void setOnGetUserInfoListener(ITVKMediaPlayer.OnGetUserInfoListener listener) {
    }

    @Override
    public void setOnLogoPositionListener(ITVKMediaPlayer.OnLogoPositionListener listener) {
    }

    /**
     * Size changes are reported only if a subclass overrides this and keeps the listener.
     */
    @Override
    public void setOnVideoSizeChangedListener(ITVKMediaPlayer.OnVideoSizeChangedListener listener) {
    }
}
