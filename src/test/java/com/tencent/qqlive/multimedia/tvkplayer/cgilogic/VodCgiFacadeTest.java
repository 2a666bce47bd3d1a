/*
 * Drives video-info requests through the play manager's startOnlineOrOfflinePlay, with a
 * DownloadListener wrapped around a recording VodCallback, and checks what comes back: a parsed
 * TVKVideoInfo through onPlayInfoData, or a code and a detail through onPlayInfoError. Each test
 * either starts a task or feeds raw answer text straight into the listener under a made-up id. It
 * then takes the next queued answer and matches that answer's id. setUp runs before each test and
 * builds a fresh listener over the Answers queue. The error test briefly points the host config's
 * vinfo address elsewhere and restores it in a finally block, so later tests see the original.
 */
package com.tencent.qqlive.multimedia.tvkplayer.cgilogic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.api.TVKTencentDownloadProxy;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.logic.DownloadListener;
import com.tencent.qqlive.multimedia.tvkplayer.logic.DownloadManagerFactory;
import com.tencent.qqlive.multimedia.tvkplayer.logic.VodCallback;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;
import testsupport.SdkFixture;

/** The player's video-info path: the download proxy's answer through DownloadListener (VodCgiFacade). */
@RunWith(RobolectricTestRunner.class)
public class VodCgiFacadeTest {
    /**
     * Video id the test data serves; the JSON, HLS and XML cases all request it, and the expected
     * media files carry it in their names.
     */
    private static final String VID = "k0030sample";

    /**
     * Returned by SdkFixture.initSdk in setUp; supplies the URLs and the data directory that the
     * assertions compare against.
     */
    private LocalServer server;
    private Context context;
    private ITVKPlayManager playManager;
    /**
     * JUnit builds a new test instance for each test method, so this queue starts empty every
     * time.
     */
    private final Answers answers = new Answers();
    /**
     * Rebuilt in setUp and passed into every start call; tests that feed raw answer text call it
     * directly.
     */
    private DownloadListener listener;

    /** What the player manager hears: {id, info} or {id, code, detail}. */
    private static class Answers implements VodCallback {
        /**
         * Callbacks may arrive on another thread, and the blocking queue hands each answer to the
         * test thread in arrival order. Data answers are two-element arrays and errors are
         * three-element arrays, which is how info and failure tell them apart.
         */
        final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();

        Object[] next() throws InterruptedException {
            // Waits at most ten seconds; poll returns null on timeout, which becomes a "no answer"
            // failure instead of a hang.
            Object[] answer = queue.poll(10, TimeUnit.SECONDS);
            assertTrue("no answer", answer != null);
            return answer;
        }

        TVKVideoInfo info(int id) throws InterruptedException {
            Object[] answer = next();
            // Checks that the answer belongs to the task that was started before checking its
            // shape; an error answer for the same id then fails the length check.
            assertArrayEquals(new Object[]{id}, new Object[]{answer[0]});
            assertEquals("an answer with the info", 2, answer.length);
            // Only onPlayInfoData builds a two-element answer, so element 1 is the TVKVideoInfo.
            return (TVKVideoInfo) answer[1];
        }

        @Override
        public void onPlayInfoData(int id, TVKVideoInfo info) {
            // Queued as {id, info}, the two-element form that info() expects.
            queue.add(new Object[]{id, info});
        }

        @Override
        public void onPlayInfoError(int id, int code, Object obj) {
            // Queued as {id, code, detail}, the three-element form that failure() expects.
            queue.add(new Object[]{id, code, obj});
        }

        @Override
        public long getCurrentPosition() {
            // Position, buffer, clip and advert queries all answer 0 because these tests exercise
            // no playback state.
            return 0;
        }

        @Override
        public long getPlayerBufferLength() {
            return 0;
        }

        @Override
        public int getCurrentPlayClipNo() {
            return 0;
        }

        @Override
        public long getAdvRemainTime() {
            return 0;
        }

        /**
         * The remaining callbacks record nothing, so none of them can put an answer on the queue.
         */
        @Override
        public void onPlayError(int returnID, int what, String extra) {
        }

        @Override
        public void onCurrentVideoAllDownloadFinish(int returnId) {
        }

        @Override
        public void onLoopVideoStartPlay(String videoId) {
        }

        @Override
        public void onLoopAdvStartPlay(String videoId) {
        }

        @Override
        public Object onPlayCallback(int msgCode, Object arg1, Object arg2, Object arg3) {
            return null;
        }

        @Override
        public String getPlayInfo(int type) {
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Runs before the play manager is fetched, so the manager is taken from the SDK after
        // setup.
        server = SdkFixture.initSdk();
        context = RuntimeEnvironment.getApplication();
        playManager = DownloadManagerFactory.getPlayManager();
        listener = new DownloadListener(answers);
    }

    /** As the player manager asks: the proxy's task for the vid, with the request's parameters. */
    private int start(int formatType, String vid, String definition, String... params) {
        // The varargs are read as key/value pairs, so ("track", "en") gives {track=en}; an odd
        // count would throw ArrayIndexOutOfBoundsException on the last key.
        Map<String, String> requestParams = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            requestParams.put(params[i], params[i + 1]);
        }
        // Returns the task id that the answer will carry. The empty string, the false flags and
        // the 0 are the same for every call, and the extra map is a fresh empty one each time. An
        // empty vid makes this return -1 instead of an id, as the error test checks.
        return playManager.startOnlineOrOfflinePlay(context, formatType, "", vid, definition, false, false, 0,
                listener, new HashMap<String, String>(), requestParams);
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads the whole body through URL.openStream; the stream is closed afterwards, also when
        // reading throws.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private byte[] media(String name) throws Exception {
        // Reads the expected bytes from the server's data directory under media/, so a URL's body
        // is compared with the file on disk.
        return Files.readAllBytes(server.getDataDir().toPath().resolve("media").resolve(name));
    }

    @Test
    public void vodInfoComesBackAsVideoInfoWithItsUrlsInJsonAndXml() throws Exception {
        // Format 0 with definition hd and the pair track=en: the JSON answer, with the English
        // audio track asked for.
        int id = start(0, VID, "hd", "track", "en");
        TVKVideoInfo info = answers.info(id);
        assertEquals(VID, info.getVid());
        assertEquals("Sample clip", info.getTitle());
        // Duration in whole seconds: 2 for the sample clip.
        assertEquals(2, info.getDuration());
        // Two definitions with sd listed first; the requested hd becomes the current one.
        assertEquals(2, info.getDefinitionList().size());
        assertEquals("sd", info.getDefinitionList().get(0).getDefn());
        assertEquals("标清", info.getDefinitionList().get(0).getDefnName());
        assertEquals("hd", info.getCurDefinition().getDefn());
        // The file size reported for hd equals the length of the hd file on disk.
        assertEquals(media("k0030sample_hd.mp4").length, info.getCurDefinition().getFileSize());
        // The play URL is the server's hd file with query parameters: platform first, then fmt=hd,
        // a vkey and the fixture's guid.
        assertTrue(info.getPlayUrl(), info.getPlayUrl().startsWith(server.url("/media/k0030sample_hd.mp4?platform=")));
        assertTrue(info.getPlayUrl(), info.getPlayUrl().contains("&fmt=hd&vkey=") && info.getPlayUrl().contains("&guid=test-guid"));
        assertArrayEquals(media("k0030sample_hd.mp4"), fetch(info.getPlayUrl()));
        // Exactly one backup URL, and it serves the same bytes as the main one.
        assertEquals(1, info.getBackupUrls().length);
        assertArrayEquals(media("k0030sample_hd.mp4"), fetch(info.getBackupUrls()[0]));
        // The proxy's own play URL of the task plays the same file.
        assertArrayEquals(media("k0030sample_hd.mp4"), fetch(playManager.buildPlayURLMP4(id, false)));
        // One logo, 32 wide, whose URL serves logo.png.
        assertEquals(1, info.getLogoList().size());
        assertEquals(32, info.getLogoList().get(0).getWidth());
        assertArrayEquals(media("logo.png"), fetch(info.getLogoList().get(0).getUrl()));
        assertEquals(8, info.getLogoX());
        assertEquals("ch", info.getSubTitleList().get(0).getmLang());
        assertArrayEquals(media("k0030sample_ch.srt"), fetch(info.getSubTitleList().get(0).getUrlList().get(0)));
        // Because track=en was requested, the current audio track is the English one, of type 3,
        // served as its own m4a file.
        TVKNetVideoInfo.AudioTrackInfo track = info.getCurAudioTrack();
        assertEquals("en", track.getAudioTrack());
        assertEquals(3, track.getAudioType());
        assertArrayEquals(media("k0030sample_en.m4a"), fetch(track.getAudioPlayUrl()));

        // HLS form: the playlist URL with its key; the playlist lists the file.
        id = start(3, VID, "sd");
        info = answers.info(id);
        assertTrue(info.isHls());
        // The HLS address carries an hlskey parameter, empty here and followed by sdtfrom; the
        // fetched playlist names the sd mp4 on a line of its own.
        assertTrue(info.getPlayUrl(), info.getPlayUrl().startsWith(server.url("/media/k0030sample_sd.m3u8?hlskey=&sdtfrom=")));
        assertTrue(new String(fetch(info.getPlayUrl()), "UTF-8").contains("\nk0030sample_sd.mp4\n"));
        // The backup playlist lives under media/bak/ and carries the same hlskey parameter.
        assertTrue(info.getBackupUrls()[0], info.getBackupUrls()[0].startsWith(server.url("/media/bak/k0030sample_sd.m3u8?hlskey=")));

        // The same video from an XML answer.
        id = start(0, VID, "", "otype", "xml");
        // Empty definition with otype=xml: the raw XML is kept on the info, the PL type reads 2,
        // and hd is still chosen as current.
        info = answers.info(id);
        assertTrue(info.getXml().startsWith("<?xml"));
        assertEquals(2, info.getPLType());
        assertEquals(VID, info.getVid());
        assertEquals(2, info.getDuration());
        assertEquals(2, info.getDefinitionList().size());
        assertEquals("hd", info.getCurDefinition().getDefn());
        assertArrayEquals(media("k0030sample_hd.mp4"), fetch(info.getPlayUrl()));
        assertEquals(1, info.getBackupUrls().length);
        assertEquals(1, info.getLogoList().size());
        assertEquals("ch", info.getSubTitleList().get(0).getmLang());
        assertEquals(3, info.getAudioTrackList().get(0).getAudioType());
        // No track pair was sent this time, so no current audio track is set even though the track
        // list is filled.
        assertNull(info.getCurAudioTrack());
    }

    /**
     * Requires the next answer to be the three-element error form for this id; element 1 is the
     * code and element 2 is the detail.
     */
    private Object[] failure(int id) throws InterruptedException {
        Object[] answer = answers.next();
        assertEquals(id, answer[0]);
        assertEquals("a failure", 3, answer.length);
        return answer;
    }

    @Test
    public void vodErrorsEndInTheFailureCallbackWithTheFacadesCode() throws Exception {
        // Unknown vid or definition: the service answers s "f"; no address to play from is 10007.
        int id = start(0, "nosuchvid", "hd");
        assertEquals(10007, failure(id)[1]);
        id = start(0, VID, "uhd");
        assertEquals(10007, failure(id)[1]);
        // A broken answer, as the proxy hands it on.
        listener.onPlayInfoData(77, "{\"s\":\"o\",", null);
        assertEquals(10007, failure(77)[1]);
        // No answer at all: the proxy's error, 10006, with its error string as the detail.
        String hostConfig = TVKTencentDownloadProxy.getHostConfig();
        // Points the vinfo host at port 1 on loopback, so the proxy's request gets no answer.
        TVKTencentDownloadProxy.setHostConfig(new JSONObject(hostConfig).put("vinfo", "http://127.0.0.1:1/getvinfo").toString());
        try {
            id = start(0, VID, "hd");
            // The detail is an ErrorDetail whose errorCode equals the string that the play manager
            // reports for the same task id.
            ErrorDetail detail = (ErrorDetail) failure(id)[2];
            assertEquals("101;1401.0", detail.errorCode);
            assertEquals("101;1401.0", playManager.getPlayErrorCodeStr(id));
        } finally {
            // Restored in finally, so a failed assertion does not leave the unreachable address
            // for later tests.
            TVKTencentDownloadProxy.setHostConfig(hostConfig);
        }
        assertEquals(-1, start(0, "", "hd"));
    }

    @Test
    public void definitionsAreReadEachOnItsOwnAndHdIsKeptOnce() throws Exception {
        // Four entries in order: sd with cname, sl and lmt; mp4 with no fields; hd named HDX; and
        // a plain hd. Two entries are expected back: sd, then hd named HDX.
        String fi = "{\"name\":\"sd\",\"cname\":\"SD\",\"sl\":1,\"lmt\":1},{\"name\":\"mp4\"},"
                + "{\"name\":\"hd\",\"cname\":\"HDX\"},{\"name\":\"hd\"}";
        // exem 1 with preview 30 marks a paid video, td 120.9 gives the duration, and the single
        // url entry leaves no backups.
        listener.onPlayInfoData(5, "{\"s\":\"o\",\"exem\":1,\"preview\":30,\"dltype\":1,\"ip\":\"\","
                + "\"fl\":{\"fi\":[" + fi + "]},\"vl\":{\"vi\":[{\"td\":\"120.9\",\"st\":8,\"fn\":\"a.mp4\","
                + "\"ul\":{\"ui\":[{\"url\":\"http://127.0.0.1/\"}]},\"wl\":{\"wi\":[]}}]}}", null);
        TVKVideoInfo info = answers.info(5);
        // A definition without "sl", "cname" or "lmt" takes none of them from the one before.
        assertEquals("sd", info.getCurDefinition().getDefn());
        assertEquals("SD", info.getDefinitionList().get(0).getDefnName());
        assertTrue(info.getDefinitionList().get(0).isVip());
        // "mp4" is hd; a named hd replaces it, and a plain hd after that is dropped.
        assertEquals(2, info.getDefinitionList().size());
        assertEquals("hd", info.getDefinitionList().get(1).getDefn());
        assertEquals("HDX", info.getDefinitionList().get(1).getDefnName());
        // td is cut to whole seconds; a paid video (exem) plays the service's preview.
        assertEquals(120, info.getDuration());
        assertEquals(30, info.getPrePlayTime());
        assertEquals("http://127.0.0.1/a.mp4?platform=", info.getPlayUrl().substring(0, 32));
        // With a single url entry, nothing is left for the backup list.
        assertEquals(0, info.getBackupUrls().length);
    }

    @Test
    public void hlsBackupAddressWithoutItsHlsPartIsStillPlayed() throws Exception {
        // An HLS answer (dltype 3) whose backup address carries no "hls" part: it is used as it is.
        listener.onPlayInfoData(6, "{\"s\":\"o\",\"dltype\":3,\"ip\":\"\",\"fl\":{\"fi\":[{\"name\":\"hd\",\"sl\":1}]},"
                + "\"vl\":{\"vi\":[{\"td\":\"2.0\",\"fn\":\"a.mp4\",\"ul\":{\"ui\":[{\"url\":\"http://127.0.0.1/\","
                + "\"hls\":{\"pt\":\"a.m3u8\",\"hk\":\"k\"}},{\"url\":\"http://127.0.0.1/bak/\"}]},\"wl\":{\"wi\":[]}}]}}", null);
        TVKVideoInfo info = answers.info(6);
        // The main address joins the url with pt and carries hk as hlskey.
        assertTrue(info.getPlayUrl(), info.getPlayUrl().startsWith("http://127.0.0.1/a.m3u8?hlskey=k&"));
        // The backup has no pt, so it keeps its bare url and gets an empty hlskey.
        assertTrue(info.getBackupUrls()[0], info.getBackupUrls()[0].startsWith("http://127.0.0.1/bak/?hlskey=&"));
    }
}
