package com.tencent.qqlive.multimedia.tvkplayer.logic;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;

/** The download proxy's play manager the player asks for play URLs. */
public class DownloadManagerFactory {

    /** The proxy's play manager; null when the proxy did not start (it has none here yet). */
    public static ITVKPlayManager getPlayManager() {
        return null;
    }
}
