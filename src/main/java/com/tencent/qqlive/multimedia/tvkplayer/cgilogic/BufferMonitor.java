package com.tencent.qqlive.multimedia.tvkplayer.cgilogic;

import android.content.Context;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayListener;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;

import java.util.Map;

/**
 * The player's side of one download-proxy play task (VodCgiFacade): its state, the URLs to play
 * it from and what the proxy knows of its download.
 */
public interface BufferMonitor {

    /**
     * Each method here acts on the single task this monitor tracks; isCurrentRequest tells answers
     * to that task apart from stale ones.
     */
    void stopPlay();

    /** Whether the response answers the task started last. */
    boolean isCurrentRequest(CgiResponseWrapper responseWrapper);

    void setPlayingState(int state);

    void setUserData(Map<String, Object> params);

    void pauseDownload();

    void resumeDownload();

    int getDownloadSpeed(int videoType);

    int getDwType();

    long getCurrentOffset();

    long getTotalOffset();

    String buildPlayUrl(boolean isFirst);

    String buildCaptureImageUrl(boolean isCurrentPlay);

    String[] buildPlayUrlBackups();

    void prepareMp4();

    String getCurrentCdnUrl();

    String getPlayErrorCode();

    void setRemainTime(int seconds);

    boolean isPermitForceOnline();

    int getPlayPropertyInfo(int key);

    void setPlayInfo(String json, String vid);

    String getPlayInfo2(String vid);

    int startDownloadUrlByProxy(Context context, int id, int viewType, int cid, String strVid, String videoPlayUrl,
                                ITVKPlayListener listener, Map<String, String> map);

    boolean isLocalVideo();

    int getAppCurrentSpeed();

    /**
     * The direct request; its answer comes back through the callback's onSuccess or onFailure.
     */
    boolean requestVideoInfo(Context context, TVKPlayerVideoInfo videoInfo, CgiRequestParams cgiUrlParams,
                             CgiCallback callback);
}
