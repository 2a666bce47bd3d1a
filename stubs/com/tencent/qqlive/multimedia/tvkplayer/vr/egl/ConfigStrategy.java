/*
 * Stand-in for the VR library's EGL config strategy: "FASTEST" asks for RGB565 without depth,
 * "BEST" for RGBA8888 with a 16-bit depth buffer; both for OpenGL ES 2 window surfaces.
 */
package com.tencent.qqlive.multimedia.tvkplayer.vr.egl;

import javax.microedition.khronos.egl.EGL10;

public class ConfigStrategy {
    private final String name;

    public ConfigStrategy(String name) {
        this.name = name;
    }

    int[] getAttribs() {
        boolean best = "BEST".equals(name);
        return new int[]{
                EGL10.EGL_RED_SIZE, best ? 8 : 5,
                EGL10.EGL_GREEN_SIZE, best ? 8 : 6,
                EGL10.EGL_BLUE_SIZE, best ? 8 : 5,
                EGL10.EGL_ALPHA_SIZE, best ? 8 : 0,
                EGL10.EGL_DEPTH_SIZE, best ? 16 : 0,
                // 4: EGL_OPENGL_ES2_BIT
                EGL10.EGL_RENDERABLE_TYPE, 4,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                EGL10.EGL_NONE
        };
    }
}
