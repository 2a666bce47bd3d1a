/*
 * Stand-in for the native transcoder's callback contract (no library here): what the engine calls
 * on its own thread.
 */
package com.tencent.qqlive.multimedia.tvkeditor.mediaedit.transcodernative;

import com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative.TVKVideoFrameParams;

public interface ITVKTranscoderNativeCallback {
    void onVideoData_YUV(byte[] dataY, byte[] dataU, byte[] dataV, int strideY, int strideU, int strideV,
                         int width, int height, long pts, int insize);

    void onVideoData_multitrack(TVKVideoFrameParams[] paramsArray, long pts, int insize);

    void onEvent(int event, byte[] data, long param1, long param2);
}
