package com.tencent.qqlive.multimedia.tvkplayer.backupapi;

import android.content.Context;

import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;

/** Gets a play URL of a video (e.g. with another audio track) without starting its playback. */
public interface ITVKUrlMgr {

    /** What the answer says beyond the URL. */
    class ExtraVideoInfo {
        public String[] backupUrls;
    }

    interface OnGetUrlListener {
        void onGetUrl(ITVKUrlMgr mgr, int id, String playUrl, ExtraVideoInfo extraVideoInfo, TVKNetVideoInfo info);

        /**
         * errorType is the facade's code, for example 10006 for an error from the proxy; id
         * matches the value getPlayInfo returned.
         */
        void onGetUrlFailed(ITVKUrlMgr mgr, int id, int errorType, int errorCode, Object extraInfo);
    }

    void setOnGetUrlListener(OnGetUrlListener listener);

    /** Starts the request; returns its id, which the listener's answer carries. */
    int getPlayInfo(Context context, TVKUserInfo userInfo, TVKPlayerVideoInfo videoInfo, String definition,
                    int format);
}
