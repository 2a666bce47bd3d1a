/*
 * Drives the dynamic logo plugin from LogoManagerFactory through a PluginManager, a Robolectric
 * video view and a test player whose position the test sets with hold. It checks the logos laid
 * into the view as "WxH@x,y" strings. Logo data reaches the plugin in one of two forms: a map
 * whose url points at the LocalServer's dynamic logo endpoint, or a TVKLiveVideoInfo built in
 * code. In both cases the 103 event with the 1280x720 picture size follows the data. Sizes come
 * from a 1280x720 picture in a 1920x1080 view, a scale of 1.5, and each test empties the view by
 * an event before release.
 */
package com.tencent.qqlive.multimedia.tvkplayer.plugin.logo;

import static com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginTestKit.await;
import static com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginTestKit.expectLogos;
import static com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginTestKit.logos;
import static org.junit.Assert.assertEquals;

import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.TVKLiveVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginManager;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginTestKit;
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
public class DynamicsLogoTest {

    /** The k0030sample logo JSON given to a first-generation plugin, and the start at 2 s. */
    private static PluginManager startVod(LocalServer server, PlayerPlugin plugin, PluginTestKit.Player player) {
        PluginManager plugins = new PluginManager();
        plugins.addPlugin(plugin);
        Map<String, String> logo = new HashMap<>();
        logo.put("vid", "k0030sample");
        logo.put("url", server.url("/logo/dynamic?vid=k0030sample&v=1"));
        // The logo map is sent before the position is held and the 103 event sent; the scenes come
        // from the JSON at the map's url.
        plugins.onEvent(5901, 0, 0, "", logo);
        player.hold(2000);
        plugins.onEvent(103, 1280, 720, "", null);
        return plugins;
    }

    @Test
    public void scenesOfTheLogoJsonComeAndGoWithThePosition() throws Exception {
        LocalServer server = LocalServer.start();
        TVKPlayerVideoView view = PluginTestKit.videoView(1920, 1080);
        PluginTestKit.Player player = new PluginTestKit.Player(1280, 720);
        PluginManager plugins = startVod(server,
                LogoManagerFactory.createDynamicLogoMgr(RuntimeEnvironment.getApplication(), player.proxy(), view), player);
        // Scene 1 (1 s to 4 s): 64x32 at 20,20 of a 720p picture, scaled by 1.5.
        expectLogos(view, "96x48@30,30");
        // At 5.2 s the second scene replaces the first: its 48x48 at 60,30 is 32x32 at 40,20 in
        // the picture, times 1.5.
        player.hold(5200);
        expectLogos(view, "48x48@60,30");
        // At 8.2 s no scene covers the position, so the view is emptied rather than left with the
        // last scene.
        player.hold(8200);
        expectLogos(view, "");
        // Going back to 1.2 s brings the first scene back, so scenes follow the position in both
        // directions.
        player.hold(1200);
        expectLogos(view, "96x48@30,30");

        // The 2001 event removes the logos from the view whatever the position.
        plugins.onEvent(2001, 0, 0, "", view);
        expectLogos(view, "");
        plugins.release();
    }

    @Test
    public void theLogosMoveToTheViewThePlayerGivesAndFollowItsSize() throws Exception {
        LocalServer server = LocalServer.start();
        TVKPlayerVideoView view = PluginTestKit.videoView(1920, 1080);
        PluginTestKit.Player player = new PluginTestKit.Player(1280, 720);
        final PlayerPlugin plugin = LogoManagerFactory.createDynamicLogoMgr(RuntimeEnvironment.getApplication(),
                player.proxy(), view);
        PluginManager plugins = startVod(server, plugin, player);
        expectLogos(view, "96x48@30,30");

        final TVKPlayerVideoView other = new TVKPlayerVideoView(RuntimeEnvironment.getApplication());
        // The 3002 event hands the plugin another view, and the test waits until the plugin's
        // container field holds it before laying the new view out.
        plugins.onEvent(3002, 0, 0, "", other);
        final Field container = DynamicsLogoManager.class.getDeclaredField("container");
        container.setAccessible(true);
        await("new view", () -> container.get(plugin) == other);
        // The new view's first layout brings the logos over from the old one.
        other.layout(0, 0, 1280, 720);
        // The 1280x720 view matches the picture, a scale of 1, so the JSON's 64x32 at 20,20 shows
        // unchanged.
        expectLogos(other, "64x32@20,20");
        assertEquals("", logos(view));
        // The old view no longer reports its layout.
        view.layout(0, 0, 1280, 720);
        plugins.onEvent(2001, 0, 0, "", other);
        expectLogos(other, "");
        plugins.release();
    }

    @Test
    public void theLiveInfosScenesShowTheSameWay() throws Exception {
        LocalServer server = LocalServer.start();
        TVKPlayerVideoView view = PluginTestKit.videoView(1920, 1080);
        PluginTestKit.Player player = new PluginTestKit.Player(1280, 720);
        PluginManager plugins = new PluginManager();
        plugins.addPlugin(LogoManagerFactory.createDynamicLogoMgr(RuntimeEnvironment.getApplication(), player.proxy(), view));

        TVKLogo image = new TVKLogo();
        image.setId(21);
        image.setUrl(server.url("/logo/bar.png"));
        image.setX(10);
        image.setY(10);
        image.setWidth(64);
        image.setHeight(16);
        image.setAlpha(100);
        // One scene from 0 to 3000 ms inside a 6000 ms duration, with the logo's 64x16 at 10,10
        // set against an Rw of 720.
        TVKLiveVideoInfo.DynamicsLogo dynamicsLogo = new TVKLiveVideoInfo.DynamicsLogo();
        dynamicsLogo.setDuration(6000);
        dynamicsLogo.setRw(720);
        TVKLiveVideoInfo.DynamicsLogo.Scenes scene = new TVKLiveVideoInfo.DynamicsLogo.Scenes();
        scene.setIn(0);
        scene.setOut(3000);
        scene.setLogo(image);
        dynamicsLogo.getScenes().add(scene);
        TVKLiveVideoInfo info = new TVKLiveVideoInfo();
        info.setDynamicsLogo(dynamicsLogo);

        plugins.onEvent(1, 0, 0, "", info);
        // Position 7000 is 1000 into the second 6000 ms round, inside the 0 to 3000 scene, so it
        // shows; scaled by 1.5 that is 96x24 at 15,15.
        player.hold(6000 + 1000);
        plugins.onEvent(103, 1280, 720, "", null);
        expectLogos(view, "96x24@15,15");
        // At 9100, 3100 into the round, the position is past the scene's out of 3000, so the logo
        // goes.
        player.hold(6000 + 3100);
        expectLogos(view, "");
        plugins.onEvent(2002, 0, 0, "", view);
        plugins.release();
    }
}
