package com.tencent.qqlive.multimedia.tvkplayer.plugin.logo2;

import android.view.ViewGroup;

/**
 * Shows one logo of a scene in a container: it loads the image (prepare), is added and removed
 * as the scene's window opens and closes, and follows the container, view and video sizes and the
 * scale mode.
 */
public interface LogoRenderer {
    /**
     * Loads the image ahead of the scene's window, so addLogo has it to show.
     */
    void prepare();

    void addLogo();

    void removeLogo();

    void setContainer(ViewGroup container);

    void updateScaleMode(int scaleMode);

    /**
     * The view size and video size together with the scale mode fix where the logo lands on the
     * shown picture.
     */
    void updateViewSize(int width, int height);

    void updateVideoSize(int width, int height);
}
