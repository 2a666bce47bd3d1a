/*
 * Stand-in for the ad SDK's factory of loop-play ads (the ad service is not rebuilt): it makes the
 * stand-in OverlayAdController, which has no ad.
 */
package com.tencent.qqlive.multimedia.tvkplayer.videoad;

import android.content.Context;

import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKVideoViewBase;

public class LoopAdFactory {

    public static OverlayAdController createLoopAd(Context context, ITVKVideoViewBase videoView) {
        return new OverlayAdController();
    }
}
