/*
 * Stand-in for the callback of the player's native subtitle reader (the native library is not
 * here): how a subtitle load started with TVKSubtitleNative.initSubtitle ends.
 */
package com.tencent.qqlive.multimedia.tvkplayer.player.self.tvsubtitlenative;

public interface ITVKSubtitleNativeCallBack {
    void onSuccessLoaded(long id, String message);

    void onFailedLoaded(long id, String message, int errorCode);
}
