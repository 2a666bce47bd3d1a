package com.tencent.qqlive.multimedia.tvkmonet.monetprocess;

/**
 * What the engine hands out through MonetProcessMgr.setCallback: processed frames (pixels or a
 * texture, once a data-out mode is set), widget events and the widget's sound. MonetProcessMgr
 * forwards under the engine's names (onEvent, onAudioData, onAudioPcmData, onVideoData), which
 * call the recorder's names with the arguments as they come.
 */
public interface MonetCallback
{
    void onPixelData(byte[] data, int width, int height, int stride, int frameType, long pts);

    void onTextureData(int texId, int width, int height, long pts);

    void onWidgetEvent(int cmd, long arg1, long arg2, Object data);

    void onSoundLoad(byte[] data, int length, byte[] name, int nameLength);

    void onPcmData(byte[] pcmBuffer, int dataLen, int sampleRate, long channelLayout);

    /**
     * The engine-name defaults forward one to one, so implementing the five methods above is
     * enough.
     */
    default void onEvent(int cmd, long arg1, long arg2, Object data)
    {
        onWidgetEvent(cmd, arg1, arg2, data);
    }

    default void onAudioData(byte[] data, int length, byte[] name, int nameLength)
    {
        onSoundLoad(data, length, name, nameLength);
    }

    default void onAudioPcmData(byte[] pcmBuffer, int dataLen, int sampleRate, long channelLayout)
    {
        onPcmData(pcmBuffer, dataLen, sampleRate, channelLayout);
    }

    /**
     * Two overloads under one engine name: a texture id, or pixel bytes with stride and frame
     * type.
     */
    default void onVideoData(int texId, int width, int height, long pts)
    {
        onTextureData(texId, width, height, pts);
    }

    default void onVideoData(byte[] data, int width, int height, int stride, int frameType, long pts)
    {
        onPixelData(data, width, height, stride, frameType, pts);
    }
}
