package com.tencent.qqlive.multimedia.tvkplayer.player.self.capability;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;

/**
 * What the device's decoders can play, from MediaCodecList. A level is the largest frame size
 * within a decoder's width and height ranges: 0 none, 1 up to 480p, 2 720p, 3 1080p, 4 2160p.
 */
public class CodecCapability {
    /**
     * Index i holds level i + 1's size, in ascending order. getLevel and getRequiredLevel both
     * depend on that order.
     */
    private static final int[][] LEVEL_SIZES = {{854, 480}, {1280, 720}, {1920, 1080}, {3840, 2160}};

    /** The download kit (the download proxy) fetches the media when the config uses it. */
    public static boolean isDownloadKitEnabled() {
        return TVKMediaPlayerConfig.PlayerConfig.use_proxy.getValue();
    }

    /** The HEVC level of the software decoders. */
    public static int getSoftHevcLevel() {
        return getLevel(MediaFormat.MIMETYPE_VIDEO_HEVC, true);
    }

    /** The HEVC level of the hardware decoders. */
    public static int getHwHevcLevel() {
        return getLevel(MediaFormat.MIMETYPE_VIDEO_HEVC, false);
    }

    /** 2 with a Dolby Vision decoder, 1 with a Dolby (AC-3/E-AC-3) audio decoder, else 0. */
    public static int getDolbyLevel() {
        if (getLevel(MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION, false) > 0
                || getLevel(MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION, true) > 0) {
            return 2;
        }
        return hasDecoder(MediaFormat.MIMETYPE_AUDIO_EAC3) || hasDecoder(MediaFormat.MIMETYPE_AUDIO_AC3) ? 1 : 0;
    }

    /** No hardware decoder of the type is on the device, so hardware decoding of it is off. */
    public static boolean isDecoderDisabled(Context context, String mime) {
        // context is not read; only the presence of a hardware decoder of the type counts.
        return mime == null || !isDecoderSupported(mime, true, 0, 0);
    }

    /** A hardware (or software) decoder of the type takes frames of this size (0: any size). */
    public static boolean isDecoderSupported(String mime, boolean hardware, int width, int height) {
        // A new MediaCodecList is built on every call, so each query scans the codecs again.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            // A decoder is skipped when its kind differs from the one asked for: isSoftware equal
            // to hardware means the wrong kind.
            if (info.isEncoder() || isSoftware(info) == hardware || !supports(info, mime)) {
                continue;
            }
            MediaCodecInfo.VideoCapabilities video = info.getCapabilitiesForType(mime).getVideoCapabilities();
            // A size of 0, or a decoder without video capabilities (an audio decoder), counts as a
            // match for any size.
            if (width <= 0 || height <= 0 || video == null || video.isSizeSupported(width, height)) {
                return true;
            }
        }
        return false;
    }

    /** The level a frame size needs: the first whose size holds it, 5 beyond 2160p. */
    public static int getRequiredLevel(int width, int height) {
        for (int i = 0; i < LEVEL_SIZES.length; i++) {
            if (width <= LEVEL_SIZES[i][0] && height <= LEVEL_SIZES[i][1]) {
                return i + 1;
            }
        }
        // 1920x1088 needs 4, since 1088 exceeds 1080. 4096x2160 gives 5, since 4096 exceeds 3840.
        return LEVEL_SIZES.length + 1;
    }

    /** The highest level a decoder of the type takes, among software or hardware decoders. */
    private static int getLevel(String mime, boolean software) {
        int level = 0;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder() || isSoftware(info) != software || !supports(info, mime)) {
                continue;
            }
            MediaCodecInfo.VideoCapabilities video = info.getCapabilitiesForType(mime).getVideoCapabilities();
            // Counts down from 4 and stops above the level already found, so each decoder can only
            // raise the result.
            for (int i = LEVEL_SIZES.length; i > level; i--) {
                // Width and height are checked against separate ranges rather than as one size, so
                // a pair the decoder could not take together still counts.
                if (video != null && video.getSupportedWidths().contains(LEVEL_SIZES[i - 1][0])
                        && video.getSupportedHeights().contains(LEVEL_SIZES[i - 1][1])) {
                    level = i;
                    break;
                }
            }
        }
        return level;
    }

    private static boolean hasDecoder(String mime) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (!info.isEncoder() && supports(info, mime)) {
                return true;
            }
        }
        return false;
    }

    private static boolean supports(MediaCodecInfo info, String mime) {
        for (String type : info.getSupportedTypes()) {
            if (type.equalsIgnoreCase(mime)) {
                return true;
            }
        }
        return false;
    }

    /** Google's codecs are the software ones. */
    private static boolean isSoftware(MediaCodecInfo info) {
        String name = info.getName();
        // Any other codec name counts as hardware.
        return name.startsWith("OMX.google.") || name.startsWith("c2.android.");
    }

    /** The H.264 level of the software or hardware decoders. */
    public static int getAvcLevel(boolean software) {
        return getLevel(MediaFormat.MIMETYPE_VIDEO_AVC, software);
    }
}
