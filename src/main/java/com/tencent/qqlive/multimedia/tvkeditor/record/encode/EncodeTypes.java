/*
 * Plain data holders passed between the recording pipeline and its encoders: audio and raw video
 * frames, a texture frame for the hardware path, an image packet, encoding mode constants and the
 * encoder configuration. Every field is public and mutable with no checks, so producers fill them
 * in directly and consumers such as HybridEncoder read them as they are.
 */
package com.tencent.qqlive.multimedia.tvkeditor.record.encode;

public class EncodeTypes {
    public static class AudioFrame {
        public byte[] data;
        public int size;
        public long duration;
        public long channelLayout;
        public int sampleRate;
        public long ptsUs;
        public int trackIndex;
        public long timestamp;
        public int flags;
    }

    public static class MuxPacket {
        public byte[] data;
        public int width;
        public int height;
        public int bytesPerPixel;
        public int stride;
        public String imagePath;
    }

    /**
     * Compared against EncoderConfig.encoderType; these are static but not final, so reassigning
     * one would change every such comparison.
     */
    public static class EncodeMode {
        public static int MODE_NONE = 0;
        public static int MODE_SOFT = 1;
        public static int MODE_HARDWARE = 2;
    }

    public static class VideoFrame {
        public byte[] data;
        public int width;
        public int height;
        public int stride;
        public long rawPtsNs;
        public long ptsUs;
        public int format;
        public int frameType;
        public int flags;
    }

    /**
     * Describes a frame held in a GL texture rather than a byte array; HybridEncoder hands it only
     * to the hardware encoder.
     */
    public static class FrameInfo {
        public int textureId;
        public long rawPtsNs;
        public long ptsUs;
        public int width;
        public int height;
    }

    public static class EncoderConfig {
        public String outputPath;

        public int width;
        public int height;
        public int frameRate;
        public int gopSize;
        public int bitrate;
        public int videoProfile;

        public int audioChannels;
        public int audioSampleRate;
        public int audioBitrate;
        public int audioProfile;
        /**
         * Holds an EncodeMode value: HybridEncoder treats MODE_NONE the same as MODE_HARDWARE and
         * any other value as soft encoding.
         */
        public int encoderType;
        public int audioChannelConfig;
        public int audioBufferSize;
        public int audioBitSize;

        /**
         * Typed as Object, so nothing here checks what kind of context is stored; it only travels
         * inside the config to the hardware encoder.
         */
        public Object eglContext;

        /**
         * Both flags default to true; HybridEncoder turns the pair into one stream-selection
         * setting, and if both are false it sets nothing for it.
         */
        public boolean enableVideo = true;

        public boolean enableAudio = true;

        @Override
        public String toString() {
            return "EncoderConfig: [Video:"
                    + width + "x" + height
                    + " @" + frameRate + "fps"
                    + " " + bitrate + "bps"
                    + " Gop " + gopSize
                    + "]"
                    + " [Audio:"
                    + audioChannels + "ch "
                    + audioSampleRate + "Hz "
                    + audioBitrate + "bps"
                    + "]"
                    + " to '" + outputPath.toString() + " eglContext=" + eglContext
                    + " encoder type =" + encoderType
                    + ", enableVideo = " + enableVideo
                    + ", enableAudio = " + enableAudio;
        }
    }

}
