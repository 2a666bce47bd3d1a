/*
 * Tests the quality report plugins that BossReportManager creates by command name. One play feeds
 * vod, live, loop and vv reports together. A second test covers the on-disk cache of an unfinished
 * play's report, and a third covers the rule that each vv stage is sent once per play. Each test
 * replays events through open() and further onEvent calls, then polls the shared sink. It keeps
 * only the reports whose album is "album-1".
 */
package com.tencent.qqlive.multimedia.tvkplayer.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamsBuilder;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import localserver.ReportSinkEndpoint;
import testsupport.SdkFixture;

/** The boss quality reports, fed the player's events through a PluginManager as the player will. */
@RunWith(RobolectricTestRunner.class)
public class QualityReportTest {
    /**
     * Fetched again for each test, because JUnit builds a new instance for every test method.
     */
    private final BossReportManager boss = BossReportManager.getBossReportManager();
    private Context context;

    @Before
    public void setUp() throws Exception {
        SdkFixture.initSdk();
        context = RuntimeEnvironment.getApplication();
        ReportSinkEndpoint.clear();
        // Each test starts as a new process does: the report cache not opened nor flushed yet.
        SdkFixture.setStatic(QualityReportBase.class, "reportCache", null);
        SdkFixture.setStatic(QualityReportBase.class, "cacheFlushed", false);
    }

    /** The events that open a vod: new play (15), what to play (12), who plays (11), start (5). */
    private void open(PluginManager plugins, String vid) {
        TVKPlayerVideoInfo video = new TVKPlayerVideoInfo();
        video.setVid(vid);
        // The cid comes back in the report's ablum key, which is how awaitOwn picks out this
        // class's reports.
        video.setCid("album-1");
        video.setPlayType(2);
        TVKUserInfo user = new TVKUserInfo();
        user.setUin("10001");
        user.setVip(true);
        plugins.onEvent(15, 0, 0, "", "flow-" + vid);
        plugins.onEvent(12, 0, 0, "", video);
        plugins.onEvent(11, 0, 0, "", user);
        // startposition 10 becomes the first number in the vod report's seek_record, and
        // hotvideoflag 1 becomes its hot_play_flag.
        plugins.onEvent(5, 0, 0, "", new ParamsBuilder().put("hotvideoflag", 1).put("definition", "shd")
                .put("startposition", 10L).build());
    }

    private static Map<String, String> only(List<Map<String, String>> reports) {
        assertEquals(String.valueOf(reports), 1, reports.size());
        return reports.get(0);
    }

    @Test
    public void playerEventsGiveOneReportOfEachKind() throws Exception {
        PluginManager plugins = new PluginManager();
        // The vod plugin is kept as a QualityReportBase so the test can call addPlayTime on it
        // directly.
        QualityReportBase vod = (QualityReportBase) boss.createBossReport(context, "boss_cmd_vod");
        plugins.addPlugin(vod);
        plugins.addPlugin(boss.createBossReport(context, "boss_cmd_live"));
        plugins.addPlugin(boss.createBossReport(context, "boss_cmd_loop"));
        plugins.addPlugin(boss.createBossReport(context, "boss_cmd_vv"));
        TVKVideoInfo info = new TVKVideoInfo();
        info.setVid("v1");
        // On every vv stage, DRM value 2 is checked as drm_video "1" and definition id 3 as vodf
        // "3".
        info.setDrm(2);
        info.setSt(2);
        info.setPayCh(1);
        TVKNetVideoInfo.DefnInfo defn = new TVKNetVideoInfo.DefnInfo();
        defn.setDefn("shd");
        defn.setDefnId(3);
        info.setCurDefinition(defn);

        open(plugins, "v1");
        plugins.onEvent(0, 0, 0, "", info);
        plugins.onEvent(202, 0, 0, "", new ParamsBuilder().put("vid", "v1").put("getvinfoorigcode", "0").build());
        // The duration may come as text: it is read as the number it holds.
        plugins.onEvent(102, 0, 0, "", new ParamsBuilder().put("duration", "120000").build());
        plugins.onEvent(103, 0, 0, "", new ParamsBuilder().put("playstatus", 1).build());
        // Two seeks build seek_record as triples joined by "|": where the seek started, then
        // seekpstime, then seeketime. The first runs 10-20-50 from the start position. The second
        // starts at 50, where the first ended, and runs 50-60-90. The last seeketime, 90, is also
        // last_preview_span.
        plugins.onEvent(109, 0, 0, "", new ParamsBuilder().put("seekpstime", 20L).put("seeketime", 50L).build());
        plugins.onEvent(109, 0, 0, "", new ParamsBuilder().put("seekpstime", 60L).put("seeketime", 90L).build());
        // 30000 is added straight to the plugin's play time and comes back as the report's play
        // field.
        vod.addPlayTime(30000);
        // A definition switch is no end of play.
        plugins.onEvent(107, 0, 0, "", new ParamsBuilder().put("switchDefn", "true").build());
        // The currentposition of 95 at this event becomes exit_time 95.
        plugins.onEvent(108, 0, 0, "", new ParamsBuilder().put("currentposition", 95L).build());

        // Exactly one vod report is required, so the definition switch before the last event must
        // not send one of its own.
        Map<String, String> vodReport = only(awaitOwn("boss_cmd_vod", 1));
        assertEquals("v1", vodReport.get("vid"));
        // vtime is the text duration "120000" divided by 1000.
        assertEquals("120", vodReport.get("vtime"));
        assertEquals("10-20-50|50-60-90", vodReport.get("seek_record"));
        assertEquals("90", vodReport.get("last_preview_span"));
        assertEquals("95", vodReport.get("exit_time"));
        assertEquals("30000", vodReport.get("play"));
        assertEquals("1", vodReport.get("play_source"));
        assertEquals("10001", vodReport.get("qq"));
        assertEquals("1", vodReport.get("is_vip"));
        assertEquals("album-1", vodReport.get("ablum"));
        assertEquals("1", vodReport.get("hot_play_flag"));
        assertEquals("1", vodReport.get("play_status"));
        Map<String, String> live = only(awaitOwn("boss_cmd_live", 1));
        assertEquals("10001", live.get("qq"));
        assertEquals("0", live.get("report_type"));
        // The loop plugin is created under boss_cmd_loop but reports under boss_cmd_loop_quality.
        assertEquals("v1", only(awaitOwn("boss_cmd_loop_quality", 1)).get("vid"));
        // The vv report sends a stage at video info (8), prepared (10) and start (12).
        List<Map<String, String>> vv = awaitOwn("boss_cmd_vv", 3);
        // A set compares the stages whatever order they arrive in; as strings they sort as "10",
        // "12", "8".
        Set<String> stages = new TreeSet<>();
        for (Map<String, String> stage : vv) {
            stages.add(stage.get("report_type"));
            assertEquals("v1", stage.get("vid"));
            assertEquals("1", stage.get("drm_video"));
            assertEquals("2", stage.get("pay_type"));
            assertEquals("3", stage.get("vodf"));
            assertEquals("1", stage.get("is_vip"));
        }
        assertEquals(new TreeSet<>(Arrays.asList("10", "12", "8")), stages);
        plugins.release();
    }

    @Test
    public void initReportCachedBeforeACrashIsSentAtTheNextStart() throws Exception {
        File cache = new File(context.getFilesDir(), "TVKPlayerQualityReportBase");
        // A play that ends drops its cached init report; one that never ends keeps it.
        PluginManager plugins = new PluginManager();
        plugins.addPlugin(boss.createBossReport(context, "boss_cmd_vod"));
        open(plugins, "v-ended");
        // Event 16 stores the report, so one file appears in the cache folder. Event 113 then ends
        // the play, and the file must go.
        plugins.onEvent(16, 0, 0, "", new ParamsBuilder().put("currentposition", 0L).build());
        awaitFiles(cache, 1);
        plugins.onEvent(113, 0, 0, "", new ParamsBuilder().put("currentposition", 5L).build());
        awaitFiles(cache, 0);
        plugins.release();
        // After release, the same manager takes a fresh vod plugin for a second play that never
        // ends.
        plugins.addPlugin(boss.createBossReport(context, "boss_cmd_vod"));
        open(plugins, "v-crash");
        plugins.onEvent(16, 0, 0, "", new ParamsBuilder().put("currentposition", 0L).build());
        awaitFiles(cache, 1);

        // The process dies here. The next one's first report sends the cached report under its
        // own command. The cache object stays: the file shows as its write begins, and the cache
        // reads it only once written.
        SdkFixture.setStatic(QualityReportBase.class, "cacheFlushed", false);
        boss.createBossReport(context, "boss_cmd_live");

        // The cached report is found among the boss_cmd_live reports and carries uin 10001, which
        // open() set.
        Map<String, String> resent = only(awaitOwn("boss_cmd_live", 1));
        assertEquals("10001", resent.get("qq"));
        awaitFiles(cache, 0);
        // Exactly one vod report, so the cached report was not also sent under boss_cmd_vod.
        assertEquals(1, awaitOwn("boss_cmd_vod", 1).size());
    }

    /**
     * Waits (10 s at most) for count reports of this class's plays (album-1) with this cmd: players
     * of other test classes may still report to the sink.
     */
    private static List<Map<String, String>> awaitOwn(String cmd, int count) throws InterruptedException {
        // Polls every 20 ms. Each pass re-reads every report for cmd and keeps those whose ablum
        // is album-1.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            List<Map<String, String>> own = new ArrayList<>();
            for (Map<String, String> report : ReportSinkEndpoint.reports(cmd)) {
                if ("album-1".equals(report.get("ablum"))) {
                    own.add(report);
                }
            }
            // At the deadline it returns what it has, even if that is fewer than count, and the
            // caller's size check then fails.
            if (own.size() >= count || System.currentTimeMillis() >= end) {
                return own;
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the folder holds exactly count entries, then asserts it, so a timeout fails and
     * shows the count found.
     */
    private static void awaitFiles(File folder, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (fileCount(folder) != count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(count, fileCount(folder));
    }

    private static int fileCount(File folder) {
        String[] files = folder.list();
        return files == null ? 0 : files.length;
    }

    @Test
    public void vvStagesGoOnceEachUntilThePlayEnds() throws Exception {
        PluginManager plugins = new PluginManager();
        plugins.addPlugin(boss.createBossReport(context, "boss_cmd_vv"));
        open(plugins, "v-vv");
        // Of the two 301 events, only the first is reported: the stage-5 report's requestid is
        // req-1, and req-2 never appears.
        plugins.onEvent(301, 0, 0, "", new ParamsBuilder().put("requetid", "req-1").build());
        plugins.onEvent(301, 0, 0, "", new ParamsBuilder().put("requetid", "req-2").build());
        // An even stage says whether the stage before it was sent.
        plugins.onEvent(201, 0, 0, "", null);
        ReportSinkEndpoint.awaitReports("boss_cmd_vv", 2);
        // A definition switch keeps the play; an end starts a new one.
        plugins.onEvent(107, 0, 0, "", new ParamsBuilder().put("switchDefn", "true").build());
        // A switch that keeps the play finds stage 6 already sent, so this 201 adds nothing and
        // the total stays at three.
        plugins.onEvent(201, 0, 0, "", null);
        plugins.onEvent(107, 0, 0, "", new ParamsBuilder().put("switchDefn", "false").build());
        // A switch with switchDefn false starts a new play. This 201 therefore sends stage 6 again
        // with ad_report_status 0, because the new play's stage 5 was never sent, and with no
        // requestid.
        plugins.onEvent(201, 0, 0, "", null);

        List<Map<String, String>> vv = ReportSinkEndpoint.awaitReports("boss_cmd_vv", 3);
        assertEquals(3, vv.size());
        // The first two reports may arrive in either order, so the stage-5 one is picked out by
        // its report_type.
        Map<String, String> first = vv.get(0).get("report_type").equals("5") ? vv.get(0) : vv.get(1);
        Map<String, String> second = first == vv.get(0) ? vv.get(1) : vv.get(0);
        assertEquals("req-1", first.get("requestid"));
        assertEquals("6", second.get("report_type"));
        assertEquals("1", second.get("ad_report_status"));
        assertEquals("6", vv.get(2).get("report_type"));
        assertEquals("0", vv.get(2).get("ad_report_status"));
        assertFalse(vv.get(2).containsKey("requestid"));
    }
}
