/*
 * Stand-in for the TV app's shell SDK object: it hands plug-ins the shell's preloader.
 */
package com.tencent.ktsdk.main;

import com.tencent.ktsdk.preload.PreloadInstance;

public class TvTencentSdk {
    private static final TvTencentSdk INSTANCE = new TvTencentSdk();
    private final PreloadInstance preload = new PreloadInstance();

    public static TvTencentSdk getInstance() {
        return INSTANCE;
    }

    public Object getPreloadObj() {
        return preload;
    }
}
