/*
 * Declares the contract of a native-backed engine: creating a handle, setting a callback, surfaces
 * in and out, sizing, start and release, composition updates, and typed parameter, flag and option
 * setters.
 */
package com.tencent.qqlive.multimedia.tvkmonet.monetprocess;

import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.TVKMonetComposition;

import java.util.Map;

public interface MonetNativeBridge
{
    long getHandle();

    long createHandle(int mode);

    /**
     * Mutable holder for a frame region, rotation and flags; MonetPlayerProcessImpl fills it and
     * passes it to setFrameInfo.
     */
    class ProcessParams
    {
        public int x = 0;
        public int y = 0;
        public int width = 0;
        public int height = 0;
        public int rotation = 0;
        public int flags = 0;
    }

    void setCallback(MonetCallback callback);

    Object getSurfaceTexture();

    Object getRenderTarget();

    void setSize(int width, int height);

    void start();

    void release();

    void setSurface(Object surface);

    void setMode(int mode);

    void updateComposition(long handle, TVKMonetComposition composition);

    int setLongParam(int hdMonet, long value);

    void setStringParam(int hdMonet, int type, String value);

    void setFlag(int hdMonet, int type, int finish);

    int applyOptions(Map<String, String> options);

}
