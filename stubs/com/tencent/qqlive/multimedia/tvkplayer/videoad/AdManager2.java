/*
 * Stand-in for the ad SDK's post-roll ad (the ad service is not rebuilt). Asked for the ad after a
 * video, it answers as an empty ad answer does: onGetAdError, so the player completes the video
 * without an ad. It says it has no ad and never plays one.
 */
package com.tencent.qqlive.multimedia.tvkplayer.videoad;

import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;

import java.util.function.Consumer;

public class AdManager2 extends VideoAdBase<AdManager2.PostAdListener> {

    public interface PostAdListener {
        void onReturnClick(int playAdType);

        void onReceivedAd(int taskId);

        void onPlayAdError(int errorCode, int playAdType);

        void onGetAdError(int errorCode);

        void onFullScreenClick();

        void onExitFullScreenClick();

        void onClickSkip(int id, boolean isSkipDirect, boolean isWarnerVideo, int errorCode);

        void onAdNotify();

        void onAdPrepared(long duration);

        void onAdCompletion(int playAdType);

        void onWarnerTipClick();

        void onAdPreparing();

        void onLandingViewClosed();

        Object onCustomCommand(String command, Object arg);
    }

    public void setAdListener(PostAdListener listener) {
        setListener(listener);
    }

    public void setAdSkip(boolean mute) {
        setOutputMute(mute);
    }

    public void loadAd(TVKPlayerVideoInfo videoInfo, String definition, TVKUserInfo userInfo) {
        loadAd();
    }

    public void loadAd() {
        answerLater(new Consumer<PostAdListener>() {
            @Override
            public void accept(PostAdListener listener) {
                listener.onGetAdError(NO_AD);
            }
        });
    }

    public void onVideoComplete() {
    }

    public boolean hasAd() {
        return false;
    }

    public long getAdDuration() {
        return 0L;
    }

    public long getRemainTime() {
        return 0L;
    }

    public void setUserInfo(TVKUserInfo userInfo) {
        updateUserInfo(userInfo);
    }

    public void play() {
        start();
    }

    public void startAd() {
        start();
    }

    public void close() {
        closeAd();
    }
}
