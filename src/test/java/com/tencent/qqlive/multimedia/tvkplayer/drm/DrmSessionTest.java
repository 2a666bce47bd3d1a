package com.tencent.qqlive.multimedia.tvkplayer.drm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import localserver.LocalServer;
import testsupport.SdkFixture;

/**
 * The device's DRM plugins are the stand-in device.MediaDrmShadow: sessions open and their key
 * requests go to the local licence servers, which refuse; the session ends in that refusal through
 * DrmListener.onError, on the DRM worker thread.
 */
@RunWith(RobolectricTestRunner.class)
public class DrmSessionTest {
    private static final byte[] PSSH = "widevine-pssh-of-vid123".getBytes(StandardCharsets.UTF_8);
    private static final String WIDEVINE_TAG = "METHOD=SAMPLE-AES,URI=\"data:text/plain;base64,"
            + Base64.getEncoder().encodeToString(PSSH) + "\",KEYFORMAT=\"urn:uuid:" + DrmConstants.DRM_UUID
            + "\",KEYFORMATVERSIONS=\"1\"";

    /** Records the first callback and the thread it came on. */
    private static class Listener implements DrmController.DrmListener {
        final CountDownLatch called = new CountDownLatch(1);
        volatile Exception error;
        volatile Thread thread;

        @Override
        public void onReady() {
            thread = Thread.currentThread();
            called.countDown();
        }

        @Override
        public void onError(Exception e) {
            error = e;
            thread = Thread.currentThread();
            called.countDown();
        }

        void await() throws InterruptedException {
            assertTrue("no DRM callback", called.await(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void widevineSession() throws Exception {
        LocalServer server = SdkFixture.initSdk();
        DrmController drm = DrmFactory.createDrm();
        Listener listener = new Listener();
        drm.setHighSecurity(true);
        // As the player adapters do: the provisioning URL goes to setUserAgent.
        drm.setUserAgent(TVKMediaPlayerConfig.PlayerConfig.provision_url.getValue());
        drm.setLicenseUrl(server.url("/widevine"));
        drm.setListener(listener);
        int before = server.getRequests().size();

        drm.openSession(WIDEVINE_TAG);
        listener.await();

        // The key request, the init data given, reached /widevine, which refused it.
        assertTrue(server.getRequests().subList(before, server.getRequests().size()).contains("POST /widevine"));
        String refusal = listener.error.getMessage();
        assertTrue(refusal, refusal.contains("403") && refusal.contains("Widevine licence refused")
                && refusal.contains("(" + PSSH.length + "-byte request)"));
        assertFalse(listener.thread == Thread.currentThread());
        assertAccessDenied(drm, "load err.");
        drm.closeSession();
        assertAccessDenied(drm, "unknown err.");

        drm.release();
        drm.release();
        listener.thread.join(5000);
        assertFalse("the DRM worker thread still runs", listener.thread.isAlive());
        try {
            drm.openSession(WIDEVINE_TAG);
            fail("a released controller opened a session");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void chinaDrmSession() throws Exception {
        LocalServer server = SdkFixture.initSdk();
        DrmController drm = DrmFactory.createDummyDrm();
        Listener listener = new Listener();
        drm.setHighSecurity(true);
        // The ChinaDRM licence URL the player manager sets, from the host config.
        drm.setLicenseUrl(TVKCommParams.getHostConfigValue("chinadrm", ""));
        drm.setListener(listener);
        int before = server.getRequests().size();

        drm.setProperty("METHOD=SAMPLE-AES,URI=\"udrm://licence.example/chinadrm?contentid=vid123\","
                + "KEYFORMAT=\"chinadrm\"", "video/avc");
        listener.await();

        // The plugin's request went, through MediaDrmCallback, to the tag's URI with its host
        // pointed at the host config's ChinaDRM server, which refused it.
        assertTrue(server.getRequests().subList(before, server.getRequests().size())
                .contains("POST /chinadrm/chinadrm?contentid=vid123"));
        assertTrue(String.valueOf(listener.error), listener.error instanceof KeyRequestException);
        // The post accepted the licence host's name on its own connection only.
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier() instanceof AcceptAllHostnameVerifier);
        assertAccessDenied(drm, "load err.");
        drm.release();
        listener.thread.join(5000);
        assertFalse("the DRM worker thread still runs", listener.thread.isAlive());
    }

    @Test
    public void httpsAnswerComesBackByteForByte() throws Exception {
        LocalServer server = SdkFixture.initSdk();
        byte[] png = Files.readAllBytes(new File(server.getDataDir(), "media/logo.png").toPath());
        assertArrayEquals(png, new MediaDrmCallback("").sendHttpsPost("https://" + server.secureHost()
                + "/media/logo.png", "00", "", "", ""));
    }

    @Test
    public void keyTags() throws Exception {
        // The controller refuses a tag it cannot use, and a session without a licence URL.
        DrmController drm = DrmFactory.createDrm();
        assertOpenRefused(drm, WIDEVINE_TAG);
        drm.setLicenseUrl("http://127.0.0.1:1/widevine");
        assertOpenRefused(drm, "");
        assertOpenRefused(drm, "METHOD=NONE");
        assertOpenRefused(drm, "METHOD=SAMPLE-AES,URI=\"data:,A\",KEYFORMAT=\"urn:uuid:" + DrmConstants.DRM_UUID + "\"");
        drm.release();
    }

    private static void assertOpenRefused(DrmController drm, String tag) {
        try {
            drm.openSession(tag);
            fail("opened a session for '" + tag + "'");
        } catch (IllegalArgumentException expected) {
        }
    }

    private static void assertAccessDenied(DrmController drm, String message) {
        try {
            drm.getMediaCrypto();
            fail("a MediaCrypto without keys");
        } catch (IllegalAccessException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
