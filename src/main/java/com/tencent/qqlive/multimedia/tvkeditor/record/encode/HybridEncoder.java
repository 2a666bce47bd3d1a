/*
 * Combines a software MediaEncoder, which is given the output path, with an optional hardware
 * video encoder behind the VideoEncoder interface. prepare configures the soft encoder from player
 * settings and the config, then tries to build the hardware encoder; hardware output returns
 * through onEncodedBuffer and is pushed into the soft encoder. Raw video frames reach the soft
 * encoder only while no hardware encoder exists, and audio always goes to it. Calls run prepare,
 * start, frame and audio input, stop, release; most failures reset both encoders and throw
 * TVKRecordException, but a hardware failure in prepare or start only drops the mode to soft.
 */
package com.tencent.qqlive.multimedia.tvkeditor.record.encode;

import android.content.Context;
import android.util.Log;

import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkeditor.mediaedit.MediaEncoder;
import com.tencent.qqlive.multimedia.tvkeditor.mediaedit.TVKMediaEncoderAdapter;
import com.tencent.qqlive.multimedia.tvkeditor.record.api.ITVKMediaRecordError;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class HybridEncoder implements VideoEncoder, VideoEncoder.EncodedBufferListener {
    private static final String TAG = "MediaPlayerMgr[TVKMediaEncoder.java]";

    /**
     * Null when hardware encoding was not requested, failed to prepare or start, or was reset;
     * while it is non-null, raw frames from setInputCallback are ignored.
     */
    private HwVideoEncoder mediaCodecEncoder = null;
    /**
     * Created in prepare and set to null by reset and release; every use checks for null, so calls
     * after a reset do nothing instead of throwing, and drainOutput returns -1.
     */
    private MediaEncoder encoder = null;
    /**
     * Kept as a field so the soft encoder's events are routed to this instance's callback and
     * reset.
     */
    private SoftEncoderListener listener;
    private Context context = null;
    private VideoEncoder.EncoderEventListener callback = null;
    /**
     * Starts as hardware, so getMode reports hardware before prepare; it becomes soft on request
     * or on any hardware prepare or start failure, and reset does not change it.
     */
    private int mode = EncodeTypes.EncodeMode.MODE_HARDWARE;

    public HybridEncoder(Context context) {
        this.context = context;
    }

    @Override
    public void prepare(EncodeTypes.EncoderConfig config) {
        // The adapter receives this listener in its constructor, so it has to exist first.
        listener = new SoftEncoderListener();
        encoder = new TVKMediaEncoderAdapter(context, listener);
        encoder.setTrimRange(45,
                TVKMediaPlayerConfig.PlayerConfig.max_play_timeout.getValue() * 1000,
                TVKMediaPlayerConfig.PlayerConfig.max_retry_times.getValue(), 0);
        encoder.setSize(3, 9);
        encoder.setSize(1, TVKMediaPlayerConfig.PlayerConfig.min_buffering_time.getValue());
        encoder.setSize(2, TVKMediaPlayerConfig.PlayerConfig.max_buffering_time.getValue());
        encoder.setSize(6, TVKMediaPlayerConfig.PlayerConfig.primary_url_retry_times.getValue());
        encoder.setSize(7, TVKMediaPlayerConfig.PlayerConfig.bak_url_retry_times.getValue());
        encoder.setSize(8, TVKMediaPlayerConfig.PlayerConfig.max_retry_times_once.getValue());

        if (TVKMediaPlayerConfig.PlayerConfig.is_calculate_sample_diff.getValue()) {
            encoder.setSize(40, 1);
        }
        if (TVKMediaPlayerConfig.PlayerConfig.enable_multi_decode_thread.getValue()) {
            encoder.setSize(18, 1);
        }
        // The config feeds only these keys: width to 504, height to 505, bitrate to 503, frame
        // rate to 506 and audio bitrate to 509; the other keys get player config values or fixed
        // numbers.
        encoder.setSize(504, config.width);
        encoder.setSize(505, config.height);
        encoder.setSize(500, 1);
        encoder.setSize(501, 7);

        encoder.setSize(502, 30);
        encoder.setSize(503, config.bitrate);
        encoder.setSize(506, config.frameRate);
        encoder.setSize(507, 101);
        encoder.setSize(508, 41);
        encoder.setSize(509, config.audioBitrate);

        encoder.setSize(510, 2);
        encoder.setTrimRange(511, 0, 3, 0);
        encoder.setSize(512, 44100);
        encoder.setSize(519, 1);
        encoder.setSize(518, 6);
        encoder.setSize(77, 1);

        if (TVKMediaPlayerConfig.PlayerConfig.audio_processing_enable_neon.getValue()) {
            encoder.setSize(87, 1);
        } else {
            encoder.setSize(87, 0);
        }

        // Both streams give 2, video only 0, audio only 1; with neither enabled key 520 is left
        // unset.
        if (config.enableVideo && config.enableAudio) {
            encoder.setSize(520, 2);
        } else if (config.enableVideo) {
            encoder.setSize(520, 0);
        } else if (config.enableAudio) {
            encoder.setSize(520, 1);
        }

        Map map = new HashMap();
        map.put("encode_mode", "encode_mode_best");


        // Failing to set the output path is fatal: both encoders are reset and a prepare-failed
        // exception is thrown, so no hardware encoder is attempted.
        try {
            encoder.setOutputPath(config.outputPath);

        } catch (Throwable e) {
            Logger.e(TAG, "x264 encoder prepare, exception happen :" + e.getMessage());
            reset();
            throw new TVKRecordException(ITVKMediaRecordError.MEDIA_RECORD_MODEL_ENCODER_ERROR,
                    ITVKMediaRecordError.MEDIA_RECORD_X264_PREPARE_FAILED_ERROR, e);
        }

        try {
            // MODE_NONE counts as hardware; the request carries this instance as the listener,
            // which is how encoded packets come back through onEncodedBuffer.
            if (config.encoderType == EncodeTypes.EncodeMode.MODE_HARDWARE || config.encoderType == EncodeTypes.EncodeMode.MODE_NONE) {
                mode = EncodeTypes.EncodeMode.MODE_HARDWARE;
                mediaCodecEncoder = new HwVideoEncoder();
                HwVideoEncoder.EncodeRequest request = new HwVideoEncoder.EncodeRequest(config, this);
                mediaCodecEncoder.prepare(request);
            } else {
                mode = EncodeTypes.EncodeMode.MODE_SOFT;
            }

        } catch (Throwable e) {
            // Hardware failure is not fatal here: only the hardware encoder is torn down, the soft
            // encoder stays, and raw frames then flow through setInputCallback.
            Logger.e(TAG, "mediaCodec encoder prepare failed and switch to soft encoder, exception happen :" + e.getMessage());
            resetMediaCodec();
            mode = EncodeTypes.EncodeMode.MODE_SOFT;
        }
    }

    @Override
    public int drainOutput(boolean endOfStream) {
        if (encoder != null) {
            return encoder.setEnabled(endOfStream);
        }
        return -1;
    }

    @Override
    public void onEncodedBuffer(ByteBuffer buffer, int frameIndex, int type, long dts, int isVideo) {
        if (encoder != null) {
            encoder.pushVideoFrame(buffer, 7, frameIndex, type, dts, 0, 0, isVideo);
        }
    }

    @Override
    public void start() {
        try {
            if (encoder != null && encoder.getStatus() < 0) {
                Logger.e(TAG, "x264 encoder start failed");
                reset();
                throw new TVKRecordException(ITVKMediaRecordError.MEDIA_RECORD_MODEL_ENCODER_ERROR,
                        ITVKMediaRecordError.MEDIA_RECORD_X264_START_FAILED_ERROR, new RuntimeException());
            }
        } catch (Throwable e) {
            Logger.e(TAG, "x264 encoder start failed :" + e.getMessage());
            reset();
            throw new TVKRecordException(ITVKMediaRecordError.MEDIA_RECORD_MODEL_ENCODER_ERROR,
                    ITVKMediaRecordError.MEDIA_RECORD_X264_START_FAILED_ERROR, e);
        }

        try {
            // Only a hardware start failure is tolerated; afterwards setInputCallback starts
            // passing raw frames to the soft encoder.
            if (mediaCodecEncoder != null) {
                mediaCodecEncoder.start();
            }

        } catch (Throwable e) {
            Logger.e(TAG, "mediaCodec encoder start failed and switch to soft encoder, exception happened: " + e.toString());
            resetMediaCodec();
            mode = EncodeTypes.EncodeMode.MODE_SOFT;
        }
    }

    @Override
    public void stop() {
        try {
            if (mediaCodecEncoder != null) {
                mediaCodecEncoder.stop();
            }
        } catch (Throwable e) {
            Logger.e(TAG, "mediaCodec encoder stop, exception happened: " + e.toString());
            reset();
            throw new TVKRecordException(ITVKMediaRecordError.MEDIA_RECORD_MODEL_ENCODER_ERROR,
                    ITVKMediaRecordError.MEDIA_RECORD_MEDIACODEC_STOP_FAILED_ERROR, e);
        }

        try {
            if (encoder != null) {
                encoder.flush();
            }
        } catch (Throwable e) {
            Logger.e(TAG, "x264 encoder stop, exception happened: " + e.toString());
            reset();
            throw new TVKRecordException(ITVKMediaRecordError.MEDIA_RECORD_MODEL_ENCODER_ERROR,
                    ITVKMediaRecordError.MEDIA_RECORD_X264_STOP_FAILED_ERROR, e);
        }
    }

    @Override
    public void release() {
        // Only the hardware encoder is released here. The soft encoder reference is dropped
        // without a flush, and mediaCodecEncoder is cleared.
        try {
            if (mediaCodecEncoder != null) {
                mediaCodecEncoder.release();
            }
        } catch (Throwable e) {
            Logger.e(TAG, "mediaCodec encoder release, exception happened: " + e.toString());
        }
        mediaCodecEncoder = null;
        encoder = null;
    }

    @Override
    public void queueFrame(EncodeTypes.FrameInfo frame) {
        try {
            if (mediaCodecEncoder != null) {
                mediaCodecEncoder.encodeVideoFrame(frame);
            }
        } catch (Throwable e) {
            Logger.e(TAG, "mediaCodec encoderVideoFrame exception :" + e.getMessage());
            reset();
            throw new TVKRecordException(ITVKMediaRecordError.MEDIA_RECORD_MODEL_ENCODER_ERROR,
                    ITVKMediaRecordError.MEDIA_RECORD_MEDIACODEC_ENCODER_FAILED_ERROR, e);
        }
    }

    @Override
    public void setInputCallback(EncodeTypes.VideoFrame frame) {
        // Raw frames go to the soft encoder only while no hardware encoder is active
        if (mediaCodecEncoder == null) {
            // Any failure here resets both encoders and throws an encoder-failed exception.
            try {
                if (encoder != null) {
                    // In the native encoder's order (format, width, height, pts, rotation, key frame), flags last.
                    encoder.pushAudioFrame(frame.data, frame.format, frame.width, frame.height, frame.ptsUs, 0, frame.frameType, frame.flags);
                }
            } catch (Throwable e) {
                Logger.e(TAG, "x264 encoderVideoFrame exception :" + e.getMessage());
                reset();
                throw new TVKRecordException(ITVKMediaRecordError.MEDIA_RECORD_MODEL_ENCODER_ERROR,
                        ITVKMediaRecordError.MEDIA_RECORD_X264_ENCODER_FAILED_ERROR, e);
            }
        }
    }

    @Override
    public void encodeAudio(EncodeTypes.AudioFrame frame) {
        try {
            if (encoder != null) {
                // 16-bit (2 bytes a sample) interleaved PCM, into the frame's audio stream.
                encoder.pushEncodedData(frame.data, frame.size, frame.ptsUs, frame.sampleRate, 2, (int) frame.channelLayout, frame.trackIndex, 1, frame.duration);
            }
        } catch (Throwable e) {
            Logger.e(TAG, "x264 encoderAudioFrame exception :" + e.getMessage());
            reset();
            throw new TVKRecordException(ITVKMediaRecordError.MEDIA_RECORD_MODEL_ENCODER_ERROR,
                    ITVKMediaRecordError.MEDIA_RECORD_X264_ENCODER_FAILED_ERROR, e);
        }
    }

    @Override
    public void setEventListener(VideoEncoder.EncoderEventListener eventListener) {
        this.callback = eventListener;
    }

    /**
     * The listener is told first, while both encoders are still in place; after reset every input
     * method does nothing.
     */
    private void onError(int error_type) {
        if (callback != null) {
            this.callback.onFailed(error_type);
        }
        reset();
    }

    /**
     * Tears down the two encoders separately, so a soft flush failure is logged and the hardware
     * teardown still runs. If flush or stop throws, the matching field stays non-null; mode is
     * left unchanged.
     */
    private void reset() {
        try {
            if (encoder != null) {
                encoder.flush();
                encoder = null;
            }
        } catch (Throwable e) {
            Logger.e(TAG, "reset , x264 , error happen :" + e.getMessage());
        }
        try {
            if (mediaCodecEncoder != null) {
                mediaCodecEncoder.stop();
                mediaCodecEncoder.release();
                mediaCodecEncoder = null;
            }
        } catch (Throwable e) {
            Logger.e(TAG, "reset , mediaCodec, error happen :" + e.getMessage());
        }
    }

    /**
     * Same hardware teardown as in reset, but the soft encoder is kept; callers set mode to soft
     * themselves.
     */
    private void resetMediaCodec() {
        try {
            if (mediaCodecEncoder != null) {
                mediaCodecEncoder.stop();
                mediaCodecEncoder.release();
                mediaCodecEncoder = null;
            }
        } catch (Throwable e) {
            Logger.e(TAG, "resetHwEncoder , mediaCodec, error happen :" + e.getMessage());
        }
    }

    /**
     * An inner class, so it reads the callback current when each event arrives and calls this
     * instance's onError.
     */
    private class SoftEncoderListener implements MediaEncoder.EncodeEventListener {
        @Override
        public void onEvent(int event, int param1, int param2, Object obj) {
            // The event codes come from the soft encoder: 102 ready, 101 finished, 110 a per-frame
            // timing log, and 120 to 123 errors that also reset both encoders. Other codes are
            // ignored.
            switch (event) {
                case 102:
                    if (callback != null) {
                        callback.onReady();
                    }
                    break;
                case 101:
                    if (callback != null) {
                        callback.onFinished();
                    }
                    break;
                case 110:
                    Log.i(TAG, "soft encoder one frame time :" + param1);
                    break;
                case 120:
                    onError(ITVKMediaRecordError.MEDIA_RECORD_ENCODER_UNKNOWN_ERROR);
                    break;
                case 121:
                    onError(ITVKMediaRecordError.MEDIA_RECORD_X264_INIT_FAILED_ERROR);
                    break;
                case 122:
                    onError(ITVKMediaRecordError.MEDIA_RECORD_X264_INPUT_FAILED_ERROR);
                    break;
                case 123:
                    onError(ITVKMediaRecordError.MEDIA_RECORD_X264_ENCODER_FAILED_ERROR);
                    break;
            }
        }
    }

    /**
     * After prepare and start, MODE_HARDWARE means the hardware encoder was created and started; a
     * later reset still leaves this value as it was.
     */
    public int getMode() {
        return this.mode;
    }
}
