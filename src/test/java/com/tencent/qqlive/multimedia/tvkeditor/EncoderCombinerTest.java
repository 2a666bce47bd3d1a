/*
 * Tests the media encoder adapter and the combiner native wrapper by checking the callback ids
 * they report and the bytes they leave in the output file. Both callbacks push their events as
 * strings into one blocking queue, and next() takes them one at a time, so each test asserts the
 * exact order of events. The encoder test sets an output path, enables, pushes video, audio and
 * encoded frames, flushes, and checks that the output is the pushed bytes in order. The combiner
 * test joins three files into one output, then starts a long second run and cancels it.
 */
package com.tencent.qqlive.multimedia.tvkeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.tencent.qqlive.multimedia.tvkeditor.mediaedit.TVKMediaEncoderAdapter;
import com.tencent.qqlive.multimedia.tvkeditor.mediaedit.combinernative.TVKCombinerNativeWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import testsupport.Mp4Fixture;

/** The encoder and combiner stand-ins write what they are given (their bytes) to the output. */
@RunWith(RobolectricTestRunner.class)
public class EncoderCombinerTest {
    /**
     * Written from the callback threads and read by the test thread; the queue keeps events in
     * arrival order.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns null after ten seconds with no event, so a missing callback fails the assertEquals
     * instead of hanging the test.
     */
    private String next() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void encoderOpensTakesFramesAndStops() throws Exception {
        File output = new File(folder.getRoot(), "record.mp4");
        TVKMediaEncoderAdapter encoder = new TVKMediaEncoderAdapter(RuntimeEnvironment.getApplication(),
                (id, arg1, arg2, obj) -> events.add(String.valueOf(id)));
        encoder.setSize(504, 320);
        encoder.setSize(505, 240);

        encoder.setOutputPath(output.getPath());
        // Setting the output path alone yields callback id 102, before the encoder is enabled.
        assertEquals("102", next());
        assertEquals(1, encoder.setEnabled(true));
        assertEquals(0, encoder.getStatus());
        // The buffer has capacity 8; six bytes are written, flip sets the limit to 6, and position
        // 2 skips the leading 9, 9, so only 1, 2, 3, 4 remain to be read, which is how the
        // expected file begins.
        ByteBuffer encoded = ByteBuffer.allocateDirect(8);
        encoded.put(new byte[] {9, 9, 1, 2, 3, 4}).flip().position(2);
        byte[] raw = {5, 6, 7};
        byte[] audio = {8, 9, 10, 11};
        assertEquals(0, encoder.pushVideoFrame(encoded, 7, 320, 240, 40000, 0, 1, 40));
        assertEquals(0, encoder.pushAudioFrame(raw, 0, 320, 240, 80000, 0, 1, 40));
        // The count 3 takes only 8, 9, 10 from the four-byte array; 11 never reaches the file.
        assertEquals(0, encoder.pushEncodedData(audio, 3, 120000, 44100, 16, 2, 1, 1, 23));
        // The arguments go on as the engine takes them (frame: format, size, pts, rotation, key,
        // duration); only direct buffers reach it.
        assertEquals(0, encoder.pushVideoFrame(ByteBuffer.wrap(raw), 7, 320, 240, 40000, 0, 1, 40));
        // Three 110 events answer the three pushes that reach the engine; the heap-buffer video
        // push returns 0 but adds no event and no bytes.
        assertEquals("110", next());
        assertEquals("110", next());
        assertEquals("110", next());
        encoder.flush();

        // Worked trace: 1, 2, 3, 4 from the direct buffer, 5, 6, 7 from the raw audio frame, and
        // 8, 9, 10 from the encoded data give 1 to 10.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, Files.readAllBytes(output.toPath()));
        // After flush, no late event may arrive.
        assertNull(events.poll(100, TimeUnit.MILLISECONDS));
        // Stopped, it takes no more frames.
        assertEquals(-1, encoder.pushAudioFrame(raw, 0, 320, 240, 80000, 0, 1, 40));
    }

    @Test
    public void combinerJoinsItsInputsIntoTheOutputAndCancels() throws Exception {
        File movie = Mp4Fixture.write(folder.newFile("movie.mp4"), 2000, 320, 240, true, false);
        File first = Mp4Fixture.write(folder.newFile("a.mp4"), 1000, 320, 240, false, false);
        File second = Mp4Fixture.write(folder.newFile("b.mp4"), 600, 320, 240, false, false);
        File output = new File(folder.getRoot(), "out.mp4");
        TVKCombinerNativeWrapper combiner = new TVKCombinerNativeWrapper();
        combiner.initCombiner((type, data, param1, param2) -> events.add(type + " " + param1));

        // The count 2 uses only the first two paths and durations, so "unused" and 5000 are never
        // read.
        combiner.setCombineInputFile(movie.getPath(), new String[] {first.getPath(), second.getPath(), "unused"},
                new int[] {1000, 600, 5000}, 2);
        combiner.setCombineOutputFile(output.getPath());
        assertEquals(0, combiner.startCombine());
        // Type 90 events carry a progress value in param1; 10002 follows once the join is done.
        assertEquals("90 50", next());
        assertEquals("90 100", next());
        assertEquals("10002 0", next());
        // 1000 + 600 = 1600, the sum of the two used durations, without the ignored 5000.
        assertEquals(1600, combiner.getCurrentTime());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (File input : new File[] {movie, first, second}) {
            joined.write(Files.readAllBytes(input.toPath()));
        }
        assertArrayEquals(joined.toByteArray(), Files.readAllBytes(output.toPath()));

        // A single 60000 ms input keeps the second run going long enough to cancel it on the same
        // wrapper and output path.
        combiner.setCombineInputFile(movie.getPath(), new String[] {first.getPath()}, new int[] {60000}, 1);
        assertEquals(0, combiner.startCombine());
        assertEquals("90 1", next());
        assertEquals(0, combiner.cancelCombine());
        long stoppedAt = combiner.getCurrentTime();
        // Drops events queued before the cancel, so the poll below fails only on an event sent
        // after it.
        events.clear();
        assertNull(events.poll(100, TimeUnit.MILLISECONDS));
        assertEquals(stoppedAt, combiner.getCurrentTime());
        // The output from the first run is gone too, not only the partial one.
        assertFalse(output.exists());
        combiner.release();
    }
}
