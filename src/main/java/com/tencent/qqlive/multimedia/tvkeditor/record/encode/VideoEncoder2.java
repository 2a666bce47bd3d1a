/*
 * Drives a surface-input MediaCodec encoder. configure builds the format from the request's
 * config, creates the codec and its input surface, and keeps the request's callback. After start,
 * frames drawn onto the surface get encoded, and drainEncoder pulls finished buffers out to that
 * callback. To finish, call signalEndOfStream, then drainEncoder(true) until the end-of-stream
 * buffer, then stop and release. configure must come first, since it is the only place codec and
 * listener are set.
 */
package com.tencent.qqlive.multimedia.tvkeditor.record.encode;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The device's H.264 encoder (MediaCodec) fed through its input surface: HwVideoEncoder draws each
 * frame there, and the encoded buffers go to the request's listener.
 */
@TargetApi(18)
public class VideoEncoder2 {
    private static final String MIME = "video/avc";

    private MediaCodec codec;
    private Surface inputSurface;
    private VideoEncoder.EncodedBufferListener listener;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public void configure(HwVideoEncoder.EncodeRequest request) throws IOException {
        EncodeTypes.EncoderConfig config = request.config;
        MediaFormat format = MediaFormat.createVideoFormat(MIME, config.width, config.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.frameRate);
        // The gop is in frames; the codec takes seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, Math.max(1, config.gopSize / Math.max(1, config.frameRate)));
        listener = request.callback;
        codec = MediaCodec.createEncoderByType(MIME);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = codec.createInputSurface();
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public void start() {
        codec.start();
    }

    public void stop() {
        codec.stop();
    }

    public void release() {
        codec.release();
        if (inputSurface != null) {
            inputSurface.release();
        }
    }

    public void signalEndOfStream() {
        codec.signalEndOfInputStream();
    }

    /** Hands each encoded buffer ready (its valid bytes between position and limit) to the listener. */
    public void drainEncoder(boolean endOfStream) {
        while (true) {
            // When ending, each call waits up to 10 ms (10000 us) for a buffer; otherwise it polls
            // without waiting. Either way the method returns once nothing is ready, and when
            // ending this can happen before the end-of-stream buffer has arrived.
            int index = codec.dequeueOutputBuffer(info, endOfStream ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
            if (index < 0) {
                // The other negative codes (format or buffers changed) carry no data, so the loop
                // asks again.
                continue;
            }
            ByteBuffer buffer = codec.getOutputBuffer(index);
            if (buffer != null && info.size > 0) {
                buffer.position(info.offset);
                buffer.limit(info.offset + info.size);
                listener.onEncodedBuffer(buffer, info.offset, info.size, info.presentationTimeUs, info.flags);
            }
            // Every dequeued buffer goes back to the codec, whether it held data or not.
            codec.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return;
            }
        }
    }
}
