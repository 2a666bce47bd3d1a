package com.tencent.ktsdk.mediaplayer;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IMediaPlayer;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_PlayerVideoInfo;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_UserInfo;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkmonet.api.ITVKPlayerProcess;
import com.tencent.qqlive.multimedia.tvkmonet.api.TVKPlayerEffect;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.MonetProcessMgr;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginTestKit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import localserver.ReportSinkEndpoint;
import testsupport.PlayerFixture;

/** The plugins a video's play joins: logo, subtitle, effects, the quality report at stop. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackPluginsTest {
    private PlayerFixture fixture;
    private KTTV_IMediaPlayer player;
    private ViewGroup view;

    /** The text of a subtitle line shown in the view, "" when none shows. */
    private static String subtitle(View view) {
        // Depth-first, the first visible TextView with text wins, and hidden ones are skipped, so
        // a line that is hidden rather than removed reads as "".
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            return ((TextView) view).getText().toString();
        }
        // The loop runs only for a ViewGroup. Any other view that is not a visible TextView falls
        // through to "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = subtitle(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                return text;
            }
        }
        return "";
    }

    @Before
    public void setUp() throws Exception {
        fixture = new PlayerFixture();
        player = fixture.player;
        // The view is read as a ViewGroup because both the subtitle search and the logo checks
        // walk its children.
        view = (ViewGroup) fixture.view.translateView();
        // The licence endpoint always refuses: the fixture sets AuthWrapper's state for the test.
        fixture.authorize();
        fixture.giveSurface();
        // The shell lays the view out at 1280x720: ten times the 128x72 picture.
        view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1280, 720);
    }

    @After
    public void tearDown() throws Exception {
        player.release();
        fixture.restoreLicence();
    }

    /** Opens the catalogue's video (in its HLS form, dtype 3, as a switch needs it) and starts it. */
    private void play(String definition, boolean hls) throws Exception {
        KTTV_PlayerVideoInfo video = new KTTV_PlayerVideoInfo();
        video.setVid("k0030sample");
        if (hls) {
            video.addExtraRequestParamsMap("dtype", "3");
        }
        player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), video, definition, 0, 0);
        fixture.await("prepared");
        player.start();
    }

    @Test
    public void logoSubtitleEffectAndReport() throws Exception {
        // Reports left by earlier plays are cleared so that get(0) below is this play's report.
        ReportSinkEndpoint.clear();
        // The app asks for the effects process before the open and gives it a tone-map effect.
        ITVKPlayerProcess process = ((KTTVMediaPlayerWrapper) player).tvkPlayer.getProcess();
        // The effect is added before the open, so it has to reach the engine's composition when
        // playback starts.
        process.addEffect(new TVKPlayerEffect(4));
        play("hd", false);

        // The video info's logo (32x16 at 8,4 of the picture) and its subtitle's first cue.
        PluginTestKit.expectLogos(view, "320x160@80,40");
        PluginTestKit.await("subtitle", () -> subtitle(view).equals("示例字幕"));
        MonetProcessMgr engine = ReflectionHelpers.getField(process, "monetProcess");
        // The effect type given above, 4, ends up on the first effect of the composition's first
        // layer.
        assertEquals(4, engine.getComposition().getLayerList()[0].mEffectList[0].mEffectType);

        player.stop();
        // The report goes out at stop, so it is awaited after stop() rather than read at once.
        Map<String, String> report = ReportSinkEndpoint.awaitReports("boss_cmd_vod", 1).get(0);
        assertEquals("k0030sample", report.get("vid"));
        assertEquals("2", report.get("vtime"));
        // Stop takes the logos away, leaving no logo in the view.
        PluginTestKit.expectLogos(view, "");
    }

    @Test
    public void newLogoManagerFollowsADefinitionSwitchAndClearsAtStop() throws Exception {
        TVKMediaPlayerConfig.PlayerConfig.enable_new_logo_mgr.setValue(true);
        try {
            play("sd", true);
            // The logo (32x16 at 8,4) over the 64x36 picture, then over the 128x72 one.
            PluginTestKit.expectLogos(view, "640x320@160,80");
            player.switchDefinition("hd");
            fixture.await("prepared");
            player.start();
            PluginTestKit.expectLogos(view, "320x160@80,40");
            player.stop();
            PluginTestKit.expectLogos(view, "");
        } finally {
            // The flag is global config, so it is reset in finally and a failure cannot leave
            // later tests on the new manager.
            TVKMediaPlayerConfig.PlayerConfig.enable_new_logo_mgr.setValue(false);
        }
    }

    @Test
    public void liveChannelShowsItsDynamicLogo() throws Exception {
        KTTV_PlayerVideoInfo channel = new KTTV_PlayerVideoInfo();
        channel.setVid("100001");
        channel.setPlayType(1);
        player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), channel, "hd", 0, 0);
        fixture.await("prepared");
        player.start();
        // The channel's logo and, from its live info, its dynamic logo (64x16 at 40,60 of 720 lines),
        // in either order of their adding.
        PluginTestKit.await("both logos", () -> PluginTestKit.logos(view).contains("320x160@80,40")
                && PluginTestKit.logos(view).contains("64x16@40,60"));
    }

    @Test
    public void subtitlesOffTakeTheShownLineAway() throws Exception {
        play("hd", false);
        PluginTestKit.await("subtitle", () -> subtitle(view).equals("示例字幕"));
        // Paused, the line would stay as it is: only turning subtitles off takes it away.
        player.pause();
        ((KTTVMediaPlayerWrapper) player).tvkPlayer.switchSubtitle("");
        PluginTestKit.await("no subtitle", () -> subtitle(view).isEmpty());
    }
}
