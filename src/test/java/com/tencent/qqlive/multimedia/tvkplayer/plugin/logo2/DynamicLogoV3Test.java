package com.tencent.qqlive.multimedia.tvkplayer.plugin.logo2;

import static com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginTestKit.await;
import static com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginTestKit.expectLogos;
import static com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginTestKit.logos;

import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginManager;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginTestKit;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.logo.LogoManagerFactory;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class DynamicLogoV3Test {

    /**
     * A third-generation plugin playing k0030sample in that definition and audio track at 3 s; the
     * player starts after the logo info has come, or at once.
     */
    private static PluginManager play(LocalServer server, TVKPlayerVideoView view, PluginTestKit.Player player,
                                      String definition, String audioTrack, boolean infoFirst) throws Exception {
        final PlayerPlugin plugin = LogoManagerFactory.createDynamicLogoMgr(RuntimeEnvironment.getApplication(),
                player.proxy(), view);
        PluginManager plugins = new PluginManager();
        plugins.addPlugin(plugin);
        Map<String, String> logo = new HashMap<>();
        logo.put("vid", "k0030sample");
        logo.put("def", definition);
        logo.put("audiotrack", audioTrack);
        logo.put("url", server.url("/logo/dynamic?vid=k0030sample&v=3"));
        plugins.onEvent(5901, 0, 0, "", logo);
        // A player's start usually comes well after the logo info; with infoFirst it waits for the info.
        final Field cache = DynamicLogoManager.class.getDeclaredField("logoInfoCache");
        cache.setAccessible(true);
        if (infoFirst) {
            // A non-null cache means the info has come, so the start events below are sent after
            // it.
            await("logo info", () -> cache.get(plugin) != null);
        }
        // The position is held before the start events, so the first scenes are picked at 3 s.
        player.hold(3000);
        plugins.onEvent(3000, 1280, 720, "", view);
        plugins.onEvent(103, 1280, 720, "", null);
        return plugins;
    }

    @Test
    public void sceneGroupsShowForTheirDefinitionOrAudioTrackInsideTheirWindows() throws Exception {
        LocalServer server = LocalServer.start();
        // The flag is static and would switch every later test to this manager, so it is reset in
        // finally.
        TVKMediaPlayerConfig.PlayerConfig.enable_dynamiclogo_mgr_v3.setValue(true);
        try {
            TVKPlayerVideoView view = PluginTestKit.videoView(1920, 1080);
            PluginTestKit.Player player = new PluginTestKit.Player(1280, 720);
            // hd: the definition group's first scene (1-4 s), not the dolby group.
            PluginManager plugins = play(server, view, player, "hd", "", true);
            expectLogos(view, "96x48@30,30");
            // 5.5 s falls in the definition group's second scene: 48x48 at 60,30 is 32x32 at 40,20
            // scaled by 1.5.
            player.hold(5500);
            expectLogos(view, "48x48@60,30");
            plugins.onEvent(104, 0, 0, "", null);
            plugins.onEvent(2001, 0, 0, "", view);
            expectLogos(view, "");
            plugins.release();

            // sd with the dolby track: only the audio-track group (2-6 s), whose scene has two logos.
            view = PluginTestKit.videoView(1920, 1080);
            plugins = play(server, view, player, "sd", "dolby", true);
            final TVKPlayerVideoView dolbyView = view;
            // Both logos show (in either order of their adding).
            await("both logos", () -> logos(dolbyView).contains("96x24@30,90")
                    && logos(dolbyView).contains("24x24@150,90"));
            // 6.5 s is past the audio-track group's 2-6 s window.
            player.hold(6500);
            plugins.onEvent(105, 0, 0, "", null);
            expectLogos(view, "");
            plugins.release();
        } finally {
            TVKMediaPlayerConfig.PlayerConfig.enable_dynamiclogo_mgr_v3.setValue(false);
        }
    }

    @Test
    public void logosShowWhenTheInfoComesAfterThePlayerStarted() throws Exception {
        LocalServer server = LocalServer.start();
        TVKMediaPlayerConfig.PlayerConfig.enable_dynamiclogo_mgr_v3.setValue(true);
        try {
            TVKPlayerVideoView view = PluginTestKit.videoView(1920, 1080);
            PluginTestKit.Player player = new PluginTestKit.Player(1280, 720);
            // The player starts before the logo info has come: the logos show once it comes.
            PluginManager plugins = play(server, view, player, "hd", "", false);
            // expectLogos waits, so the logos may appear only after the fetch ends, well after the
            // start events.
            expectLogos(view, "96x48@30,30");
            plugins.onEvent(2001, 0, 0, "", view);
            plugins.release();
        } finally {
            TVKMediaPlayerConfig.PlayerConfig.enable_dynamiclogo_mgr_v3.setValue(false);
        }
    }
}
