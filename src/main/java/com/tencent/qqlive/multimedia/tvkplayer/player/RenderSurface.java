package com.tencent.qqlive.multimedia.tvkplayer.player;

import android.view.View;

/**
 * What a player needs of the view it renders into: its surface, its display view and its size.
 */
public interface RenderSurface {

    interface RenderSurfaceCallback {
        void onSurfaceCreated(Object surface);

        void onSurfaceChanged(Object surface);

        void onSurfaceDestroyed(Object surface);
    }

    /**
     * getRenderObject is read only once this answers true.
     */
    boolean isSurfaceReady();

    /** Makes the surface ready to draw into before getRenderObject is read. */
    void readyRender();

    /** The surface to draw into: a Surface, a SurfaceTexture or a SurfaceHolder. */
    Object getRenderObject();

    View getCurrentDisplayView();

    int getViewRenderMode();

    void setFixedSize(int width, int height);

    /** Sets the display ratio the stream asks for. */
    void setRadio(int width, int height);

    /** Rotates the display; answers whether the view rotated. */
    boolean setDegree(int degree);

    void addSurfaceCallBack(RenderSurfaceCallback callback);

    /**
     * The callback to remove is the same instance that was added.
     */
    void removeSurfaceCallBack(RenderSurfaceCallback callback);
}
