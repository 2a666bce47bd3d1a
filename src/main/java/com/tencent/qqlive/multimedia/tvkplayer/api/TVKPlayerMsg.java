package com.tencent.qqlive.multimedia.tvkplayer.api;

/**
 * Values an app puts in a video info's config map: "video_frame_output" asks for decoded frames
 * (RGB565 or YUV) and "audio_frame_output" for PCM, through the player's frame and PCM listeners.
 */
public class TVKPlayerMsg {
    public static final int PLAYER_VIDEO_FRAME_OUTPUT_FORMAT_RGB = 1;
    public static final int PLAYER_VIDEO_FRAME_OUTPUT_FORMAT_YUV = 2;
    /**
     * PCM shares the value 1 with RGB; the two are read under different config keys.
     */
    public static final int PLAYER_AUDIO_FRAME_OUTPUT_FORMAT_PCM = 1;
}
