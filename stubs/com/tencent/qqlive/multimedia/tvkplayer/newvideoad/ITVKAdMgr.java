/*
 * Stand-in for the ad SDK's ad manager contract (the ad service is not rebuilt): the manager that
 * would watch the playback and announce mid-roll breaks and pause ads to its listener. The
 * stand-in VideoAdFactory makes none, so nothing is ever announced.
 */
package com.tencent.qqlive.multimedia.tvkplayer.newvideoad;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKVideoViewBase;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.newvideoad.data.MidAdBreak;

import java.util.List;
import java.util.Map;

public interface ITVKAdMgr {

    enum AdEvent {
        AD_EVENT_RECEIVE_AD
    }

    enum AdType {
        VIDEO_AD_TYPE_PRE,
        VIDEO_AD_TYPE_MID,
        VIDEO_AD_TYPE_PAUSE
    }

    interface AdMgrListener {
        void onAdEvent(AdEvent event, AdType adType, int arg1, int arg2, Object obj);

        void onContentPause(AdType adType);

        void onContentResume(AdType adType);

        void onContentPauseRequest(AdType adType);

        void onContentResumeRequest(AdType adType);

        long getContentPositionMs(AdType adType);

        Object onCustomCommand(AdType adType, String type, Object parameter);

        void onReceivedMidAdBreakTime(List<MidAdBreak> breaks);
    }

    void setAdMgrListener(AdMgrListener listener);

    default void setListener(AdMgrListener listener) {
        setAdMgrListener(listener);
    }

    void setPlayInfo(TVKPlayerVideoInfo videoInfo, String definition, TVKUserInfo userInfo);

    void updateVideoInfo(TVKPlayerVideoInfo videoInfo);

    void updateUserInfo(TVKUserInfo userInfo);

    void updateDefinition(String definition);

    void updateAdParams(Map<String, Object> params);

    void setVideoView(ITVKVideoViewBase videoView);

    int getAdState(AdType adType);

    boolean isAdMidPagePresent();

    void removeAdMidPagePresent();

    boolean onTouchEvent(View view, MotionEvent event);

    boolean onKeyEvent(KeyEvent event);

    void reset();

    void stop();

    void release();
}
