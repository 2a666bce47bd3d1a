/*
 * Stand-in for the ad SDK's loop-play ad (the ad service is not rebuilt). Asked for the ads before
 * the next looped video, it answers as an empty ad answer does: onGetAdError, so the player
 * fetches the video itself. It never hands out an ad.
 */
package com.tencent.qqlive.multimedia.tvkplayer.videoad;

import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class OverlayAdController {

    public interface AdListener {
        void onReceivedAd(List<AdItem> list, long seekTime);

        void onGetAdError(int errCode, boolean isLoopRequest);

        Object onAdCustomCommand(String command, Object param);
    }

    private volatile AdListener listener;

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(TVKPlayerVideoInfo videoInfo, String definition, TVKUserInfo userInfo) {
        VideoAdBase.answerLater(new Supplier<AdListener>() {
            @Override
            public AdListener get() {
                return listener;
            }
        }, new Consumer<AdListener>() {
            @Override
            public void accept(AdListener listener) {
                listener.onGetAdError(VideoAdBase.NO_AD, true);
            }
        });
    }

    public void updateAdParams(Map<String, Object> params) {
    }
}
