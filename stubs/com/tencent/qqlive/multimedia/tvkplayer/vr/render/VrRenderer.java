/*
 * Stand-in for the VR library's panorama renderer (a GL library not here). It follows the GL
 * thread's calls as the real one does: on surface creation it makes the video texture and tells
 * onPrepared; asked to render, the next onDrawFrame takes the frame from the SurfaceTexture (texture
 * type 1) and draws it with the provider's current view type at the rotation set. It draws no
 * pixels.
 */
package com.tencent.qqlive.multimedia.tvkplayer.vr.render;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;

import com.tencent.qqlive.multimedia.tvkplayer.vr.config.VrConfigProvider;

import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VrRenderer implements GLSurfaceView.Renderer {
    private static final AtomicInteger TEXTURES = new AtomicInteger();

    private final VrTextureSource.OnPreparedListener listener;
    private final VrConfigProvider configProvider;
    private volatile SurfaceTexture surfaceTexture;
    private volatile boolean renderRequested;
    private int textureType;
    private int width;
    private int height;
    private float[] rotation = new float[3];
    private int drawnViewType;
    private int drawnFrames;

    public VrRenderer(VrTextureSource.OnPreparedListener listener, VrConfigProvider configProvider) {
        this.listener = listener;
        this.configProvider = configProvider;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        listener.onPrepared(TEXTURES.incrementAndGet());
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!renderRequested) {
            return;
        }
        renderRequested = false;
        if (textureType == 1 && surfaceTexture != null) {
            surfaceTexture.updateTexImage();
        }
        drawnViewType = configProvider.getConfig().getViewType();
        drawnFrames++;
    }

    public void requestRender() {
        renderRequested = true;
    }

    public void setTextureType(int textureType) {
        this.textureType = textureType;
    }

    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    public void setRotation(float yaw, float pitch, float roll) {
        rotation = new float[]{yaw, pitch, roll};
    }

    public void release() {
        surfaceTexture = null;
    }
}
