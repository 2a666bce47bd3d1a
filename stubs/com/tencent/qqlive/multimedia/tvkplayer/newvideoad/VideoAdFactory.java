/*
 * Stand-in for the ad SDK's factory of video ads (the ad service is not rebuilt). It makes the
 * stand-in pre-roll, mid-roll and post-roll ads, which answer every request with no ad. It makes
 * no ad manager (ITVKAdMgr): with no ads there is no mid-roll break or pause ad to announce, and
 * the player goes the way it goes without a manager.
 */
package com.tencent.qqlive.multimedia.tvkplayer.newvideoad;

import android.content.Context;

import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKVideoViewBase;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdManager2;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PauseAdManager;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PreAdManager;

public class VideoAdFactory {

    public static PreAdManager createPreAdManager(Context context, ITVKVideoViewBase videoView,
                                                  int playType) {
        return new PreAdManager();
    }

    public static PreAdManager createAdManager(Context context, ITVKVideoViewBase videoView,
                                               int playType) {
        return createPreAdManager(context, videoView, playType);
    }

    public static AdManager2 createAdManager(Context context, ITVKVideoViewBase videoView) {
        return new AdManager2();
    }

    public static PauseAdManager createMidAd(Context context, ITVKVideoViewBase videoView,
                                             boolean isFullScreen, int adStatus, boolean loadAd) {
        return new PauseAdManager();
    }

    public static ITVKAdMgr createAdMgr(Context context, ITVKVideoViewBase videoView) {
        return null;
    }
}
