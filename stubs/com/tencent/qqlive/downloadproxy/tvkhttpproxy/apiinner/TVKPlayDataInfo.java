/*
 * Stand-in for the download proxy's note on a video-info answer: the format it fetched and
 * whether the video plays from the device's own (offline) copy.
 */
package com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner;

public class TVKPlayDataInfo {
    private final String format;
    private final boolean localVideo;

    public TVKPlayDataInfo(String format, boolean localVideo) {
        this.format = format;
        this.localVideo = localVideo;
    }

    public String getFormat() {
        return format;
    }

    public boolean isLocalVideo() {
        return localVideo;
    }
}
