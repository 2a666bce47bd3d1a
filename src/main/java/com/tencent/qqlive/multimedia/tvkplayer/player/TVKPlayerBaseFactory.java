package com.tencent.qqlive.multimedia.tvkplayer.player;

import android.content.Context;

import com.tencent.qqlive.multimedia.tvkplayer.player.self.TVKPlayerAdapter;
import com.tencent.qqlive.multimedia.tvkplayer.player.system.SystemMediaPlayer;

/** Creates the player a manager plays through. */
public class TVKPlayerBaseFactory {

    /** Android's MediaPlayer, drawing on the view. */
    public static ITVKPlayerBase CreateSystemMediaPlayer(Context context, RenderSurface view) {
        // Each call makes a new player; none is shared between managers.
        return new SystemMediaPlayer(context, view);
    }

    /** The engine player; the view is handed over later with updateRenderSurface. */
    public static ITVKPlayerBase CreateSelfDevelopedMediaPlayer(Context context) {
        // No view is given here, so nothing renders until updateRenderSurface is called.
        return new TVKPlayerAdapter(context);
    }
}
