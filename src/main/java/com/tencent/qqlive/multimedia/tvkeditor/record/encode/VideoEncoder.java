/*
 * Contract for a video encoder: a listener for failure, finish and ready events, and a listener
 * that receives encoded output with offset, size, pts and flags. It also declares lifecycle,
 * frame-queueing and output-draining methods, with drainOutput told whether the stream has ended.
 */
package com.tencent.qqlive.multimedia.tvkeditor.record.encode;

import java.nio.ByteBuffer;

public interface VideoEncoder {

    interface EncoderEventListener {
        void onFailed(int errorCode);

        void onFinished();

        void onReady();

    }

    // receives the encoder's output buffers
    interface EncodedBufferListener {
        void onEncodedBuffer(ByteBuffer bb, int offset, int size, long pts, int flags);
    }

    void setInputCallback(EncodeTypes.VideoFrame callback);

    void prepare(EncodeTypes.EncoderConfig config);

    void encodeAudio(EncodeTypes.AudioFrame frame);

    void setEventListener(EncoderEventListener listener);

    void stop();

    void release();

    void queueFrame(EncodeTypes.FrameInfo frameInfo);

    void start();

    int drainOutput(boolean endOfStream);


}
