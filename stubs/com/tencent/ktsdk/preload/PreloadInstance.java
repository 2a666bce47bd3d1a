/*
 * Stand-in for the TV app shell's video preloader. The SDK tells it which video it opens and which
 * one plays; the preloads themselves belong to the shell, and this stand-in has none.
 */
package com.tencent.ktsdk.preload;

import com.tencent.ktsdk.main.sdk_interface.PreloadInterface;

public class PreloadInstance {
    public void checkPreloadOpenPlayer(PreloadInterface.VideoInfo videoInfo,
                                       PreloadInterface.AccountInfo accountInfo) {
    }

    public void updatePreloadTask(String vid) {
    }
}
