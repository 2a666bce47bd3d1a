package com.tencent.qqlive.multimedia.tvkplayer.plugin;

/**
 * A part that follows the player through its events: reports, logos, subtitles. The player hands
 * each event to its PluginManager, which passes it to every plugin added.
 */
public interface PlayerPlugin {

    /**
     * One player event: its id, two int arguments, a text and an object (a map of values, the
     * video info, the user info...), as the player sends them.
     */
    void onEvent(int what, int arg1, int arg2, String extra, Object object);

    /** The player is done with the plugin: it frees what it holds. */
    void release();
}
