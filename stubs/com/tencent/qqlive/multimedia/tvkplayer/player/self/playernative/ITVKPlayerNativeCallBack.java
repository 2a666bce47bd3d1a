/*
 * Stand-in for the player core's native engine (no library here): what the engine calls back
 * into Java. Events carry an id and two values (the ids the player adapters read); frames, PCM,
 * decrypted reads, captures and capability questions have calls of their own.
 */
package com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative;

import android.graphics.Bitmap;

public interface ITVKPlayerNativeCallBack {
    void onEvent(int id, byte[] data, long param1, long param2);

    /** A YUV 4:2:0 frame; format is the output format asked for (2), rotation in degrees. */
    void onVideoData_YUV(byte[] y, byte[] u, byte[] v, int format, int isMultiPlaneYUV, int width, int height,
                         int rotation, long pts, int frameType);

    /** An RGB frame; format is the output format asked for (3, RGB565), rotation in degrees. */
    void onVideoData_RGB(byte[] data, int width, int height, int format, int rotation, long pts);

    void onVideoData_multitrack(TVKVideoFrameParams[] params, long pts, int count);

    /** 16-bit PCM. */
    void onAudioData_PCM(byte[] data, int channels, int sampleRate, long pts);

    void onSubtitleData(byte[] data, int trackId, int timeoutMs, byte[] extra, int size);

    void onMediaCodecFormatChange(int type, int param1, int param2, int param3, int param4, int param5, int param6);

    boolean allowAudioPassThrough(int codecId, int channelCount);

    long decryptIOOpen(String url);

    long decryptIORead(String url, byte[] buffer, int size, long offset);

    long decryptIOClose(String url);

    void onCaptureSucceed(int id, long positionMs, int width, int height, Bitmap bitmap, int costMs);

    void onCaptureFailed(int id, int errCode);

    /** Whether the decoder kind (1 software, 2 MediaCodec) may decode the codec at this size. */
    boolean getDecodeCap(int kind, int codecId, int width, int height);
}
