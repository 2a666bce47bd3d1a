package com.tencent.qqlive.multimedia.tvkplayer.logic;

/** The name a definition is shown by when the video info gives none. */
public class DefinitionNameMapper {

    /** The display name of a definition ("hd" gives "高清"); an unknown name is shown as it is. */
    public static String getDisplayName(String defn) {
        // String.valueOf turns null into "null", which matches no case, so null comes back as
        // null. Lower-casing lets "HD" match too.
        switch (String.valueOf(defn).toLowerCase()) {
            case "msd":
                return "流畅";
            case "sd":
                return "标清";
            case "hd":
            case "mp4":
                return "高清";
            case "shd":
                return "超清";
            case "fhd":
                return "蓝光";
            case "uhd":
                return "4K";
            case "hdr10":
                return "HDR";
            case "dolby":
                return "杜比视界";
            default:
                return defn;
        }
    }
}
