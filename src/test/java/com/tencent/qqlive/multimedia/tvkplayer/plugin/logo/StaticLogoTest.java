/*
 * Exercises the static logo managers from LogoManagerFactory.createLogoMgr by feeding a
 * TVKVideoInfo with one logo from the LocalServer, then the 103 event with the picture size. It
 * checks where the logo lands in a 1920x1080 view. The expected boxes come from fitting the
 * picture to the view height and centring it. The logo's size and offset are scaled, and the
 * pillar box is added to x. The tests cover a definition switch, the manager made with argument 1
 * while enable_new_logo_mgr is on, and a view resized after the logo is shown.
 */
package com.tencent.qqlive.multimedia.tvkplayer.plugin.logo;

import static com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginTestKit.await;
import static com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginTestKit.children;
import static com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginTestKit.expectLogos;
import static com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginTestKit.logos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginManager;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginTestKit;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class StaticLogoTest {

    /**
     * Builds info for one definition and picture size carrying a single shown logo with id 1 and
     * alpha 100, whose x, y, w, h are in picture pixels.
     */
    private static TVKVideoInfo info(LocalServer server, String defn, int width, int height, int x, int y, int w, int h) {
        TVKVideoInfo info = new TVKVideoInfo();
        TVKNetVideoInfo.DefnInfo definition = new TVKNetVideoInfo.DefnInfo();
        definition.setDefn(defn);
        info.setCurDefinition(definition);
        info.setVideoWidth(width);
        info.setVideoHeight(height);
        TVKLogo logo = new TVKLogo();
        logo.setId(1);
        logo.setUrl(server.url("/logo/corner.png"));
        logo.setX(x);
        logo.setY(y);
        logo.setWidth(w);
        logo.setHeight(h);
        logo.setAlpha(100);
        logo.setShow(true);
        info.addLogo(logo);
        return info;
    }

    @Test
    public void logoIsFetchedShownOverThePictureKeptAcrossADefinitionSwitchAndClearedAtStop() throws Exception {
        LocalServer server = LocalServer.start();
        final TVKPlayerVideoView view = PluginTestKit.videoView(1920, 1080);
        PluginManager plugins = new PluginManager();
        PlayerPlugin logoManager = LogoManagerFactory.createLogoMgr(RuntimeEnvironment.getApplication(), 0, view);
        plugins.addPlugin(logoManager);

        // A 4:3 picture in a 16:9 view: scaled by 1.5, 240 px of pillar box on each side.
        plugins.onEvent(0, 0, 0, "", info(server, "sd", 960, 720, 20, 10, 64, 32));
        plugins.onEvent(103, 960, 720, "", null);
        // A LogoImageView can be present before its bitmap is, so the wait covers both the child
        // and its bitmap.
        await("logo shown", () -> children(view, LogoImageView.class).size() == 1
                && children(view, LogoImageView.class).get(0).getBitmap() != null);
        // 1080/720 = 1.5 turns the 960 px width into 1440, leaving (1920-1440)/2 = 240 each side;
        // the logo's 64x32 at 20,10 becomes 96x48 at 20*1.5+240 = 270, 10*1.5 = 15.
        assertEquals("96x48@270,15", logos(view));
        // The bitmap keeps the image's own 64 px width; only the view's box is scaled.
        assertEquals(64, children(view, LogoImageView.class).get(0).getBitmap().getWidth());

        // The switch's stop keeps the logo; the new definition's logo takes its place.
        plugins.onEvent(107, 0, 0, "", Collections.singletonMap("switchDefn", "true"));
        plugins.onEvent(2001, 0, 0, "", view);
        // A clear would run on the drawing thread, then on the main looper.
        CountDownLatch drawn = new CountDownLatch(1);
        ((Handler) ReflectionHelpers.getField(logoManager, "logoHandler")).post(drawn::countDown);
        assertTrue(drawn.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // Still the sd box, so the 2001 event after a switch left the logo in place.
        assertEquals("96x48@270,15", logos(view));
        plugins.onEvent(0, 0, 0, "", info(server, "hd", 1280, 720, 40, 20, 128, 64));
        plugins.onEvent(103, 1280, 720, "", null);
        // The hd picture fills the 16:9 view with no pillar box: 128x64 at 40,20 times 1.5 is
        // 192x96 at 60,30.
        expectLogos(view, "192x96@60,30");

        // Without a switch before it, the same event clears the logo.
        plugins.onEvent(2001, 0, 0, "", view);
        expectLogos(view, "");
        plugins.release();
    }

    @Test
    public void theNewManagerDrawsInTheViewItIsCreatedWith() throws Exception {
        LocalServer server = LocalServer.start();
        final TVKPlayerVideoView view = PluginTestKit.videoView(1920, 1080);
        // The flag is static configuration, so the finally block turns it off again for the tests
        // that run after this one.
        TVKMediaPlayerConfig.PlayerConfig.enable_new_logo_mgr.setValue(true);
        try {
            PluginManager plugins = new PluginManager();
            // With the flag on, argument 1 gives the manager this test calls new, and it must draw
            // into the view passed here.
            plugins.addPlugin(LogoManagerFactory.createLogoMgr(RuntimeEnvironment.getApplication(), 1, view));
            plugins.onEvent(0, 0, 0, "", info(server, "hd", 1280, 720, 40, 20, 128, 64));
            plugins.onEvent(103, 1280, 720, "", null);
            expectLogos(view, "192x96@60,30");
            plugins.onEvent(2002, 0, 0, "", view);
            expectLogos(view, "");
        } finally {
            TVKMediaPlayerConfig.PlayerConfig.enable_new_logo_mgr.setValue(false);
        }
    }

    @Test
    public void theLogoIsLaidOutAgainWhenTheViewChangesSize() throws Exception {
        LocalServer server = LocalServer.start();
        final TVKPlayerVideoView view = PluginTestKit.videoView(1920, 1080);
        PluginManager plugins = new PluginManager();
        plugins.addPlugin(LogoManagerFactory.createLogoMgr(RuntimeEnvironment.getApplication(), 0, view));
        plugins.onEvent(0, 0, 0, "", info(server, "sd", 960, 720, 20, 10, 64, 32));
        plugins.onEvent(103, 960, 720, "", null);
        expectLogos(view, "96x48@270,15");
        // The view leaves full screen: scaled by 1, 160 px of pillar box on each side.
        view.layout(0, 0, 1280, 720);
        // 720/720 is a scale of 1, the picture is 960 wide, leaving 160 px each side: x is 20+160
        // = 180 and y stays 10.
        expectLogos(view, "64x32@180,10");
        plugins.onEvent(2001, 0, 0, "", view);
        expectLogos(view, "");
        plugins.release();
    }
}
