package com.tencent.qqlive.multimedia.tvkeditor.record.common;

import android.content.Context;
import android.os.Build;

import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig.PlayerConfig;
import com.tencent.qqlive.multimedia.tvkeditor.record.encode.EncodeTypes;

import java.util.Arrays;

/** The recorder's choices: camera, sizes, rates and encoder, and the device lists it follows. */
public class TVKMediaRecordStrategy {
    private static final int DEFAULT_FPS = 25;
    private static final int MAX_CAMERA_FPS = 30;
    private static final int DEFAULT_RESOLUTION = 720;

    /** The encoders need MediaCodec's surface input (API 18). */
    public static boolean deviceSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /** 2 the back camera; anything else the front one (1). */
    public static int cameraFace(int face) {
        // Any value but 2, including 0 or a negative value, picks the front camera.
        return face == 2 ? 2 : 1;
    }

    /** The camera's preview width (landscape, 16:9) for a resolution given by its short side. */
    public static int resolutionWidth(int resolution) {
        // Example: 540 gives 960, 720 gives 1280 and 1080 gives 1920. Integer division truncates
        // other sizes.
        return resolutionHeight(resolution) * 16 / 9;
    }

    public static int resolutionHeight(int resolution) {
        // 0 or a negative value falls back to 720.
        return resolution > 0 ? resolution : DEFAULT_RESOLUTION;
    }

    public static int obtainCameraFps(int fps) {
        // Example: 60 gives 30, and 0 gives 25.
        return fps > 0 ? Math.min(fps, MAX_CAMERA_FPS) : DEFAULT_FPS;
    }

    /** The soft encoder when asked for; else MediaCodec (which falls back to soft if it fails). */
    public static int obtainMediaEncoder(int encoder) {
        // Any value but MODE_SOFT, unknown values included, maps to the hardware encoder.
        return encoder == EncodeTypes.EncodeMode.MODE_SOFT ? EncodeTypes.EncodeMode.MODE_SOFT
                : EncodeTypes.EncodeMode.MODE_HARDWARE;
    }

    public static int obtainVideoEncoderFps(int encoderType) {
        // 25 fps for every encoder type; the argument is not read.
        return DEFAULT_FPS;
    }

    /** A key frame each second, in frames. */
    public static int obtainVideoEncoderGop(int encoderType) {
        // Equal to the fps, so 25 frames from one key frame to the next.
        return obtainVideoEncoderFps(encoderType);
    }

    public static int obtainVideoEncoderGopForHW() {
        return obtainVideoEncoderGop(EncodeTypes.EncodeMode.MODE_HARDWARE);
    }

    /** 3 bits a pixel a second (2.7 Mbps at 720x1280), whatever the gop. */
    public static int obtainVideoEncoderBitrate(int width, int height, int gop) {
        // Example: 720 x 1280 x 3 = 2764800 bits a second; gop is not read.
        return width * height * 3;
    }

    public static boolean isModelInBackReverseBlackList() {
        // The model list comes from the player config.
        return isListed(PlayerConfig.record_back_reverse_models.getValue());
    }

    public static boolean isModelInFrontReverseBlackList() {
        return isListed(PlayerConfig.record_front_reverse_models.getValue());
    }

    public static boolean isEnableFaceDetect() {
        return PlayerConfig.record_face_detect_enable.getValue();
    }

    private static boolean isListed(String models) {
        // A comma-separated list matched whole against Build.MODEL. Names are not trimmed, so a
        // space around a name stops it from matching.
        return Arrays.asList(models.split(",")).contains(Build.MODEL);
    }
}
