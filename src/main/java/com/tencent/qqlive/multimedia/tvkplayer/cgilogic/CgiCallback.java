package com.tencent.qqlive.multimedia.tvkplayer.cgilogic;

/**
 * What a video-info request (VodCgiFacade) tells the player side, and what it asks it about. The
 * facade has already dropped answers to any request but its current one.
 */
public interface CgiCallback {

    /** The video info, in the wrapper's getVideoInfo(). */
    void onSuccess(CgiResponseWrapper responseWrapper);

    /** The failure: its error type (the facade's code) and detail or extra. */
    void onFailure(CgiResponseWrapper responseWrapper);

    /**
     * These queries let the facade read the player's state. A callback with no playback behind it
     * may answer 0 or null.
     */
    long getPlayerBufferLength();

    long getCurrentPosition();

    int getCurrentPlayClipNo();

    long getAdvRemainTime();

    void onPlayError(int sessionId, int errorCode, String extraInfo);

    void onCurrentVideoAllDownloadFinish();

    void onLoopVideoStartPlay(String vid);

    void onLoopAdvStartPlay(String vid);

    Object onPlayCallback(int type, Object param1, Object param2, Object param3);

    String getPlayInfo(int key);
}
