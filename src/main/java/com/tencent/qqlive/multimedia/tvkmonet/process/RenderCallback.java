/*
 * Ready listener that setListener passes on to the process manager's setReadyListener.
 */
package com.tencent.qqlive.multimedia.tvkmonet.process;

public interface RenderCallback
{
    void onReady();
}
