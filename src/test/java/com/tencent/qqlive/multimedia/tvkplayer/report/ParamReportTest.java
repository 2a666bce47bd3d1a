/*
 * Drives one start-up parameter report plugin through a play's events in order, then reads what
 * reached the local report sink under the feitian command. Robolectric's codec list gets its HEVC
 * decoders first, and these supply the codec-level fields. The events hand the plugin the flow id,
 * the video, the settings and the timings. Two flows are played, flow-2 and then flow-3, and each
 * gets stopped twice. The test expects one report per flow and checks the first one field by
 * field.
 */
package com.tencent.qqlive.multimedia.tvkplayer.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamsBuilder;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.List;
import java.util.Map;

import localserver.ReportSinkEndpoint;
import testsupport.SdkFixture;

/** The start-up parameter report (feitian), fed the player's events as the player will. */
@RunWith(RobolectricTestRunner.class)
public class ParamReportTest {
    /**
     * The command under which the sink's reports are looked up.
     */
    private static final String CMD = "boss_cmd_player_quality_feitian_player";

    /**
     * Registers a shadow HEVC decoder whose format is width by height, with flexible YUV 4:2:0
     * output. No hardware flag is set, so the two decoders below differ only in name and size.
     */
    private static void addHevcDecoder(String name, int width, int height) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, width, height))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build()).build());
    }

    @Test
    public void startUpTimingsAndSettingsAreSentOncePerPlay() throws Exception {
        SdkFixture.initSdk();
        // Reports left in the sink by earlier tests are cleared, so they are not counted among the
        // two awaited below.
        ReportSinkEndpoint.clear();
        Context context = RuntimeEnvironment.getApplication();
        addHevcDecoder("c2.vendor.hevc.decoder", 1920, 1080);
        addHevcDecoder("c2.android.hevc.decoder", 1280, 720);
        BossReportManager custom = BossReportManager.getCustomReportManager();
        // The private copy of the report is made only where the config asks for it.
        assertNull(custom.createReport(context, "private_report"));
        PluginManager plugins = new PluginManager();
        plugins.addPlugin(custom.createReport(context, "feitian_report"));
        TVKPlayerVideoInfo video = new TVKPlayerVideoInfo();
        video.setVid("v2");
        TVKVideoInfo info = new TVKVideoInfo();
        // Download type 3 comes back as the report's "type" field, "3".
        info.setDownloadType(3);
        TVKNetVideoInfo.DefnInfo defn = new TVKNetVideoInfo.DefnInfo();
        defn.setDefn("shd");
        info.setCurDefinition(defn);

        // Event 15 starts a play, and its string becomes the report's flowid. Event 12 gives the
        // vid and event 5 the definition. Events 101 and 102 give the player type, the sysrea
        // reason and the readheadtms time that are checked below.
        plugins.onEvent(15, 0, 0, "", "flow-2");
        plugins.onEvent(12, 0, 0, "", video);
        plugins.onEvent(200, 0, 0, "", new ParamsBuilder().put("downloadkit", 0).build());
        plugins.onEvent(5, 0, 0, "", new ParamsBuilder().put("definition", "shd").build());
        plugins.onEvent(202, 0, 0, "", null);
        plugins.onEvent(0, 0, 0, "", info);
        plugins.onEvent(101, 0, 0, "", new ParamsBuilder().put("createplayertype", 1).put("usesysreason", "no_self").build());
        plugins.onEvent(102, 0, 0, "", new ParamsBuilder().put("readheadertime", "120").build());
        plugins.onEvent(103, 0, 0, "", null);
        plugins.onEvent(2001, 0, 0, "", null);
        // A second stop has nothing left to send.
        plugins.onEvent(2001, 0, 0, "", null);
        // The stop right after a definition switch is not the play's end.
        plugins.onEvent(15, 0, 0, "", "flow-3");
        plugins.onEvent(800, 0, 0, "", null);
        plugins.onEvent(2001, 0, 0, "", null);
        plugins.onEvent(2001, 0, 0, "", null);

        // Two reports are expected, one for each flow, not one for each stop event.
        List<Map<String, String>> reports = ReportSinkEndpoint.awaitReports(CMD, 2);
        assertEquals(2, reports.size());
        Map<String, String> report = reports.get(0);
        assertEquals("flow-2", report.get("flowid"));
        assertEquals("v2", report.get("vid"));
        assertEquals("shd", report.get("defn"));
        // No event above supplies playtype, platform or seq, so the test pins the values these
        // fields take.
        assertEquals("2", report.get("playtype"));
        assertEquals("120", report.get("readheadtms"));
        assertEquals("1", report.get("playertype"));
        assertEquals("no_self", report.get("sysrea"));
        assertEquals("3", report.get("type"));
        assertEquals("770303", report.get("platform"));
        assertEquals("0", report.get("seq"));
        // Codec levels come from the device's decoders: 1080p in hardware, 720p in software. The
        // stream is H264 although the device plays "shd" in HEVC.
        assertEquals("3", report.get("hwhevclv"));
        assertEquals("2", report.get("softhevclv"));
        assertEquals("1", report.get("venctype"));
        assertEquals("2", report.get("nohevcrea"));
        // The download kit (the proxy) is in use by default, whatever event 200 said.
        assertEquals("1", report.get("downloadkit"));
        // These are timings, so the test requires only a positive value, not an exact one.
        assertTrue(Long.parseLong(report.get("totle")) > 0);
        assertTrue(Long.parseLong(report.get("getvinforesms")) > 0);
        // The second report is checked only for its flow id, which shows that the event 15 after
        // the switch opened a new flow.
        assertEquals("flow-3", reports.get(1).get("flowid"));
        // Clean-up comes after the assertions and is not in a finally block, so a failed check
        // leaves the plugins unreleased.
        plugins.onEvent(1000, 0, 0, "", null);
        plugins.release();
    }
}
