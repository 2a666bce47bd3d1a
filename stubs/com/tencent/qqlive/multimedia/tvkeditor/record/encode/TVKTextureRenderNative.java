/*
 * Stand-in for the recorder's native GL renderer (no library here): on the effects engine's render
 * context it draws a texture onto the hardware encoder's input surface, stamps it with its
 * presentation time and swaps it in (stop). There is no GL here: it draws nothing, so the surface
 * gets no frames.
 */
package com.tencent.qqlive.multimedia.tvkeditor.record.encode;

import android.view.Surface;

public class TVKTextureRenderNative {
    public void init(long renderContext, Surface surface) {
    }

    public void drawFrame(int textureId, int width, int height) {
    }

    public void setTimestamp(long timestampNs) {
    }

    public void stop() {
    }

    public void release() {
    }
}
