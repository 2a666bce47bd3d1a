package com.tencent.qqlive.multimedia.tvkcommon.config;

/** The settings that apply to one video, by its cid. */
public class PlayConfig {

    /** The ad settings for the cid: the one set there is, since no setting names a cid. */
    public static TVKMediaPlayerConfig.AdConfig getAdConfig(String cid) {
        // The cid is ignored. Every caller gets the one shared instance, so a change made through
        // it reaches every video.
        return TVKMediaPlayerConfig.AdConfig.instance;
    }

    /**
     * getByCid and getConfig are the same lookup under other names.
     */
    public static TVKMediaPlayerConfig.AdConfig getByCid(String cid) {
        return getAdConfig(cid);
    }

    public static TVKMediaPlayerConfig.AdConfig getConfig(String cid) {
        return getAdConfig(cid);
    }
}
