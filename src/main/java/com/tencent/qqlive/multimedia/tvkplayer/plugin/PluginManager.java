package com.tencent.qqlive.multimedia.tvkplayer.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The plugins of one player (or exporter), in the order they were added. Events reach them on
 * the caller's thread.
 */
public class PluginManager {
    /**
     * Copy-on-write lets a plugin add or remove plugins during onEvent. The running loop keeps
     * iterating the list as it was when the loop began.
     */
    private final List<PlayerPlugin> plugins = new CopyOnWriteArrayList<>();

    /** A null plugin (none created for this kind of play) is not added. */
    public void addPlugin(PlayerPlugin plugin) {
        // Duplicates, by equals, are ignored. The check and the add are two separate steps.
        if (plugin != null && !plugins.contains(plugin)) {
            plugins.add(plugin);
        }
    }

    public void removePlugin(PlayerPlugin plugin) {
        plugins.remove(plugin);
    }

    public void onEvent(int what, int arg1, int arg2, String extra, Object object) {
        for (PlayerPlugin plugin : plugins) {
            plugin.onEvent(what, arg1, arg2, extra, object);
        }
    }

    /**
     * With isPlugin the event goes only to the plugins of the list; without, to every plugin
     * except those of the list (all of them when the list is null).
     */
    public void onEvent(int what, int arg1, int arg2, String extra, Object object, boolean isPlugin,
                        List<PlayerPlugin> pluginList) {
        for (PlayerPlugin plugin : plugins) {
            boolean listed = pluginList != null && pluginList.contains(plugin);
            // A plugin gets the event when its membership in the list matches isPlugin. With a
            // null list nothing counts as listed.
            if (listed == isPlugin) {
                plugin.onEvent(what, arg1, arg2, extra, object);
            }
        }
    }

    /** Releases every plugin and forgets them. */
    public void release() {
        for (PlayerPlugin plugin : plugins) {
            plugin.release();
        }
        // Cleared only after every plugin in the list has been released, so none is dropped
        // unreleased.
        plugins.clear();
    }
}
