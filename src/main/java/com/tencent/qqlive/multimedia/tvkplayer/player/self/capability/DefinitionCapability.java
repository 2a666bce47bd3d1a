package com.tencent.qqlive.multimedia.tvkplayer.player.self.capability;

/**
 * Definitions on CodecCapability's level scale (1 up to 480p, 2 720p, 3 1080p, 4 2160p), and the
 * highest level the device's hardware or software decoders reach.
 */
public class DefinitionCapability {

    /** The level a definition needs; 0 for a name it does not know. */
    public static int getDefinitionLevel(String definition) {
        // String.valueOf turns null into "null", so null falls to 0 here instead of throwing in
        // the switch.
        switch (String.valueOf(definition)) {
            case "msd":
            case "sd":
            case "hd":
                return 1;
            case "shd":
                return 2;
            case "fhd":
                return 3;
            case "uhd":
            case "hdr10":
            case "dolby":
            case "imax":
                return 4;
            default:
                return 0;
        }
    }

    /** The highest level of the hardware H.264 and HEVC decoders. */
    public static int getMaxHardwareDefinitionLevel() {
        // The higher of H.264 and HEVC counts, so the result does not say which codec reaches it.
        return Math.max(CodecCapability.getHwHevcLevel(), CodecCapability.getAvcLevel(false));
    }

    /** The highest level of the software H.264 and HEVC decoders. */
    public static int getMaxSoftwareDefinitionLevel() {
        return Math.max(CodecCapability.getSoftHevcLevel(), CodecCapability.getAvcLevel(true));
    }
}
