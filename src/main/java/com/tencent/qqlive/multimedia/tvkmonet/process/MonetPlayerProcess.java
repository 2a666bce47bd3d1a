/*
 * Role of a process that renders to a raw Surface: size, frame params, output surface, ready
 * listener, state queries, the input surface, effect count, and a two-phase stop before release.
 */
package com.tencent.qqlive.multimedia.tvkmonet.process;

import android.view.Surface;

import com.tencent.qqlive.multimedia.tvkmonet.api.ITVKPlayerProcess;

public interface MonetPlayerProcess extends ITVKPlayerProcess
{
    void setSize(int width, int height);

    void setProcessParams(int x, int y, int width, int height, int rotation, int flags);

    void setSurface(Surface surface);

    void setListener(RenderCallback listener);

    boolean isPrepared();

    boolean isRunning();

    Object getSurface();

    int getEffectCount();

    void prepareStop();

    void stop();

    void release();
}
