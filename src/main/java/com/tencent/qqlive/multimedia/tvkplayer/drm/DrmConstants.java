package com.tencent.qqlive.multimedia.tvkplayer.drm;

import java.util.UUID;

/**
 * The DRM system ids (as registered with DASH-IF) of the two schemes the player opens.
 */
public class DrmConstants {
    /** Widevine. */
    public static final UUID DRM_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    /** ChinaDRM. */
    public static final UUID CHINA_DRM_UUID = UUID.fromString("3d5e6d35-9b9a-41e8-b843-dd3c6e72c42c");
}
