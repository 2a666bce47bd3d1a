/*
 * Stand-in for the ad SDK's pre-roll ad (the ad service is not rebuilt). Asked for the ad before a
 * video, it answers as an empty ad answer does: onGetAdError with no error code, so the player
 * goes on to the video. It preloads nothing and never plays an ad.
 */
package com.tencent.qqlive.multimedia.tvkplayer.videoad;

import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;

import java.util.HashMap;
import java.util.function.Consumer;

public class PreAdManager extends VideoAdBase<PreAdManager.PreAdListener> {

    public interface PreAdListener {
        void onReceivedAd(long allDuration);

        void onAdCompletion(int playDuration);

        void onGetAdError(int error, boolean isVip, boolean noErrorCode);

        void onPlayAdError(int error, int midAdType);

        boolean isNeedPlayAd();

        void onAdPrepared(long allDuration);

        void onAdStarted();

        void onClickSkip(int skipType, boolean isSkipDirect, boolean isWarnerVideo, int playTime);

        void onReturnClick(int clickType);

        void onFullScreenClick();

        void onExitFullScreenClick();

        void onAdDownloadDone();

        void onAdEvent(int event, int arg);

        void onReceivedUrlTypes(HashMap<Integer, Object> urlTypeMap);

        void onWarnerTipClick();

        void onAdPreparing();

        void onLandingViewClosed();

        void onFinishAd(int errCode);

        void onSwitchAd(int what, Object extraObj, Object extraObj2);

        Object onCustomCommand(String action, Object param);
    }

    public void setAdListener(PreAdListener listener) {
        setListener(listener);
    }

    public void setSkipAdFlag(boolean mute) {
        setOutputMute(mute);
    }

    public void loadAd(TVKPlayerVideoInfo videoInfo, String definition, TVKUserInfo userInfo) {
        answerLater(new Consumer<PreAdListener>() {
            @Override
            public void accept(PreAdListener listener) {
                listener.onGetAdError(NO_AD, false, true);
            }
        });
    }

    public void preloadAd(TVKPlayerVideoInfo videoInfo, String definition, TVKUserInfo userInfo) {
    }

    /** No request reached an ad server, so there is no request id. */
    public String getRequestId() {
        return "";
    }

    public boolean isAdPrepared() {
        return false;
    }

    public long getAdDuration() {
        return 0L;
    }

    public void setUserInfo(TVKUserInfo userInfo) {
        updateUserInfo(userInfo);
    }

    public void onPlayerError() {
    }

    public void stop() {
    }

    @Override
    public void stopAd() {
        stop();
    }

    public void stopOnTimeout() {
        stop();
    }

    public void close() {
        closeAd();
    }
}
