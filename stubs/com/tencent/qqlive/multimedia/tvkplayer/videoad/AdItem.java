/*
 * Stand-in for one ad of the ad SDK's ad list (plain data). The stand-in ad service hands out no
 * ads, so none is ever made.
 */
package com.tencent.qqlive.multimedia.tvkplayer.videoad;

public class AdItem {
    private String url;

    public String getUrl() {
        return url;
    }
}
