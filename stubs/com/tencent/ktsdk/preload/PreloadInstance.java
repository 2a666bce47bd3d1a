/*
 * Stand-in for the TV app shell's video preloader: it keeps the preload task of the video being
 * opened, so the shell knows which preloaded video the player took.
 */
package com.tencent.ktsdk.preload;

import com.tencent.ktsdk.main.sdk_interface.PreloadInterface;

public class PreloadInstance {
    private String openedVid;
    private String playingVid;

    public synchronized void checkPreloadOpenPlayer(PreloadInterface.VideoInfo videoInfo,
                                                    PreloadInterface.AccountInfo accountInfo) {
        openedVid = videoInfo == null ? null : videoInfo.vid;
    }

    public synchronized void updatePreloadTask(String vid) {
        playingVid = vid;
    }
}
