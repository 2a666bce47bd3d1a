package com.tencent.qqlive.multimedia.tvkplayer.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PluginManagerTest {

    /** Writes down the events it gets, as "name:what", and its release as "name:released". */
    private static PlayerPlugin recorder(final String name, final List<String> seen) {
        return new PlayerPlugin() {
            @Override
            public void onEvent(int what, int arg1, int arg2, String extra, Object object) {
                seen.add(name + ":" + what);
            }

            @Override
            public void release() {
                seen.add(name + ":released");
            }
        };
    }

    @Test
    public void eventsReachThePluginsTheCallSelects() {
        List<String> seen = new ArrayList<>();
        PluginManager plugins = new PluginManager();
        PlayerPlugin a = recorder("a", seen);
        PlayerPlugin b = recorder("b", seen);
        plugins.addPlugin(a);
        plugins.addPlugin(b);
        plugins.addPlugin(a);
        plugins.addPlugin(null);

        plugins.onEvent(1, 0, 0, "", null);
        plugins.onEvent(2, 0, 0, "", null, true, Collections.singletonList(b));
        plugins.onEvent(3, 0, 0, "", null, false, Collections.singletonList(b));
        plugins.onEvent(4, 0, 0, "", null, false, null);
        plugins.postEvent(5, 0, 0, "", null);
        plugins.removePlugin(b);
        plugins.onEvent(6, 0, 0, "", null);
        plugins.release();
        plugins.onEvent(7, 0, 0, "", null);

        assertEquals("[a:1, b:1, b:2, a:3, a:4, b:4, a:5, b:5, a:6, a:released]", seen.toString());
    }
}
