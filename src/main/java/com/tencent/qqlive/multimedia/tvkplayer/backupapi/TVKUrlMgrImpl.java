/*
 * Fetches a video's play URL without a player, through the download-proxy request flow of
 * VodCgiFacade. getPlayInfo sets the user and starts the request with one shared callback, which
 * forwards only success and failure to the registered OnGetUrlListener. The callback answers every
 * player-side query with 0, null or nothing, since no playback exists. The listener field is
 * volatile and read once per answer, so it can be replaced or cleared from another thread while a
 * request is running; an answer that finds no listener is dropped.
 */
package com.tencent.qqlive.multimedia.tvkplayer.backupapi;

import android.content.Context;

import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.CgiCallback;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.CgiResponseWrapper;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.VodCgiFacade;

/**
 * Asks the video info of a video through the download proxy (VodCgiFacade) and hands its play URL
 * to the listener; the player uses it for the URL of another audio track ("track" in the
 * request's parameters).
 */
public class TVKUrlMgrImpl extends VodCgiFacade implements ITVKUrlMgr {
    private volatile OnGetUrlListener listener;

    private final CgiCallback cgiCallback = new CgiCallback() {
        @Override
        public void onSuccess(CgiResponseWrapper responseWrapper) {
            // Copying the volatile field to a local means a concurrent setOnGetUrlListener(null)
            // between the check and the call cannot cause a NullPointerException.
            OnGetUrlListener target = listener;
            if (target != null) {
                TVKVideoInfo info = responseWrapper.getVideoInfo();
                ExtraVideoInfo extra = new ExtraVideoInfo();
                // Handed on as the info holds it, which may be null if setBackupUrls was never
                // called on it.
                extra.backupUrls = info.getBackupUrls();
                target.onGetUrl(TVKUrlMgrImpl.this, responseWrapper.getPlayId(), info.getPlayUrl(), extra, info);
            }
        }

        @Override
        public void onFailure(CgiResponseWrapper responseWrapper) {
            OnGetUrlListener target = listener;
            if (target != null) {
                Object extra = responseWrapper.getExtra();
                // The error code is the extra only when it is an Integer, else 0. The extra info
                // is the ErrorDetail when there is one, else the raw extra. For example, extra
                // 1401 with no detail gives code 1401 and extra info 1401.
                target.onGetUrlFailed(TVKUrlMgrImpl.this, responseWrapper.getPlayId(), responseWrapper.getErrorType(),
                        extra instanceof Integer ? (Integer) extra : 0,
                        responseWrapper.getErrorDetail() != null ? responseWrapper.getErrorDetail() : extra);
            }
        }

        @Override
        public long getPlayerBufferLength() {
            // With no player, buffer length, position, clip number and ad time all report 0.
            return 0;
        }

        @Override
        public long getCurrentPosition() {
            return 0;
        }

        @Override
        public int getCurrentPlayClipNo() {
            return 0;
        }

        @Override
        public long getAdvRemainTime() {
            return 0;
        }

        // Play events mean nothing for a URL-only request and are ignored.
        @Override
        public void onPlayError(int sessionId, int errorCode, String extraInfo) {
        }

        @Override
        public void onCurrentVideoAllDownloadFinish() {
        }

        @Override
        public void onLoopVideoStartPlay(String vid) {
        }

        @Override
        public void onLoopAdvStartPlay(String vid) {
        }

        // Returns null so the facade gets no player-side value.
        @Override
        public Object onPlayCallback(int type, Object param1, Object param2, Object param3) {
            return null;
        }

        @Override
        public String getPlayInfo(int key) {
            return null;
        }
    };

    @Override
    public void setOnGetUrlListener(OnGetUrlListener listener) {
        // Applies to every answer that arrives after this write, including answers to requests
        // already started.
        this.listener = listener;
    }

    @Override
    public int getPlayInfo(Context context, TVKUserInfo userInfo, TVKPlayerVideoInfo videoInfo, String definition,
                           int format) {
        // The user is set before the request starts, so it applies to this request.
        setUserInfo(userInfo);
        // Each request of this instance reports through the same callback and listener; the id in
        // the answer tells the requests apart.
        startPlayWithFormatId(context, format, videoInfo, definition, null, cgiCallback);
        return playId;
    }

    /**
     * Returns the same playId value that getPlayInfo returns, so the session id and the listener's
     * id agree.
     */
    @Override
    public int getSessionId() {
        return playId;
    }
}
