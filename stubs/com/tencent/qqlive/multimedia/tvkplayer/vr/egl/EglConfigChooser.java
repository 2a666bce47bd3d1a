/*
 * Stand-in for the VR library's EGL config chooser: asks the display for the first config that
 * meets the strategy's attributes.
 */
package com.tencent.qqlive.multimedia.tvkplayer.vr.egl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class EglConfigChooser {
    private final ConfigStrategy strategy;
    private EGLConfig config;

    public EglConfigChooser(ConfigStrategy strategy) {
        this.strategy = strategy;
    }

    public boolean chooseConfig(EGL10 egl, EGLDisplay display) {
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!egl.eglChooseConfig(display, strategy.getAttribs(), configs, 1, count) || count[0] < 1) {
            return false;
        }
        config = configs[0];
        return true;
    }

    public EGLConfig getConfig() {
        return config;
    }
}
