package com.tencent.qqlive.multimedia.tvkplayer.renderview;

import java.util.Map;

/**
 * A renderer that draws the player's video into a view's surface: the player decodes into
 * getRenderObject() and the renderer draws from there.
 */
public interface ITVKRenderMgr {
    /** The surface the player decodes into; null when the renderer has none. */
    Object getRenderObject();

    /**
     * Readies drawing from the surface that getRenderObject gives.
     */
    void prepareRender();

    void stopRender();

    void onSurfaceSizeChanged(int width, int height);

    void onRotationChanged(float yaw, float pitch, float roll);

    void changeVrViewType(int type);

    void setVRConfig(Map<String, String> vrConfigs);
}
