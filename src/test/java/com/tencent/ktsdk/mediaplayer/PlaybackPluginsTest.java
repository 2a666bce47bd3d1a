package com.tencent.ktsdk.mediaplayer;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IMediaPlayer;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_PlayerVideoInfo;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_UserInfo;
import com.tencent.qqlive.multimedia.tvkmonet.api.ITVKPlayerProcess;
import com.tencent.qqlive.multimedia.tvkmonet.api.TVKPlayerEffect;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.MonetProcessMgr;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginTestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import localserver.ReportSinkEndpoint;
import testsupport.PlayerFixture;

/** Job 7: the plugins a video's play joins: logo, subtitle, effects, the quality report at stop. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackPluginsTest {

    /** The text of a subtitle line shown in the view, "" when none shows. */
    private static String subtitle(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = subtitle(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                return text;
            }
        }
        return "";
    }

    /** The fixture's view given its surface, then laid out by the shell at 1280x720. */
    private static ViewGroup layOut(PlayerFixture fixture) {
        fixture.giveSurface();
        ViewGroup view = (ViewGroup) fixture.view.translateView();
        view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1280, 720);
        return view;
    }

    @Test
    public void logoSubtitleEffectAndReport() throws Exception {
        PlayerFixture fixture = new PlayerFixture();
        KTTV_IMediaPlayer player = fixture.player;
        ReportSinkEndpoint.clear();
        fixture.authorize();
        try {
            // The view at 1280x720: ten times the 128x72 picture.
            final ViewGroup view = layOut(fixture);
            // The app asks for the effects process before the open and gives it a tone-map effect.
            ITVKPlayerProcess process = ((KTTVMediaPlayerWrapper) player).tvkPlayer.getProcess();
            process.addEffect(new TVKPlayerEffect(4));
            KTTV_PlayerVideoInfo video = new KTTV_PlayerVideoInfo();
            video.setVid("k0030sample");
            player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), video, "hd", 0, 0);
            fixture.await("prepared");
            player.start();

            // The video info's logo (32x16 at 8,4 of the picture) and its subtitle's first cue.
            PluginTestKit.expectLogos(view, "320x160@80,40");
            PluginTestKit.await("subtitle", () -> subtitle(view).equals("示例字幕"));
            MonetProcessMgr engine = ReflectionHelpers.getField(process, "monetProcess");
            assertEquals(4, engine.getComposition().getLayerList()[0].mEffectList[0].mEffectType);

            player.stop();
            Map<String, String> report = ReportSinkEndpoint.awaitReports("boss_cmd_vod", 1).get(0);
            assertEquals("k0030sample", report.get("vid"));
            assertEquals("2", report.get("vtime"));
            PluginTestKit.expectLogos(view, "");
            player.release();
        } finally {
            fixture.restoreLicence();
        }
    }

    @Test
    public void liveChannelShowsItsDynamicLogo() throws Exception {
        PlayerFixture fixture = new PlayerFixture();
        fixture.authorize();
        try {
            ViewGroup view = layOut(fixture);
            KTTV_PlayerVideoInfo channel = new KTTV_PlayerVideoInfo();
            channel.setVid("100001");
            channel.setPlayType(1);
            fixture.player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), channel, "hd", 0, 0);
            fixture.await("prepared");
            fixture.player.start();
            // The channel's logo and, from its live info, its dynamic logo (64x16 at 40,60 of 720 lines).
            PluginTestKit.expectLogos(view, "320x160@80,40 64x16@40,60");
            fixture.player.release();
        } finally {
            fixture.restoreLicence();
        }
    }
}
