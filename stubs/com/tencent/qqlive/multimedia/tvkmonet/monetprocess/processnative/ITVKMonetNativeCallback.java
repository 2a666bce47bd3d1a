/*
 * Stand-in for the Monet engine's callback contract: what the engine calls on the Java side. It
 * asks for the next input frame (onUpdateTexImage, answering its pts in us), tells of its input
 * texture, of events (4: its render context, 5: a composition swapped in, with the widget's play
 * state and type) and hands out the processed frames in the data-out mode set (a texture or
 * pixels) and the widget's sound.
 */
package com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative;

public interface ITVKMonetNativeCallback {
    long onUpdateTexImage();

    void onTextureReady(int textureId);

    void onEvent(int msgType, long arg1, long arg2, Object data);

    void onAudioData(byte[] data, int length, byte[] name, int nameLength);

    void onAudioPcmData(byte[] pcmBuffer, int dataLen, int sampleRate, long channelLayout);

    void onVideoData(int texId, int width, int height, long pts);

    void onVideoData(byte[] data, int width, int height, int stride, int frameType, long pts);
}
