/*
 * Stand-in for what the ad SDK's video ads (pre-roll, mid-roll, post-roll) have in common. The ad
 * service is not rebuilt and has no ad for any video: a request is answered the way an empty ad
 * answer comes back, later and on the asking thread's looper, and nothing is ever shown. Every
 * query says there is no ad: none ready, playing, paused or captured.
 */
package com.tencent.qqlive.multimedia.tvkplayer.videoad;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKVideoViewBase;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

abstract class VideoAdBase<L> {
    /** The code an empty ad answer carries: there is no error to tell of. */
    static final int NO_AD = 0;

    private volatile L listener;

    /**
     * Hands the answer to the listener set when it arrives, on the looper of the thread that
     * asked (the main looper if that thread has none); a listener dropped by then gets nothing.
     */
    static <T> void answerLater(final Supplier<T> listener, final Consumer<T> answer) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                T to = listener.get();
                if (to != null) {
                    answer.accept(to);
                }
            }
        });
    }

    void answerLater(Consumer<L> answer) {
        answerLater(new Supplier<L>() {
            @Override
            public L get() {
                return listener;
            }
        }, answer);
    }

    public void setListener(L listener) {
        this.listener = listener;
    }

    public void release() {
        listener = null;
    }

    public void setVideoView(ITVKVideoViewBase view) {
    }

    public void updateSurface(Object surface) {
    }

    public void onSurfaceCreated() {
    }

    public void onSurfaceDestroyed() {
    }

    public void updateUserInfo(TVKUserInfo userInfo) {
    }

    public boolean isAdReady() {
        return false;
    }

    public void start() {
    }

    public void pauseAd() {
    }

    public void setPaused(boolean paused) {
    }

    public void stopAd() {
    }

    public void closeAd() {
    }

    /** -1: no ad is playing. */
    public long getAdCurrentPosition() {
        return -1L;
    }

    public boolean isPlaying() {
        return false;
    }

    public boolean isPausing() {
        return false;
    }

    public boolean isContinuePlaying() {
        return false;
    }

    public boolean isAdMidPagePresent() {
        return false;
    }

    public void removeAdMidPagePresent() {
    }

    public void setOutputMute(boolean mute) {
    }

    public void setAudioGainRatio(float ratio) {
    }

    public boolean onKeyEvent(KeyEvent event) {
        return false;
    }

    public void updateAdParams(Map<String, Object> params) {
    }

    /** -1: no capture was started. */
    public int captureImageInTime(int width, int height) {
        return -1;
    }

    public boolean hasSkipWarner() {
        return false;
    }

    public void handleSkipWarner() {
    }
}
