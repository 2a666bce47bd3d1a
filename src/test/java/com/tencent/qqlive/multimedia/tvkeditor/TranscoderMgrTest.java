/*
 * Tests a transcode session manager through one run: init, open, begin, rising percent, complete,
 * release in mid-run, and errors for bad sources or a missing player library. The callback turns
 * each event into a string in a queue; failures carry error class, code and detail code joined by
 * dots. A session needs initTranscoder with a non-null callback first, then openTranscoder, and
 * release at the end.
 */
package com.tencent.qqlive.multimedia.tvkeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.tencent.qqlive.multimedia.tvkeditor.composition.exporter.TVKMediaTranscoderCallback;
import com.tencent.qqlive.multimedia.tvkeditor.composition.exporter.TVKMediaTranscoderMgr;
import com.tencent.qqlive.multimedia.tvkeditor.mediaedit.TranscoderAdapter;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative.TVKPlayerNativeWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import testsupport.Mp4Fixture;
import testsupport.SdkFixture;

/** A transcode session on the transcoder stand-in, which works 40 times faster than real time. */
@RunWith(RobolectricTestRunner.class)
public class TranscoderMgrTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final TVKMediaTranscoderCallback callback = new TVKMediaTranscoderCallback() {
        @Override
        public void onTranscoderBegin() {
            events.add("begin");
        }

        @Override
        public void onTranscoderComplete() {
            events.add("complete");
        }

        @Override
        public void onTranscoderCanceled() {
            events.add("canceled");
        }

        @Override
        public void onTranscoderFailed(int errClass, int errCode, int detailErrCode) {
            events.add("failed " + errClass + "." + errCode + "." + detailErrCode);
        }
    };

    private String next() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void sessionOpensStartsTellsItsPercentAndCompletes() throws Exception {
        File movie = Mp4Fixture.write(folder.newFile("movie.mp4"), 60000, 320, 240, true, false);
        File output = new File(folder.getRoot(), "out.mp4");
        TVKMediaTranscoderMgr transcoder = new TVKMediaTranscoderMgr(context);
        assertTrue(transcoder.initTranscoder(callback, output.getPath(), 320, 240, 25));
        // Before any open there is no progress, so the percent is -1.
        assertEquals(-1, transcoder.getTranscodePercent());

        // Open starts the run; begin comes through the callback.
        transcoder.openTranscoder(context, movie.getPath());
        assertEquals("begin", next());
        List<Long> percents = new ArrayList<>();
        // Samples the percent every 5 ms until the next callback arrives.
        while (events.isEmpty()) {
            percents.add(transcoder.getTranscodePercent());
            Thread.sleep(5);
        }
        assertEquals("complete", next());
        // The session resets (no progress, -1) just before it tells complete.
        percents.removeIf(p -> p < 0);
        // The list is the failure message, so a failed run shows every sampled value.
        assertTrue(percents.toString(), percents.stream().anyMatch(p -> p > 0 && p < 100));
        for (int i = 1; i < percents.size(); i++) {
            assertTrue(percents.get(i) >= percents.get(i - 1));
        }
        // The output matches the source byte for byte.
        assertArrayEquals(Files.readAllBytes(movie.toPath()), Files.readAllBytes(output.toPath()));
        transcoder.release();
    }

    @Test
    public void releaseDuringASessionStopsTheEngine() throws Exception {
        // A 20000 ms source at 40 times real time lasts about 0.5 s.
        File movie = Mp4Fixture.write(folder.newFile("movie.mp4"), 20000, 320, 240, true, false);
        File output = new File(folder.getRoot(), "out.mp4");
        TVKMediaTranscoderMgr transcoder = new TVKMediaTranscoderMgr(context);
        assertTrue(transcoder.initTranscoder(callback, output.getPath(), 320, 240, 25));
        transcoder.openTranscoder(context, movie.getPath());
        assertEquals("begin", next());
        // Waiting for a percent above 0 makes the release land while the run is going.
        while (transcoder.getTranscodePercent() <= 0) {
            Thread.sleep(5);
        }

        // The engine would finish the 20 s source in 0.5 s; released, it stops and writes nothing.
        transcoder.release();
        // One second is twice what the run needs, so an engine that kept going would have written
        // the file by now.
        Thread.sleep(1000);
        assertFalse(output.exists());
    }

    @Test
    public void sessionRefusesBadOpensAndTellsTheEnginesErrors() throws Exception {
        String output = new File(folder.getRoot(), "out.mp4").getPath();
        TVKMediaTranscoderMgr transcoder = new TVKMediaTranscoderMgr(context);
        // A null callback is refused; the next init with a callback still succeeds on the same
        // manager.
        assertFalse(transcoder.initTranscoder(null, output, 320, 240, 25));
        assertTrue(transcoder.initTranscoder(callback, output, 320, 240, 25));

        transcoder.openTranscoder(context, "");
        // An empty path fails at once with class 200 and code 111002.
        assertEquals("failed 200.111002.0", next());
        // The engine opens the source on its own thread and tells the missing input from there.
        transcoder.openTranscoder(context, folder.getRoot() + "/none.mp4");
        // Class 203 with code 12002, the same missing-input code the exporter reports.
        assertEquals("failed 203.12002.0", next());

        SdkFixture.setStatic(TVKPlayerNativeWrapper.class, "libraryLoaded", false);
        try {
            transcoder.openTranscoder(context, folder.getRoot() + "/none.mp4");
            // With the library flag off, open fails with 111006 under class 200.
            assertEquals("failed 200.111006.0", next());
            // Without the engine the editor refuses to open, leaving no transcoder behind to use.
            try {
                new TranscoderAdapter(context, null).open(1, "a.mp4", output);
                fail("opened");
            } catch (Exception expected) {
                // The adapter's exception carries this exact message.
                assertEquals("apply player id failed, may be so error !!", expected.getMessage());
            }
        } finally {
            // Restored in finally so a failed assertion cannot leave the library flag off for
            // later tests.
            SdkFixture.setStatic(TVKPlayerNativeWrapper.class, "libraryLoaded", true);
        }
        transcoder.release();
    }
}
