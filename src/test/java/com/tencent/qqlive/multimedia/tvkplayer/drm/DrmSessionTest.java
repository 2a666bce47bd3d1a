package com.tencent.qqlive.multimedia.tvkplayer.drm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkplayer.drm.drm.DrmInitData;
import com.tencent.qqlive.multimedia.tvkplayer.drm.drm.DrmRequest;
import com.tencent.qqlive.multimedia.tvkplayer.drm.drm.HttpDrmCallback;
import com.tencent.qqlive.multimedia.tvkplayer.drm.util.KeyTagParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;
import testsupport.SdkFixture;

/**
 * Robolectric 4.18.1 has no MediaDrm shadow: the framework's MediaDrm is created, but its native
 * calls give nothing, so MediaDrm.openSession fails (no session id) before a key request exists.
 * The sessions below therefore get as far as opening the MediaDrm session and report that failure
 * through DrmListener.onError; the licence servers' refusal is shown by sending the requests the
 * device would make through the same callbacks (licenceServersRefuse).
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

        drm.openSession(WIDEVINE_TAG);
        listener.await();

        // MediaDrm.openSession gave no session (see the class comment): the error comes on the
        // DRM worker thread and the session stays failed.
        assertNotNull(listener.error);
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
        SdkFixture.initSdk();
        DrmController drm = DrmFactory.createDummyDrm();
        Listener listener = new Listener();
        drm.setHighSecurity(true);
        // The ChinaDRM licence URL the player manager sets, from the host config.
        drm.setLicenseUrl(TVKCommParams.getHostConfigValue("chinadrm", ""));
        drm.setListener(listener);

        drm.setProperty("METHOD=SAMPLE-AES,URI=\"udrm://licence.example/chinadrm?contentid=vid123\","
                + "KEYFORMAT=\"chinadrm\"", "video/avc");
        listener.await();

        // As for Widevine, the MediaDrm session does not open under Robolectric, so the key
        // request that would reach the licence endpoint through MediaDrmCallback never starts.
        assertNotNull(listener.error);
        assertAccessDenied(drm, "load err.");
        drm.release();
        listener.thread.join(5000);
        assertFalse("the DRM worker thread still runs", listener.thread.isAlive());
    }

    @Test
    public void licenceServersRefuse() throws Exception {
        LocalServer server = SdkFixture.initSdk();
        HttpDrmCallback widevine = new HttpDrmCallback("", server.url("/widevine"));
        try {
            widevine.executeKeyRequest(DrmConstants.DRM_UUID, new DrmRequest.KeyRequest(PSSH, ""), null);
            fail("the Widevine licence was granted");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("403"));
            assertTrue(e.getMessage(), e.getMessage().contains(PSSH.length + "-byte"));
        }

        // The ChinaDRM plugin's request: "<url>#<payload>" and a closing NUL.
        String url = TVKCommParams.getHostConfigValue("chinadrm", "");
        byte[] provision = (url + "#0102abcd\0").getBytes(StandardCharsets.UTF_8);
        try {
            new MediaDrmCallback(url).executeProvisionRequest(DrmConstants.CHINA_DRM_UUID,
                    new DrmRequest.ProvisionRequest(provision, url));
            fail("the ChinaDRM licence was granted");
        } catch (IOException expected) {
        }
        assertTrue(server.getRequests().contains("POST /widevine"));
        assertTrue(server.getRequests().contains("POST /chinadrm"));
    }

    @Test
    public void keyTags() throws Exception {
        DrmInitData.SchemeData data = KeyTagParser.parse("#EXT-X-KEY:" + WIDEVINE_TAG).get(DrmConstants.DRM_UUID);
        assertEquals("video/mp4", data.mimeType);
        assertArrayEquals(PSSH, data.data);
        assertNull(KeyTagParser.parse("#EXT-X-KEY:METHOD=NONE"));
        assertNull(KeyTagParser.parse("#EXT-X-KEY:METHOD=AES-128,URI=\"https://keys.example/k\""));
        for (String bad : new String[] {"#EXT-X-KEY:URI=\"data:text/plain;base64,AAAA\"",
                "#EXT-X-KEY:METHOD=SAMPLE-AES,KEYFORMAT=\"urn:uuid:" + DrmConstants.DRM_UUID + "\"",
                "#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"data:text/plain;base64,A\",KEYFORMAT=\"urn:uuid:"
                        + DrmConstants.DRM_UUID + "\""}) {
            try {
                KeyTagParser.parse(bad);
                fail("parsed " + bad);
            } catch (IOException expected) {
            }
        }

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
