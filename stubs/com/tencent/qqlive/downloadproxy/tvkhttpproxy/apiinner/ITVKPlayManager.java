/*
 * Stand-in for the download proxy's play-manager contract: a play task per video (its play id),
 * the video-info request it makes for the task, the URLs the player plays it from, and the
 * task's state.
 */
package com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner;

import android.content.Context;

import java.util.Map;

public interface ITVKPlayManager {

    /** Starts a task and asks the video-info service for the video; -1 when it cannot start. */
    int startOnlineOrOfflinePlay(Context context, int formatType, String cid, String vid, String format,
                                 boolean isNeedPay, boolean isPreload, int useCacheFlag, ITVKPlayListener listener,
                                 Map<String, String> paramsMap, Map<String, String> extraParamsMap);

    /** Starts a task that plays the given URL(s) ("url1;url2"). */
    int startDownloadUrlByProxy(Context context, int id, int viewType, int cid, String strVid, String videoPlayUrl,
                                ITVKPlayListener listener, Map<String, String> map);

    int StartPlayByUrl(int playType, int formatType, int dlType, String cid, String vid, int useCacheFlag,
                       boolean isNeedPay, String guid, int startTime, int endTime, String url);

    void stopPlay(int playId);

    void stopLivePlay(int playId);

    void setPlayListener(ITVKPlayListener listener);

    String buildPlayURLMP4(int playId, boolean isFirst);

    String buildCaptureImageURLMP4(int playId, boolean isCurrentPlay);

    String[] buildPlayURLMP4Back(int playId);

    void prepareMP4(int playId);

    String getCurrentPlayCDNURL(int playId);

    String getPlayErrorCodeStr(int playId);

    void setPlayingState(int playId, int state);

    void setRemainTime(int playId, int seconds);

    boolean isPermitForceOnline(int playId);

    int getPlayPropertyInfo(int playId, int key);

    void setPlayInfo(int playId, String key, String value);

    String getPlayInfo(int playId, String key);

    boolean isLocalVideo(int playId);

    int GetDownloadSpeed(int playId, int videoType);

    long getCurrentOffset(int playId);

    long getTotalOffset(int playId);

    /** The kind of download kit: 3 is the plain HTTP one. */
    int getDWType();

    int getAppCurrentSpeed();

    boolean isExistP2P();

    void pauseDownloadOn3G();

    void resumeDownloadOn3G();

    void setUserData(Map<String, Object> params);

    void setCookie(String cookie);

    void setOpenApi(String openId, String accessToken, String oauthConsumeKey, String pf);

    void setIsVip(boolean isVip);

    void setUpc(String upc);

    void setUpcState(int upcState);

    void pushEvent(int event);

    String getCurrentVersion();
}
