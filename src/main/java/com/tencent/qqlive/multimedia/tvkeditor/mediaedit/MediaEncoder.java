/*
 * Declares an encoder that can be enabled, given an output path, size and trim range, and fed raw
 * video frames as ByteBuffers, raw audio as byte arrays, or already encoded data. flush completes
 * pending output, and EncodeEventListener reports events as an id with two ints and an object.
 */
package com.tencent.qqlive.multimedia.tvkeditor.mediaedit;

import java.nio.ByteBuffer;

public interface MediaEncoder {
    int setEnabled(boolean enable);

    int getStatus();

    void setOutputPath(String path);

    void setTrimRange(int options, int startTime, long duration, long reversePlayDuration);

    // video
    void setSize(int width, int height);

    int pushVideoFrame(ByteBuffer videoData, int arraySize, int length, int flags, long pts, int width, int height,
            int videoFormat);

    // audio raw
    int pushAudioFrame(byte[] data, int arraySize, int length, int flags, long pts, int channel, int sample,
            int bytePerSample);

    // encoded
    int pushEncodedData(byte[] CSD, int CSDLen, long CSDPts, int avType, int STreamID, int PesLen, int OffsetBytes,
            int Channel, long Pts);

    void flush();

    interface EncodeEventListener {
        void onEvent(int id, int arg1, int arg2, Object arg3);
    }
}
