/*
 * Requests live channel info through a LivePlayer built by LiveRequestFactory and checks the
 * success answer and both failure forms. request builds a new player for each call and registers a
 * callback that queues {returnId, succeeded, info}. It then starts a live play with play type 1
 * and waits up to ten seconds for an answer whose id matches the one startLivePlay returned. The
 * test covers a known channel, an id the service refuses, and an unreachable service, restoring
 * the host config afterwards.
 */
package com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;
import testsupport.SdkFixture;

@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {
    /**
     * Shared by every request in the test; each request takes exactly one answer off it.
     */
    private final LinkedBlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();

    private Object[] request(String liveId, String definition) throws Exception {
        LivePlayer livePlayer = LiveRequestFactory.create(RuntimeEnvironment.getApplication());
        livePlayer.setCallback(new LivePlayer.LiveCallback() {
            @Override
            public void onGetLiveInfoSucceed(int returnId, TVKLiveVideoInfo info) {
                answers.add(new Object[]{returnId, true, info});
            }

            @Override
            public void onGetLiveInfoFailed(int returnId, TVKLiveVideoInfo info) {
                answers.add(new Object[]{returnId, false, info});
            }
        });
        TVKPlayerVideoInfo videoInfo = new TVKPlayerVideoInfo();
        videoInfo.setVid(liveId);
        videoInfo.setPlayType(1);
        int id = livePlayer.startLivePlay(new TVKUserInfo(), videoInfo, definition, 2, false);
        // The callbacks put the answer here, and the test thread blocks until it arrives.
        Object[] answer = answers.poll(10, TimeUnit.SECONDS);
        assertEquals(id, answer[0]);
        return answer;
    }

    @Test
    public void liveInfoComesBackForALiveIdOrFails() throws Exception {
        LocalServer server = SdkFixture.initSdk();
        Object[] answer = request("100001", "");
        assertEquals(true, answer[1]);
        TVKLiveVideoInfo info = (TVKLiveVideoInfo) answer[2];
        assertEquals("Sample channel", info.getTitle());
        assertEquals("hd", info.getCurDefinition().getDefn());
        assertEquals(2, info.getDefinitionList().size());
        // An empty definition still yields hd, and the play URL is the hd playlist with the
        // channel id as cnlid.
        assertEquals(server.url("/media/k0030sample_hd.m3u8?cnlid=100001"), info.getPlayUrl());
        assertEquals(1, info.getBackupUrls().length);
        assertEquals(1, info.getLogoList().size());
        // convertUrl output must end with the fixture's guid; that URL is then fetched and must
        // begin with the #EXTM3U playlist header.
        String url = LiveRequestFactory.convertUrl(info.getPlayUrl());
        assertTrue(url, url.endsWith("&guid=test-guid"));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").startsWith("#EXTM3U"));
        }

        // The service refuses an unknown live id (module 10001 with its code).
        answer = request("999", "hd");
        assertEquals(false, answer[1]);
        assertEquals(10001, ((TVKLiveVideoInfo) answer[2]).getModule());
        assertEquals(62, ((TVKLiveVideoInfo) answer[2]).getRetCode());

        // No answer: the request failed (module 10000).
        String hostConfig = server.hostConfig();
        // Points the live host at port 1 on loopback so that the request cannot connect.
        TVKCommParams.setHostConfig(new JSONObject(hostConfig).put("live", "http://127.0.0.1:1/live").toString());
        try {
            answer = request("100001", "hd");
        } finally {
            // Restored in finally, so later tests get the server's own host config back.
            TVKCommParams.setHostConfig(hostConfig);
        }
        assertEquals(false, answer[1]);
        // A request that gets no answer reports error module 10000 (read through getErrorModule,
        // not getModule) and return code -1.
        assertArrayEquals(new int[]{10000, -1},
                new int[]{((TVKLiveVideoInfo) answer[2]).getErrorModule(), ((TVKLiveVideoInfo) answer[2]).getRetCode()});
    }
}
