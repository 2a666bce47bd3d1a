/*
 * Works in two directions around the download proxy: the proxy's ITVKPlayListener calls are
 * forwarded to the inherited playListener, and the CgiCallback installed in the constructor turns
 * the facade's results into VodCallback calls. Answers that carry a play id first store it in the
 * inherited playId under this object's lock, and CgiCallback and getSessionId read it from there.
 * The VodCallback can be replaced or cleared at any time; every path reads it once and gives a
 * neutral value when it is null.
 */
package com.tencent.qqlive.multimedia.tvkplayer.logic;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.aidl.TVKCGIVideoInfo;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayListener;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.TVKPlayDataInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.CgiCallback;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.CgiResponseWrapper;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.VodCgiFacade;

/**
 * The listener the player manager hands the download proxy with its tasks: the proxy's answers go
 * through VodCgiFacade's parser and URL building and come out to the manager's VodCallback with
 * their task's play id. The manager runs several tasks through one listener (the video, a
 * definition switch, an audio track) and tells the answers apart by id itself, so each answer is
 * taken as the facade's current request.
 */
public class DownloadListener extends VodCgiFacade implements ITVKPlayListener {
    /**
     * Volatile because proxy threads read it while setCallback may replace it; each reader copies
     * it into a local first, so a clear between the null check and the call cannot cause a
     * NullPointerException.
     */
    private volatile VodCallback vodCallback;

    public DownloadListener(VodCallback vodCallback) {
        this.vodCallback = vodCallback;
        // Assigned to the inherited callback field, so the facade's results arrive at the methods
        // below.
        this.callback = new CgiCallback() {
            @Override
            public void onSuccess(CgiResponseWrapper responseWrapper) {
                VodCallback target = DownloadListener.this.vodCallback;
                if (target != null) {
                    target.onPlayInfoData(responseWrapper.getPlayId(), responseWrapper.getVideoInfo());
                }
            }

            @Override
            public void onFailure(CgiResponseWrapper responseWrapper) {
                VodCallback target = DownloadListener.this.vodCallback;
                if (target != null) {
                    // The error detail is preferred; the response's extra is passed only when the
                    // detail is null.
                    Object detail = responseWrapper.getErrorDetail() != null
                            ? responseWrapper.getErrorDetail() : responseWrapper.getExtra();
                    target.onPlayInfoError(responseWrapper.getPlayId(), responseWrapper.getErrorType(), detail);
                }
            }

            @Override
            public long getPlayerBufferLength() {
                VodCallback target = DownloadListener.this.vodCallback;
                // With no VodCallback the proxy gets 0 for buffer length, position, clip number
                // and ad time, and null from onPlayCallback and getPlayInfo.
                return target != null ? target.getPlayerBufferLength() : 0;
            }

            @Override
            public long getCurrentPosition() {
                VodCallback target = DownloadListener.this.vodCallback;
                return target != null ? target.getCurrentPosition() : 0;
            }

            @Override
            public int getCurrentPlayClipNo() {
                VodCallback target = DownloadListener.this.vodCallback;
                return target != null ? target.getCurrentPlayClipNo() : 0;
            }

            @Override
            public long getAdvRemainTime() {
                VodCallback target = DownloadListener.this.vodCallback;
                return target != null ? target.getAdvRemainTime() : 0;
            }

            @Override
            public void onPlayError(int sessionId, int errorCode, String extraInfo) {
                VodCallback target = DownloadListener.this.vodCallback;
                if (target != null) {
                    // Passes the session id it was given, not the playId field.
                    target.onPlayError(sessionId, errorCode, extraInfo);
                }
            }

            @Override
            public void onCurrentVideoAllDownloadFinish() {
                VodCallback target = DownloadListener.this.vodCallback;
                if (target != null) {
                    // Uses the playId field, not an argument: the synchronized
                    // onCurrentVideoAllDownloadFinish below stores the task's id just before
                    // forwarding.
                    target.onCurrentVideoAllDownloadFinish(playId);
                }
            }

            @Override
            public void onLoopVideoStartPlay(String vid) {
                VodCallback target = DownloadListener.this.vodCallback;
                if (target != null) {
                    target.onLoopVideoStartPlay(vid);
                }
            }

            @Override
            public void onLoopAdvStartPlay(String vid) {
                VodCallback target = DownloadListener.this.vodCallback;
                if (target != null) {
                    target.onLoopAdvStartPlay(vid);
                }
            }

            @Override
            public Object onPlayCallback(int type, Object param1, Object param2, Object param3) {
                VodCallback target = DownloadListener.this.vodCallback;
                return target != null ? target.onPlayCallback(type, param1, param2, param3) : null;
            }

            @Override
            public String getPlayInfo(int key) {
                VodCallback target = DownloadListener.this.vodCallback;
                return target != null ? target.getPlayInfo(key) : null;
            }
        };
    }

    /** A null callback (at release) silences the listener. */
    public void setCallback(VodCallback vodCallback) {
        this.vodCallback = vodCallback;
    }

    public void setListener(VodCallback vodCallback) {
        setCallback(vodCallback);
    }

    /** The answers carry the play id of their task. */
    @Override
    public int getSessionId() {
        // Returns the id of the latest answer that stored playId, so it changes with each
        // synchronized callback below.
        return playId;
    }

    @Override
    public synchronized void onPlayInfoSuccess(int playID, TVKCGIVideoInfo vinfo) {
        // Stored before forwarding, so anything reading playId during this call sees 17 when task
        // 17 answers, not an older task's id.
        playId = playID;
        playListener.onPlayInfoSuccess(playID, vinfo);
    }

    @Override
    public synchronized void onPlayInfoData(int playID, Object vinfo, TVKPlayDataInfo tvkPlayDataInfo) {
        playId = playID;
        playListener.onPlayInfoData(playID, vinfo, tvkPlayDataInfo);
    }

    @Override
    public synchronized void onPlayInfoError(int playID, String errorCodeStr, Object msg) {
        playId = playID;
        playListener.onPlayInfoError(playID, errorCodeStr, msg);
    }

    @Override
    public synchronized void onPlayError(int playID, int errorCode, String extraInfo) {
        // A failure stores its id too, so getSessionId follows an erroring task as it follows a
        // successful one.
        playId = playID;
        playListener.onPlayError(playID, errorCode, extraInfo);
    }

    @Override
    public synchronized void onCurrentVideoAllDownloadFinish(int playID) {
        playId = playID;
        playListener.onCurrentVideoAllDownloadFinish(playID);
    }

    @Override
    public void onCurrentPlayClipDownLoadFinish(int playID, int format) {
        playListener.onCurrentPlayClipDownLoadFinish(playID, format);
    }

    @Override
    public void onPlayProgress(long progressSec, long totalSec) {
        playListener.onPlayProgress(progressSec, totalSec);
    }

    @Override
    public long getPlayerBufferLength() {
        return playListener.getPlayerBufferLength();
    }

    @Override
    public long getCurrentPosition() {
        return playListener.getCurrentPosition();
    }

    @Override
    public int getCurrentPlayClipNo() {
        return playListener.getCurrentPlayClipNo();
    }

    @Override
    public long getAdvRemainTime() {
        return playListener.getAdvRemainTime();
    }

    @Override
    public void onCurrentPlayClipConnectFailed(int clipIdx) {
        // Clip connect results carry a clip index rather than a play id, so they leave playId
        // unchanged.
        playListener.onCurrentPlayClipConnectFailed(clipIdx);
    }

    @Override
    public void onCurrentPlayClipConnectSuccess(int clipIdx) {
        playListener.onCurrentPlayClipConnectSuccess(clipIdx);
    }

    @Override
    public void onLoopVideoStartPlay(String vid) {
        playListener.onLoopVideoStartPlay(vid);
    }

    @Override
    public void onLoopAdvStartPlay(String vid) {
        playListener.onLoopAdvStartPlay(vid);
    }

    @Override
    public void onPlayByUrlError(String url, String errorCode) {
        playListener.onPlayByUrlError(url, errorCode);
    }

    @Override
    public void onPlayRequestError(String url, int errorCode) {
        playListener.onPlayRequestError(url, errorCode);
    }

    @Override
    public Object onPlayCallback(int type, Object param1, Object param2, Object param3) {
        return playListener.onPlayCallback(type, param1, param2, param3);
    }

    @Override
    public void onCurrentPlayCDNURLCallBack(int playerID, String cdnURL) {
        playListener.onCurrentPlayCDNURLCallBack(playerID, cdnURL);
    }

    @Override
    public String getPlayInfo(int key) {
        return playListener.getPlayInfo(key);
    }
}
