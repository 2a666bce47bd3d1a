/*
 * Stand-in for the VR library's texture source contract: the renderer tells, once on the GL
 * thread, the id of the texture the video is to be decoded into.
 */
package com.tencent.qqlive.multimedia.tvkplayer.vr.render;

public interface VrTextureSource {
    interface OnPreparedListener {
        void onPrepared(int textureId);
    }
}
