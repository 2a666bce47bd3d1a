package com.tencent.qqlive.multimedia.tvkplayer.logic;

import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;

/**
 * What the player manager hears of its download-proxy tasks through a DownloadListener, each with
 * the task's play id (the manager tells its tasks apart itself), and what the proxy asks it.
 */
public interface VodCallback {

    /**
     * id is the play id the task was started with; data for an id the manager no longer plays
     * belongs to an older task.
     */
    void onPlayInfoData(int id, TVKVideoInfo info);

    /** code is the video-info error type (10006, 10007, ...); obj its ErrorDetail or extra. */
    void onPlayInfoError(int id, int code, Object obj);

    long getCurrentPosition();

    long getPlayerBufferLength();

    int getCurrentPlayClipNo();

    long getAdvRemainTime();

    /**
     * returnID is a task's play id, like id above.
     */
    void onPlayError(int returnID, int what, String extra);

    void onCurrentVideoAllDownloadFinish(int returnId);

    void onLoopVideoStartPlay(String videoId);

    void onLoopAdvStartPlay(String videoId);

    Object onPlayCallback(int msgCode, Object arg1, Object arg2, Object arg3);

    String getPlayInfo(int type);
}
