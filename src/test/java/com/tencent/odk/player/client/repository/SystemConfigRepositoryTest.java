/*
 * Tests how the static stat config repository applies a config server answer. The answer is a JSON
 * string with an md5 and a ct object, and it sets the buffer size, report interval, event count,
 * cache count, report strategy, the StatConfig switches and the per-event configs; the tests also
 * check how the applied answer is stored and reloaded on the next start. Each test starts and ends
 * with resetRepository, which first waits for the worker and then puts the static fields back.
 * apply hands answers straight to applyConfig. values flattens nine settings into one comma
 * string, so each check covers all of them at once.
 */
package com.tencent.odk.player.client.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tencent.odk.player.OdkStatReportStrategy;
import com.tencent.odk.player.StatConfig;
import com.tencent.odk.player.client.repository.vo.EventConfig;
import com.tencent.odk.player.client.repository.vo.EventHandleType;
import com.tencent.odk.player.client.service.storage.ConfigStore;
import com.tencent.odk.player.client.util.TaskExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;
import testsupport.SdkFixture;

@RunWith(RobolectricTestRunner.class)
public class SystemConfigRepositoryTest {
    /**
     * The Robolectric application, used as the context for applyConfig and the ConfigStore.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Resets before the test as well, so statics left by another test class cannot leak into
        // this one.
        resetRepository();
        // Each test starts with an empty stat report host; the first test points it at the local
        // server through SdkFixture.initSdk.
        StatConfig.setStatReportHost("");
    }

    @After
    public void tearDown() throws Exception {
        // Resets again so later test classes see the defaults.
        resetRepository();
    }

    /** The repository and the stat switches are static: back to the defaults of a new process. */
    private static void resetRepository() throws Exception {
        // Waits for pending sync tasks first; a task still running could otherwise write into the
        // fields after they are reset.
        awaitSync();
        SdkFixture.setStatic(SystemConfigRepository.class, "initialized", false);
        SdkFixture.setStatic(SystemConfigRepository.class, "configMd5", "");
        SdkFixture.setStatic(SystemConfigRepository.class, "reportStrategy", OdkStatReportStrategy.INSTANT);
        SdkFixture.setStatic(SystemConfigRepository.class, "eventConfigs", new ConcurrentHashMap());
        // 512 * 30 = 15360, which is also the largest buffer size an answer is accepted with
        // (15361 is refused below).
        SdkFixture.setStatic(SystemConfigRepository.class, "maxBufferSize", 512 * 30);
        SdkFixture.setStatic(SystemConfigRepository.class, "reportInterval", 3000);
        SdkFixture.setStatic(SystemConfigRepository.class, "maxEventCount", 100);
        SdkFixture.setStatic(SystemConfigRepository.class, "cacheCount", 500);
        // Drops the cached ConfigStore singleton so the next getInstance does not reuse the one
        // from the previous test.
        SdkFixture.setStatic(ConfigStore.class, "instance", null);
        // StatConfig keeps its switches statically too; these are the values the tests treat as
        // defaults.
        StatConfig.setStatisticsEventReportEnabled(true);
        StatConfig.setStatisticsCycle(1);
        StatConfig.setStatisticsScale(100);
        StatConfig.setMaxBatchReportCount(30);
    }

    /** Waits for the sync tasks already handed to the stat SDK's one worker. */
    private static void awaitSync() throws Exception {
        // The latch's countDown is queued behind the tasks already handed over; await returns
        // false, and the assertion fails, if it has not run within 10 s.
        CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** An answer of the config server, as ConfigSyncTask hands it on. */
    private void apply(String md5, String ct) throws Exception {
        // The md5 is what lets the repository skip an answer it has already applied; a null ct
        // leaves the key out so a missing ct can be tested.
        JSONObject answer = new JSONObject().put("md5", md5);
        if (ct != null) {
            answer.put("ct", ct);
        }
        // The answer goes in as a string, with the current time as the time it was received.
        SystemConfigRepository.applyConfig(context, answer.toString(), System.currentTimeMillis());
    }

    private static String values() {
        // Order: buffer size, interval, max event count, cache count, strategy, event report
        // switch, cycle, scale, max batch count; getReportStrategy is asked with a null context.
        return SystemConfigRepository.getMaxBufferSize() + "," + SystemConfigRepository.getReportInterval() + ","
                + SystemConfigRepository.getMaxEventCount() + "," + SystemConfigRepository.getCacheCount() + ","
                + SystemConfigRepository.getReportStrategy(null) + "," + StatConfig.isStatisticsEventReportEnabled()
                + "," + StatConfig.getStatisticsCycle() + "," + StatConfig.getStatisticsScale() + ","
                + StatConfig.getMaxBatchReportCount();
    }

    @Test
    public void initConfigSyncsWithTheStatHostAndAStartLoadsTheStoredConfig() throws Exception {
        // The player's init points the stat report host at the host config's "odk" host.
        LocalServer server = SdkFixture.initSdk();
        // initConfig hands a sync task to the worker; awaitSync waits for it, so the local
        // server's answer is applied before the checks.
        SystemConfigRepository.initConfig(context);
        awaitSync();

        String md5 = SystemConfigRepository.getConfig(context);
        // 32 characters, the length of a hex MD5.
        assertEquals(32, md5.length());
        // These nine values are the ones the local server's config sets, differing from every
        // default put back in resetRepository.
        assertEquals("13312,5000,200,800,BATCH,true,2,50,20", values());
        Map configs = SystemConfigRepository.getEventConfigs(context);
        assertEquals(2, configs.size());
        EventConfig start = (EventConfig) configs.get("play_start");
        assertEquals(EventHandleType.PERCENT, start.getHandleType());
        assertEquals(30, start.getPercent());
        EventConfig error = (EventConfig) configs.get("play_error");
        assertEquals(EventHandleType.ENDSWITH, error.getHandleType());
        // First flag "err_" and last flag "_end", joined with "|" for one comparison.
        assertEquals("err_|_end", error.getFirstFlag() + "|" + error.getLastFlag());
        assertEquals(md5, new JSONObject(ConfigStore.getInstance(context).getSystemConfig()).getString("md5"));
        // The request log shows the sync went as a POST to /odk on the local server.
        assertTrue(server.getRequests().contains("POST /odk"));

        // The next start applies the stored config before the server answers.
        resetRepository();
        // No awaitSync here: the values must already come from the stored copy when initConfig
        // returns.
        SystemConfigRepository.initConfig(context);
        assertEquals(md5, SystemConfigRepository.getConfig(context));
        assertEquals("13312,5000,200,800,BATCH,true,2,50,20", values());
        assertEquals(2, SystemConfigRepository.getEventConfigs(context).size());
    }

    @Test
    public void onlyANewMd5WithAValidCtInRangeChangesTheValues() throws Exception {
        // Traced: el 12288 gives the buffer size, sqt 4000 the interval, msc 10000 the event
        // count, cc 3000 the cache count, t1 3 gives BATCH, esu 0 turns event reports off, suc 5
        // and sp 10 give cycle and scale, and bsn 50 the batch count.
        apply("a", "{c:'1.0', fus:1, el:12288, sqt:4000, msc:10000, esu:0, suc:5, sp:10, cc:3000, bsn:50, t1:3}");
        String applied = "12288,4000,10000,3000,BATCH,false,5,10,50";
        assertEquals(applied, values());
        // The applied answer is stored with its md5.
        assertEquals("a", new JSONObject(ConfigStore.getInstance(context).getSystemConfig()).getString("md5"));

        // The same md5 is skipped whatever its ct says; so are a missing, broken or other-version ct.
        apply("a", "{c:'1.0', fus:1, el:15360, t1:0}");
        apply("b", null);
        apply("c", "not json");
        apply("d", "{fus:1, el:15360, t1:0}");
        apply("e", "{c:'2.0', fus:1, el:15360, t1:0}");
        assertEquals(applied, values());

        // Out-of-range sizes and an unknown strategy keep the old values.
        apply("f", "{c:'1.0', fus:1, el:12287, sqt:0, msc:99, cc:3001, t1:1}");
        apply("g", "{c:'1.0', fus:1, el:15361, msc:10001, cc:99}");
        assertEquals(applied, values());

        // Cache count and strategy change only on a full update; esu carries cycle and scale.
        apply("h", "{c:'1.0', fus:0, el:15360, cc:100, t1:0, suc:9, sp:9}");
        assertEquals("15360,4000,10000,3000,BATCH,false,5,10,50", values());
        // With fus 1, cc 100 and t1 0 (INSTANT) apply; esu 1 turns reports on and brings suc 9 and
        // sp 9; el is absent, so the buffer size keeps 15360.
        apply("i", "{c:'1.0', fus:1, cc:100, t1:0, esu:1, suc:9, sp:9}");
        assertEquals("15360,4000,10000,100,INSTANT,true,9,9,50", values());
    }

    @Test
    public void eventConfigsKeepTheValidEntriesOfTheLastListSent() throws Exception {
        // Only p (m 1 with p) and s (m 2 with f and l) are valid; n lacks l, u has an unknown m, x
        // has no m, and the last entry has no e.
        apply("a", "{c:'1.0', v:[{e:'p', m:1, p:30}, {e:'s', m:2, f:'a', l:'z'}, {e:'n', m:2, f:'a'},"
                + " {e:'u', m:9}, {e:'x'}, {m:1, p:5}]}");
        Map configs = SystemConfigRepository.getEventConfigs(context);
        // The TreeSet sorts the keys so the check does not depend on the map's order.
        assertEquals("[p, s]", new TreeSet(configs.keySet()).toString());
        assertEquals(30, ((EventConfig) configs.get("p")).getPercent());
        assertEquals("z", ((EventConfig) configs.get("s")).getLastFlag());

        // A config without "v" keeps them; a new list replaces them.
        apply("b", "{c:'1.0', sqt:100}");
        assertEquals(2, SystemConfigRepository.getEventConfigs(context).size());
        apply("c", "{c:'1.0', v:[{e:'q', m:1, p:1}]}");
        assertEquals("[q]", SystemConfigRepository.getEventConfigs(context).keySet().toString());
    }
}
