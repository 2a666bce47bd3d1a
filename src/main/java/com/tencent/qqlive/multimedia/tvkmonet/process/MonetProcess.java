/*
 * Same lifecycle as MonetPlayerProcess, but output is bound through setPlayer from a RenderSurface
 * instead of a raw Surface; MonetPlayerProcessImpl implements both, so one object serves either
 * role.
 */
package com.tencent.qqlive.multimedia.tvkmonet.process;

import com.tencent.qqlive.multimedia.tvkmonet.api.ITVKPlayerProcess;
import com.tencent.qqlive.multimedia.tvkplayer.player.RenderSurface;

public interface MonetProcess extends ITVKPlayerProcess
{
    void setSize(int width, int height);

    void setProcessParams(int x, int y, int width, int height, int rotation, int flags);

    void setListener(RenderCallback listener);

    void setPlayer(RenderSurface player);

    boolean isPrepared();

    boolean isRunning();

    Object getSurface();

    int getEffectCount();

    void prepareStop();

    void stop();

    void release();
}
