/*
 * Tests the composition data exporter: a full export with rising progress, extra config and
 * effects handed to the transcoder, cancel, and the error told for each refused start. Each test
 * authorizes the licence state first; afterwards that state and the player library flag are reset
 * and the exporter is released. The listener turns each callback into a string in a queue; on
 * start it also reads, by reflection, the extra params and data properties the transcoder holds,
 * while they still exist. Failures are told on the exporter's worker thread, so awaitWorker posts
 * to that thread's handler to wait until the reset after a failure has run.
 */
package com.tencent.qqlive.multimedia.tvkeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import com.tencent.qqlive.multimedia.tvkcommon.wrapper.AuthWrapper;
import com.tencent.qqlive.multimedia.tvkeditor.composition.TVKMediaComposition;
import com.tencent.qqlive.multimedia.tvkeditor.composition.TVKMediaCompositionTrackClip;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKExporterListener;
import com.tencent.qqlive.multimedia.tvkeditor.composition.compositor.TVKAudioMixInputParams;
import com.tencent.qqlive.multimedia.tvkeditor.composition.exporter.TVKMediaCompositionDataExporter;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative.TVKPlayerNativeWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import testsupport.Mp4Fixture;
import testsupport.SdkFixture;

/**
 * Export runs on the transcoder and effects stand-ins, which work 40 times faster than real time:
 * a minute's composition takes a second and a half.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Filled in onExportStart: index 0 holds the extra params, index 1 the data properties.
     */
    private final List<Object> atStart = new ArrayList<>();
    private TVKMediaCompositionDataExporter exporter;
    /**
     * Volatile because it is set on the exporter's thread and read on the test thread.
     */
    private volatile Thread failedOn;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void authorize() throws Exception {
        // Export is behind the licence check: these tests authorize by setting AuthWrapper's state.
        SdkFixture.awaitLicenceChecks();
        SdkFixture.setStatic(AuthWrapper.class, "state", AuthWrapper.STATE_AUTHORIZED);
    }

    @After
    public void unauthorize() throws Exception {
        // Both statics are changed by tests, so they go back to unchecked and library loaded for
        // the next test.
        SdkFixture.setStatic(AuthWrapper.class, "state", AuthWrapper.STATE_UNCHECKED);
        SdkFixture.setStatic(TVKPlayerNativeWrapper.class, "libraryLoaded", true);
        if (exporter != null) {
            // Released whether or not the test reached its end.
            exporter.releaseExport();
        }
    }

    private final ITVKExporterListener listener = new ITVKExporterListener() {
        @Override
        public void onExportStart() {
            // What the transcoder was given, taken while it runs (the session drops it at the end).
            Object editor = ReflectionHelpers.getField(ReflectionHelpers.getField(exporter, "mTranscoder"), "mMediaEditor");
            // The order of these two adds gives the indexes that the tests read back.
            atStart.add(ReflectionHelpers.getField(editor, "extraParams"));
            atStart.add(ReflectionHelpers.getField(ReflectionHelpers.getField(
                    ReflectionHelpers.getField(editor, "transcoder"), "mTranscoder"), "dataProperties"));
            events.add("start");
        }

        @Override
        public void onExportCompleted() {
            events.add("completed");
        }

        @Override
        public void onExportCanceled() {
            events.add("canceled");
        }

        @Override
        public void onExportFailed(int model, int what) {
            // Kept so a test can compare it with the worker handler's thread.
            failedOn = Thread.currentThread();
            events.add("failed " + model + "." + what);
        }
    };

    /**
     * One video track and one audio track, both over the same file, with 1 given for the video
     * clip and 2 for the audio clip.
     */
    private TVKMediaComposition composition(File movie) {
        TVKMediaComposition composition = new TVKMediaComposition();
        composition.addVideoTrack().addTrackClip(new TVKMediaCompositionTrackClip(movie.getPath(), 1));
        composition.addAudioTrack().addTrackClip(new TVKMediaCompositionTrackClip(movie.getPath(), 2));
        return composition;
    }

    private String next() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    private Handler worker() {
        // The handler of the exporter's own thread, read by reflection.
        return ReflectionHelpers.getField(exporter, "mWorkThreadHandler");
    }

    /** Waits for what the exporter's thread has in hand (a failure's reset). */
    private void awaitWorker() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A Handler runs posted work in order, so the latch counts down only after everything
        // queued ahead of it, such as a failure's reset.
        worker().post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void exportStartsProgressesAndWritesTheFile() throws Exception {
        File movie = Mp4Fixture.write(folder.newFile("movie.mp4"), 60000, 320, 240, true, false);
        File output = new File(folder.getRoot(), "out.mp4");
        // The two nulls mean no video composition and no audio mix.
        exporter = new TVKMediaCompositionDataExporter(context, composition(movie), null, null, output.getPath(), listener);

        exporter.startExport();
        assertEquals("start", next());
        List<Integer> progress = new ArrayList<>();
        // Samples progress every 5 ms until the next callback arrives; a 60000 ms composition at
        // the stated speed gives about 1.5 s, so roughly 300 samples.
        while (events.isEmpty()) {
            progress.add(exporter.getExportProgress());
            Thread.sleep(5);
        }
        assertEquals("completed", next());
        assertEquals(100, exporter.getExportProgress());
        // At least one value strictly between 0 and 100, and none lower than the one before, show
        // that progress is reported while the export runs.
        assertTrue(progress.stream().anyMatch(p -> p > 0 && p < 100));
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        // With no effects and no mix, the output holds exactly the source's bytes.
        assertArrayEquals(Files.readAllBytes(movie.toPath()), Files.readAllBytes(output.toPath()));
    }

    @Test
    public void exportPassesItsExtraConfigAndEffectsOnAndCanBeCanceled() throws Exception {
        File movie = Mp4Fixture.write(folder.newFile("movie.mp4"), 60000, 320, 240, true, false);
        File output = new File(folder.getRoot(), "out.mp4");
        TVKMediaComposition composition = composition(movie);
        TVKAudioMixInputParams volume = new TVKAudioMixInputParams(composition.getAllAudioTracks().get(0));
        volume.setVolume(0.5f);
        exporter = new TVKMediaCompositionDataExporter(context, composition, CompositionXmlTest.videoComposition(),
                CompositionXmlTest.mix(volume), output.getPath(), listener);
        // Set before startExport so it reaches the transcoder's params read at start.
        exporter.addExtraConfig("ENCODER_VIDEO_ALL_I_FRAME", "true");

        exporter.startExport();
        assertEquals("start", next());
        SparseArray<?> params = (SparseArray<?>) atStart.get(0);
        // Keys 2001 and 2000 carry 640 and 1; the 640 matches the render width in the video
        // composition property.
        assertEquals(640, (int) ReflectionHelpers.getField(params.get(2001), "value"));
        assertEquals(1, (int) ReflectionHelpers.getField(params.get(2000), "value"));
        List<?> properties = (List<?>) atStart.get(1);
        // The first property is the audio mix with volume 0.5, the second the video composition.
        assertTrue(((String) properties.get(0)).contains("<volume_start>0.5</volume_start>"));
        assertTrue(((String) properties.get(1)).contains("<render_width>640</render_width>"));

        exporter.cancelExport();
        assertEquals("canceled", next());
        // Cancel resets progress to 0, sends no later callback, and leaves no output file.
        assertEquals(0, exporter.getExportProgress());
        assertNull(events.poll(100, TimeUnit.MILLISECONDS));
        assertFalse(output.exists());
    }

    @Test
    public void exportIsRefusedUnauthorizedWhileRunningAndWithoutTheEngine() throws Exception {
        File movie = Mp4Fixture.write(folder.newFile("movie.mp4"), 60000, 320, 240, true, false);
        File output = new File(folder.getRoot(), "out.mp4");
        exporter = new TVKMediaCompositionDataExporter(context, composition(movie), null, null, output.getPath(), listener);

        SdkFixture.setStatic(AuthWrapper.class, "state", AuthWrapper.STATE_REFUSED);
        exporter.startExport();
        // With the licence refused, the start fails with 111005 and no start event is sent.
        assertEquals("failed 50203.111005", next());

        SdkFixture.setStatic(AuthWrapper.class, "state", AuthWrapper.STATE_AUTHORIZED);
        exporter.startExport();
        assertEquals("start", next());
        // A second start is refused, and the error ends the running export.
        exporter.startExport();
        assertEquals("failed 50203.111003", next());

        // Without the player core's library the open fails; the exporter can start again after it.
        SdkFixture.setStatic(TVKPlayerNativeWrapper.class, "libraryLoaded", false);
        exporter.startExport();
        // Code 111006 is told when the player library is not loaded.
        assertEquals("failed 50203.111006", next());
        // The failure is told from the exporter's thread before its reset: wait for the reset.
        awaitWorker();
        // The flag is restored only after the reset, so the next start runs normally.
        SdkFixture.setStatic(TVKPlayerNativeWrapper.class, "libraryLoaded", true);
        exporter.startExport();
        assertEquals("start", next());
    }

    @Test
    public void aMissingClipFailsTheExportOnItsThreadAndTheNextExportRuns() throws Exception {
        File movie = Mp4Fixture.write(folder.newFile("movie.mp4"), 60000, 320, 240, true, false);
        byte[] bytes = Files.readAllBytes(movie.toPath());
        File output = new File(folder.getRoot(), "out.mp4");
        exporter = new TVKMediaCompositionDataExporter(context, composition(movie), null, null, output.getPath(), listener);

        // The clip's file is gone: the transcoder cannot open it, told on the exporter's thread.
        assertTrue(movie.delete());
        exporter.startExport();
        // Code 12002 is the transcoder's missing-input error, under the same 50203 model.
        assertEquals("failed 50203.12002", next());
        // The failure comes from the exporter's worker thread, not from the caller of startExport.
        assertSame(worker().getLooper().getThread(), failedOn);
        awaitWorker();
        // The same bytes restore the clip, so the next export opens it and completes.
        Files.write(movie.toPath(), bytes);
        exporter.startExport();
        assertEquals("start", next());
        assertEquals("completed", next());
    }
}
