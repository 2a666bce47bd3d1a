/*
 * Stand-in for the ad SDK's mid-roll ad, the one that pauses the video (the ad service is not
 * rebuilt). Asked for the ad at a break, it answers as an empty ad answer does: onGetMidAdError,
 * so the video plays on. It never counts down or plays an ad.
 */
package com.tencent.qqlive.multimedia.tvkplayer.videoad;

import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;

import java.util.List;
import java.util.function.Consumer;

public class PauseAdManager extends VideoAdBase<PauseAdManager.MidRollAdListener> {

    public interface MidRollAdListener {
        void onReceivedMidAd(List<String> urls, long duration, long countdown);

        void onGetMidAdError(int errorCode, boolean isContinuous);

        void onPlayMidAdError(int errorCode, int playAdType);

        void onMidAdPrepared(long countdown, long duration);

        void onMidAdCountdown(long countdown);

        void onAdCountDownCompletion();

        void onMidAdCompletion(int playAdType);

        void onMidAdStartPlay();

        void onAdNotify();

        void onClickSkip(int id, boolean isSkipDirect, boolean isWarnerVideo);

        void onReturnClick(int playAdType);

        void onFullScreenClick();

        void onExitFullScreenClick();

        void onWarnerTipClick();

        void onLandingViewClosed();

        Object onCustomCommand(String command, Object arg);
    }

    public void loadAd(int instanceBy, TVKPlayerVideoInfo videoInfo, String definition,
                       TVKUserInfo userInfo, Object extra) {
        answerLater(new Consumer<MidRollAdListener>() {
            @Override
            public void accept(MidRollAdListener listener) {
                listener.onGetMidAdError(NO_AD, false);
            }
        });
    }

    /** No ad holds the video back. */
    public boolean canResumeVideo() {
        return true;
    }

    public long getCountdown() {
        return 0L;
    }

    public long getMidAdInfo() {
        return getCountdown();
    }
}
