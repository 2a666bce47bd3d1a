/*
 * Tests the module updater against the local update service. applyServerConfig writes switches
 * into per-process shared prefs; initUpdateLib asks about modules when on Wi-Fi; ModuleUpdater
 * downloads a zip, checks its MD5 and unpacks it into moduleupdate/<name>_<version>/ under the
 * cache dir. loadLibrary, getLibPath and getLibFilePath then choose between the downloaded copy
 * and the app's own. An install is observed through a latch given to TVKCommParams.setServices,
 * and reports are polled from ReportSinkEndpoint by their code. ModuleUpdateLib's static state is
 * reset before and after each test, and tearDown also puts back the host, the services callback
 * and the network state kept by CpuUtils.
 */
package com.tencent.qqlive.moduleupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.qqlive.moduleupdate.logging.UpdateCallback;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.utils.CpuUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import localserver.LocalServer;
import localserver.ReportSinkEndpoint;
import testsupport.SdkFixture;

/** The module updater against the local update service: init, server config, updates, loads, paths. */
@RunWith(RobolectricTestRunner.class)
public class ModuleUpdateLibTest {
    /**
     * Suffix of the prefs file; the full name is the process name followed by this, as the tests
     * read it.
     */
    private static final String PREFS = "_TencentVideo_Android_UpdateLibConfig";

    private LocalServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // initSdk starts the local server; it is kept for its host, its URLs and route
        // registration.
        server = SdkFixture.initSdk();
        app = RuntimeEnvironment.getApplication();
        resetModuleUpdateLib();
        // Clears earlier reports so awaitReport only finds the ones from this test.
        ReportSinkEndpoint.clear();
        // The update host is this machine's update service, never the code's own.
        ModuleUpdateLib.setHost(server.secureHost());
    }

    @After
    public void tearDown() throws Exception {
        resetModuleUpdateLib();
        // Puts the default update host back for later test classes.
        ModuleUpdateLib.soupHost = "soup.v.qq.com";
        // Removes the latch callback so no later install counts down a stale latch.
        TVKCommParams.setServices(null);
        // Clears the network state CpuUtils keeps, which the Wi-Fi test sets.
        SdkFixture.setStatic(CpuUtils.class, "network", null);
    }

    @Test
    public void initSetsSwitchesLoaderAndReporter() throws Exception {
        // randomMTAReport 3 is set before init; the value comes back as random_mta "3" in report
        // 16386.
        ModuleUpdateLib.applyServerConfig("{\"moduleupdate_config\":\"{\\\"randomMTAReport\\\":3}\"}", app);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Robolectric shadow makes the connectivity service report a connected Wi-Fi network;
        // updateNetworkState then reads it into CpuUtils.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        CpuUtils.updateNetworkState(app);
        // The latch is registered before init, so an install that finishes quickly is not missed.
        CountDownLatch installed = installedLatch();

        // On Wi-Fi, init asks the update service about the modules that have no local copy; the
        // service has an update of p2p, which is installed.
        ModuleUpdateLib.initUpdateLib(app);
        assertTrue(installed.await(20, TimeUnit.SECONDS));
        // getLibPath ends in a separator, which is why moduleDir appends one.
        assertEquals(moduleDir("p2p_V1.0.0.1"), ModuleUpdateLib.getLibPath("p2p"));
        assertEquals("3", awaitReport("16386").get("random_mta"));
    }

    @Test
    public void serverConfigStoresSwitches() throws Exception {
        // By trace: autoUpdateLib 0 turns checkUpdate off, autoLoadUpdateLib 1 turns soLoad on,
        // and newUpdate 2 leaves newUpdate false.
        ModuleUpdateLib.applyServerConfig("{\"moduleupdate_config\":\"{\\\"autoUpdateLib\\\":0,\\\"autoLoadUpdateLib\\\":1,\\\"newUpdate\\\":2}\"}", app);
        SharedPreferences prefs = app.getSharedPreferences(ProcessUtils.getProcessName(app) + PREFS, 0);
        // The defaults are the opposite of the expected values, so a key that was never written
        // fails the check.
        assertFalse(prefs.getBoolean("TencentVideo_Android_UpdateLibConfig_checkUpdate", true));
        assertTrue(prefs.getBoolean("TencentVideo_Android_UpdateLibConfig_soLoad", false));
        assertFalse(prefs.getBoolean("TencentVideo_Android_UpdateLibConfig_newUpdate", true));
    }

    @Test
    public void serverConfigWithoutItsKeyOrNotJsonChangesNothing() throws Exception {
        // Turns both switches off; the two calls after it, one without moduleupdate_config and one
        // whose value is not JSON, must leave that state alone.
        ModuleUpdateLib.applyServerConfig("{\"moduleupdate_config\":\"{\\\"autoUpdateLib\\\":0,\\\"autoLoadUpdateLib\\\":0}\"}", app);
        ModuleUpdateLib.applyServerConfig("{\"other\":1}", app);
        ModuleUpdateLib.applyServerConfig("{\"moduleupdate_config\":\"not json\"}", app);
        SharedPreferences prefs = app.getSharedPreferences(ProcessUtils.getProcessName(app) + PREFS, 0);
        assertFalse(prefs.getBoolean("TencentVideo_Android_UpdateLibConfig_checkUpdate", true));
        assertFalse(prefs.getBoolean("TencentVideo_Android_UpdateLibConfig_soLoad", true));

        // With both switches off the loader stays off: init makes no module folder and loads go
        // to the system copy.
        ModuleUpdateLib.initUpdateLib(app);
        assertFalse(new File(app.getCacheDir(), "moduleupdate").exists());
        // With loading off, the request for p2p goes to the system copy, which Robolectric does
        // not have; report 294 records the load.
        assertFalse(ModuleUpdateLib.loadLibrary("p2p"));
        assertEquals("294", awaitReport("294").get("code"));
    }

    @Test
    public void checkDownloadsAndInstallsUpdate() throws Exception {
        ModuleUpdateLib.initUpdateLib(app);
        installP2p();
        File installed = new File(ModuleUpdateLib.getLibPath("p2p"), "libp2pproxy.so");
        assertTrue(new String(Files.readAllBytes(installed.toPath()), StandardCharsets.UTF_8).startsWith("Placeholder for the P2P proxy module"));
        // Once installed, no folder named after the bare module is left in moduleupdate.
        assertFalse(new File(app.getCacheDir(), "moduleupdate/p2p").exists());

        // The local config keeps the update: a new start finds it.
        resetModuleUpdateLib();
        ModuleUpdateLib.initUpdateLib(app);
        assertEquals(moduleDir("p2p_V1.0.0.1"), ModuleUpdateLib.getLibPath("p2p"));
    }

    @Test
    public void noUpdateOrWrongMd5KeepsInstalledModule() throws Exception {
        ModuleUpdateLib.initUpdateLib(app);
        installP2p();

        // The service has nothing newer than what the app holds, nor anything for an unknown module.
        BlockingQueue<Integer> outcomes = new ArrayBlockingQueue<>(4);
        // checkModule returns true for starting the check; the callback's 1 means the service had
        // nothing newer than V1.0.0.1.
        assertTrue(ModuleLoader.getInstance().checkModule("p2p", "V1.0.0.1", new String[] {"libp2pproxy.so"}, callback(outcomes)));
        assertEquals(Integer.valueOf(1), outcomes.poll(20, TimeUnit.SECONDS));
        // An unknown module gets the same answer 1.
        assertTrue(ModuleLoader.getInstance().checkModule("nosuch", "V0.0.0.0", new String[] {"libnosuch.so"}, callback(outcomes)));
        assertEquals(Integer.valueOf(1), outcomes.poll(20, TimeUnit.SECONDS));

        // A zip whose MD5 is not the one announced is dropped (7) and nothing is installed.
        LocalConfigManager manager = new LocalConfigManager();
        manager.getConfigParams().setBaseDir(app.getCacheDir() + "/moduleupdate/");
        ModuleInfo info = new ModuleInfo();
        info.setName("p2p");
        info.setVersion("V9.0.0.0");
        info.setUrl(server.url("/modules/p2p_V1.0.0.1.zip"));
        // An MD5 that does not match the zip served at this URL.
        info.setMd5("00000000000000000000000000000000");
        new ModuleUpdater(manager).update(info, callback(outcomes));
        // Failure code 7; neither a temporary p2p folder nor the new version folder is left
        // behind.
        assertEquals(Integer.valueOf(7), outcomes.poll(20, TimeUnit.SECONDS));
        assertFalse(new File(app.getCacheDir(), "moduleupdate/p2p").exists());
        assertFalse(new File(app.getCacheDir(), "moduleupdate/p2p_V9.0.0.0").exists());
        // The install from installP2p is untouched.
        assertEquals(moduleDir("p2p_V1.0.0.1"), ModuleUpdateLib.getLibPath("p2p"));
        assertTrue(new File(moduleDir("p2p_V1.0.0.1"), "libp2pproxy.so").isFile());
    }

    @Test
    public void updateDeletesOnlyItsOwnOldFolders() throws Exception {
        // 6 days = 518,400,000 ms back, past the 5-day limit.
        long sixDaysAgo = System.currentTimeMillis() - 6 * 24 * 3600 * 1000L;
        File own = new File(app.getCacheDir(), "moduleupdate/p2p_V0.0.0.9");
        File other = new File(app.getCacheDir(), "moduleupdate/p2pcore_V1.0.0.0");
        // Two sibling folders whose names share the "p2p" prefix; only the first one belongs to
        // the p2p module.
        assertTrue(own.mkdirs() && other.mkdirs());
        assertTrue(own.setLastModified(sixDaysAgo) && other.setLastModified(sixDaysAgo));

        // Past the 5-day limit, p2p's old version goes; p2pcore is another module and stays.
        ModuleUpdateLib.initUpdateLib(app);
        installP2p();
        assertFalse(own.exists());
        assertTrue(other.isDirectory());
    }

    @Test
    public void zipWithAFolderEntryIsUnpackedWhole() throws Exception {
        // A zip whose first entry is the folder "res/", followed by a three-byte file; each
        // putNextEntry closes the entry before it.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("res/"));
            out.putNextEntry(new ZipEntry("libp2pproxy.so"));
            out.write(new byte[] {1, 2, 3});
        }
        byte[] bytes = zip.toByteArray();
        // Serves these bytes for any path under /dirzip/.
        server.register("/dirzip/", (s, request) -> new LocalServer.Response(200, "application/zip", bytes));
        StringBuilder md5 = new StringBuilder();
        // Lower-case hex, two digits per byte: the 16-byte digest gives the 32-character MD5 the
        // updater compares.
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            md5.append(String.format("%02x", b));
        }
        String base = app.getCacheDir() + "/moduleupdate/";
        // The base dir is created by hand, because this test runs no init.
        assertTrue(new File(base).mkdirs());
        LocalConfigManager manager = new LocalConfigManager();
        // The context and the config directory are set as well, so the updater can record the
        // install.
        manager.setContext(app);
        manager.getConfigParams().setBaseDir(base);
        manager.getConfigParams().setConfigDirectory(base);
        TVKLocalInfoRecord record = new TVKLocalInfoRecord();
        record.setFileInfos(new HashMap<>(Collections.singletonMap("libp2pproxy.so", new TVKLocalFileInfo("V0.0.0.0"))));
        manager.getModuleRecords().put("p2p", record);
        ModuleInfo info = new ModuleInfo();
        info.setName("p2p");
        info.setVersion("V2.0.0.0");
        info.setUrl(server.url("/dirzip/p2p.zip"));
        info.setMd5(md5.toString());

        // The folder entry comes first; the file after it is unpacked too.
        BlockingQueue<Integer> outcomes = new ArrayBlockingQueue<>(1);
        new ModuleUpdater(manager).update(info, callback(outcomes));
        // 0 is onSuccess in the callback helper.
        assertEquals(Integer.valueOf(0), outcomes.poll(20, TimeUnit.SECONDS));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(base + "p2p_V2.0.0.0/libp2pproxy.so").toPath()));
        // The folder entry becomes a directory and does not stop the file after it from being
        // unpacked.
        assertTrue(new File(base + "p2p_V2.0.0.0/res").isDirectory());
    }

    @Test
    public void loadLibraryLoadsDownloadedCopy() throws Exception {
        ModuleUpdateLib.initUpdateLib(app);
        installP2p();
        // The downloaded placeholder is swapped for a real library built here.
        File source = new File(app.getCacheDir(), "p2pproxy.c");
        Files.write(source.toPath(), "int p2pproxy_version(void) { return 1; }\n".getBytes(StandardCharsets.UTF_8));
        // Needs gcc on the machine; it overwrites the placeholder with a shared library exporting
        // one function, and inheritIO shows gcc's output in the test log.
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", moduleDir("p2p_V1.0.0.1") + "libp2pproxy.so",
                source.getPath()).inheritIO().start();
        assertEquals(0, gcc.waitFor());
        assertTrue(ModuleUpdateLib.loadLibrary("p2p"));
    }

    @Test
    public void downloadedCopyThatDoesNotLoadIsDroppedForTheSystemCopy() throws Exception {
        ModuleUpdateLib.initUpdateLib(app);
        installP2p();

        // The placeholder is no library: its folder is deleted, the system copy is tried, and there
        // is none here.
        assertFalse(ModuleUpdateLib.loadLibrary("p2p"));
        assertFalse(new File(moduleDir("p2p_V1.0.0.1")).exists());
        // With the folder gone, there is no downloaded path left for p2p.
        assertEquals("", ModuleUpdateLib.getLibPath("p2p"));
        assertEquals("p2p", awaitReport("295").get("module"));
        assertEquals("p2p", awaitReport("292").get("module"));
        assertFalse(ModuleUpdateLib.loadLibrary("nosuch"));
    }

    @Test
    public void pathsAndHost() throws Exception {
        // An empty host leaves the one set in setUp in place.
        ModuleUpdateLib.setHost("");
        assertEquals(server.secureHost(), ModuleUpdateLib.soupHost);
        // Before init there is no downloaded file to point to.
        assertEquals("", ModuleUpdateLib.getLibFilePath("p2p", "libp2pproxy.so"));

        ModuleUpdateLib.initUpdateLib(app);
        installP2p();
        assertEquals(moduleDir("p2p_V1.0.0.1") + "libp2pproxy.so", ModuleUpdateLib.getLibFilePath("p2p", "libp2pproxy.so"));
        // A file name the module does not hold gives an empty path.
        assertEquals("", ModuleUpdateLib.getLibFilePath("p2p", "libother.so"));
    }

    @Test
    public void withoutLoadingUpdatesFilePathsAreTheAppsOwn() throws Exception {
        // Only loading is turned off; checking and installing still run.
        ModuleUpdateLib.applyServerConfig("{\"moduleupdate_config\":\"{\\\"autoLoadUpdateLib\\\":0}\"}", app);
        ModuleUpdateLib.initUpdateLib(app);
        installP2p();
        assertEquals("", ModuleUpdateLib.getLibFilePath("p2p", "libp2pproxy.so"));
        // The app's lib folder is taken to be "lib" next to the cache dir.
        File appLib = new File(app.getCacheDir().getParentFile(), "lib/libp2pproxy.so");
        assertTrue(appLib.getParentFile().mkdirs());
        Files.write(appLib.toPath(), new byte[] {1});
        assertEquals(appLib.getPath(), ModuleUpdateLib.getLibFilePath("p2p", "libp2pproxy.so"));
        // The one-byte file is no library, so the load fails.
        assertFalse(ModuleUpdateLib.loadLibrary("p2p"));
    }

    private void installP2p() throws Exception {
        CountDownLatch installed = installedLatch();
        ModuleUpdateLib.checkModuleUpdate("p2p", "V0.0.0.0");
        assertTrue(installed.await(20, TimeUnit.SECONDS));
    }

    private static CountDownLatch installedLatch() {
        final CountDownLatch installed = new CountDownLatch(1);
        // The latch's countDown is handed in as the services callback.
        TVKCommParams.setServices(installed::countDown);
        return installed;
    }

    private String moduleDir(String folder) {
        // Ends in a separator to match what getLibPath returns.
        return new File(app.getCacheDir(), "moduleupdate/" + folder).getPath() + File.separator;
    }

    private static UpdateCallback callback(final BlockingQueue<Integer> outcomes) {
        return new UpdateCallback() {
            @Override
            public void onSuccess() {
                // Success is queued as 0, so one queue of codes carries both outcomes.
                outcomes.add(0);
            }

            @Override
            public void onFailure(int errorCode) {
                outcomes.add(errorCode);
            }
        };
    }

    /** The first module-update report with this code, waiting 10 s at most. */
    private static Map<String, String> awaitReport(String code) throws InterruptedException {
        // Rereads the collected reports every 20 ms until a report with this code shows up or 10 s
        // have passed.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Map<String, String> report : ReportSinkEndpoint.reports("boss_cmd_module_update")) {
                if (code.equals(report.get("code"))) {
                    return report;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no module update report " + code);
    }

    /** ModuleUpdateLib keeps its context and state for the process: each test starts afresh. */
    private static void resetModuleUpdateLib() throws Exception {
        // Clears every static the tests change, back to the values of a new process; soLoadEnabled
        // starts on.
        SdkFixture.setStatic(ModuleUpdateLib.class, "appContext", null);
        SdkFixture.setStatic(ModuleUpdateLib.class, "isInited", false);
        SdkFixture.setStatic(ModuleUpdateLib.class, "isLoadReady", false);
        SdkFixture.setStatic(ModuleUpdateLib.class, "isWifi", false);
        SdkFixture.setStatic(ModuleUpdateLib.class, "randomMtaReport", 0);
        SdkFixture.setStatic(ModuleUpdateLib.class, "soLoadEnabled", true);
    }
}
