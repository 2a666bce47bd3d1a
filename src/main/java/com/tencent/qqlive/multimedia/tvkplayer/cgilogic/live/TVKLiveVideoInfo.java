package com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live;

import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;

/** The video info of a live stream. */
public class TVKLiveVideoInfo extends TVKNetVideoInfo {
    private int cdnId;

    public int getCdnId() {
        return cdnId;
    }
}
