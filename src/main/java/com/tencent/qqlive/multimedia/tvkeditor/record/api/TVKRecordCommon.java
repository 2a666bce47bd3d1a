package com.tencent.qqlive.multimedia.tvkeditor.record.api;

import com.tencent.qqlive.multimedia.tvkeditor.record.encode.EncodeTypes;

import java.util.Map;

/** The recorder's parameters and the helpers it shares. */
public class TVKRecordCommon {

    /** What a camera preview starts with. */
    public static class PreviewParams {
        /** 1 the front camera, 2 the back one. */
        public int cameraFace = 1;
        /** The preview's short side in pixels: 540, 720 or 1080, at 16:9. */
        public int resolution = 720;
        /**
         * TVKMediaRecordStrategy.obtainCameraFps caps this at 30 and uses 25 when it is not
         * positive.
         */
        public int cameraFps = 25;
        /** Options handed to the effects engine. */
        public Map<String, String> widgetParams;
        /** Where a widget's sounds are saved to be played as background music. */
        public String assetsPath;
    }

    /** What a recording starts with. */
    public static class RecordParams {
        public String videoPath;
        /** Where the first recorded frame is saved as a JPEG; none when empty. */
        public String coverPath;
        /** EncodeTypes.EncodeMode: MODE_HARDWARE (MediaCodec) or MODE_SOFT. */
        public int encoder = EncodeTypes.EncodeMode.MODE_HARDWARE;
        /** Records the microphone (when no widget or music plays). */
        public boolean audioEnable = true;
    }

    public static class Size {
        public int width;
        public int height;
    }

    /**
     * The native encoder's channel value for an AudioFormat channel mask: its channel count
     * (CHANNEL_IN_MONO, 16, gives 1).
     */
    public static int channelLayoutToNative(int channelConfig) {
        // Each set bit is one channel: CHANNEL_IN_STEREO (12, two bits) gives 2.
        return Integer.bitCount(channelConfig);
    }

    /** The encoder mode's name for the logs. */
    public static String encoder(int encoderType) {
        // Any value other than the two modes is named "no encoder".
        return encoderType == EncodeTypes.EncodeMode.MODE_SOFT ? "soft encoder"
                : encoderType == EncodeTypes.EncodeMode.MODE_HARDWARE ? "hardware encoder" : "no encoder";
    }
}
