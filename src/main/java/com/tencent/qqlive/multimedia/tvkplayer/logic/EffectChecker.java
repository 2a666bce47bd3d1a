package com.tencent.qqlive.multimedia.tvkplayer.logic;

import com.tencent.qqlive.multimedia.tvkplayer.player.self.capability.CodecCapability;

/** Checks of what the device can play a video in. */
public class EffectChecker {

    /**
     * The HEVC level (CodecCapability's scale) the definition needs, when the device's HEVC
     * decoders reach it; 0 when they do not; the default for a definition name it does not know.
     */
    public static int getDefnHevcLevel(String definition, int defaultValue) {
        int needed;
        switch (String.valueOf(definition)) {
            case "msd":
            case "sd":
            case "hd":
                needed = 1;
                break;
            case "shd":
                needed = 2;
                break;
            case "fhd":
                needed = 3;
                break;
            case "uhd":
            case "hdr10":
            case "dolby":
            case "imax":
                needed = 4;
                break;
            default:
                return defaultValue;
        }
        int device = Math.max(CodecCapability.getHwHevcLevel(), CodecCapability.getSoftHevcLevel());
        return device >= needed ? needed : 0;
    }
}
