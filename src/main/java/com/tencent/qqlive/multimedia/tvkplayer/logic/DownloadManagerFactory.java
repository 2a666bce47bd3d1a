package com.tencent.qqlive.multimedia.tvkplayer.logic;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.TVKFactoryManager;

/** The download proxy's play manager the player asks for video info and play URLs. */
public class DownloadManagerFactory {

    /** The proxy's play manager; null when the proxy did not start. */
    public static ITVKPlayManager getPlayManager() {
        // Nothing is kept here: this call and the two aliases below ask the proxy's factory each
        // time.
        return TVKFactoryManager.getPlayManager();
    }

    public static ITVKPlayManager createPlayManager() {
        return getPlayManager();
    }

    public static ITVKPlayManager getDownloadManager() {
        return getPlayManager();
    }
}
