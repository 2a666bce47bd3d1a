/*
 * Stand-in for the download proxy's listener contract: what the proxy calls back on the player
 * side for one play task (its play id), and what it asks the player about.
 */
package com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.aidl.TVKCGIVideoInfo;

public interface ITVKPlayListener {

    /** The video info the proxy parsed itself. */
    void onPlayInfoSuccess(int playID, TVKCGIVideoInfo vinfo);

    /** The video-info service's answer as the proxy got it (its text, or a jce response). */
    void onPlayInfoData(int playID, Object vinfo, TVKPlayDataInfo tvkPlayDataInfo);

    void onPlayInfoError(int playID, String errorCodeStr, Object msg);

    void onPlayProgress(long progressSec, long totalSec);

    long getPlayerBufferLength();

    long getCurrentPosition();

    int getCurrentPlayClipNo();

    long getAdvRemainTime();

    void onCurrentPlayClipDownLoadFinish(int playID, int format);

    void onCurrentPlayClipConnectFailed(int clipIdx);

    void onCurrentPlayClipConnectSuccess(int clipIdx);

    void onPlayError(int playID, int errorCode, String extraInfo);

    void onCurrentVideoAllDownloadFinish(int playID);

    void onLoopVideoStartPlay(String vid);

    void onLoopAdvStartPlay(String vid);

    void onPlayByUrlError(String url, String errorCode);

    void onPlayRequestError(String url, int errorCode);

    Object onPlayCallback(int type, Object param1, Object param2, Object param3);

    void onCurrentPlayCDNURLCallBack(int playerID, String cdnURL);

    String getPlayInfo(int key);
}
