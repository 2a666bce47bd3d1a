/*
 * Tests a track clip built over several files played one after another: merged media info, cut
 * range limits, duration scaling, cloning, and refusal of unreadable files or bad ranges.
 * assertRefused passes only when a call throws IllegalArgumentException.
 */
package com.tencent.qqlive.multimedia.tvkeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.tencent.qqlive.multimedia.tvkeditor.composition.TVKMultiTrackClip;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaTrackClip;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import testsupport.Mp4Fixture;

/** The files' facts come from the player core's media-info call (its stand-in reads the MP4 boxes). */
@RunWith(RobolectricTestRunner.class)
public class MultiTrackClipTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void assertRefused(Runnable call) {
        // Any other exception propagates and fails the test; a normal return fails it as accepted.
        try {
            call.run();
            fail("accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void clipOverFilesCutsScalesClonesAndMergesMediaInfo() throws Exception {
        String first = Mp4Fixture.write(folder.newFile("a.mp4"), 2000, 320, 240, true, false).getPath();
        String second = Mp4Fixture.write(folder.newFile("b.mp4"), 1000, 640, 360, false, true).getPath();
        TVKMultiTrackClip clip = new TVKMultiTrackClip(Arrays.asList(first, second), 1);

        ITVKMediaTrackClip.MediaInfo info = clip.getMediaInfo();
        // Media and video durations add up, 2000 + 1000 = 3000, while audio counts only the first
        // file's 2000.
        assertEquals(3000, info.mediaDuration);
        assertEquals(3000, info.videoDuration);
        assertEquals(2000, info.audioDuration);
        // Width, frame rate and codecs come from the first file: 320, not the second file's 640.
        assertEquals(320, info.videoWidth);
        assertEquals(25, info.videoFrameRate);
        assertEquals("avc1", info.videoCodecFormat);
        assertEquals("mp4a", info.audioCodecFormat);
        assertEquals(44100, info.audioSampleRate);
        // Per-file infos stay available; the second file reports rotation 90.
        assertEquals(90, clip.getMediaInfos()[1].videoRotation);
        assertEquals(first, clip.getFilePath());
        assertEquals(3000, clip.getTimelineDuration());

        // A negative start is brought to 0, and an end of 0 means up to the whole length, 3000.
        clip.setCutTimeRange(-10, 0);
        assertEquals(0, clip.getStartTime());
        assertEquals(3000, clip.getEndTime());
        clip.setCutTimeRange(1000, 2500);
        // 2500 - 1000 = 1500 ms on the timeline.
        assertEquals(1500, clip.getTimelineDuration());
        // Refused: an end past 3000, a start after its end, and a start of 3000 whose end 0 also
        // stands for 3000.
        assertRefused(() -> clip.setCutTimeRange(1000, 3001));
        assertRefused(() -> clip.setCutTimeRange(2500, 1000));
        assertRefused(() -> clip.setCutTimeRange(3000, 0));
        // Scaling sets the timeline length: the 1500 ms cut now lasts 3000; a length of 0 is
        // refused.
        clip.scaleTimeDuration(3000);
        assertEquals(3000, clip.getTimelineDuration());
        assertRefused(() -> clip.scaleTimeDuration(0));

        // The clone takes media type 2 and keeps the cut start and scaled length.
        TVKMultiTrackClip copy = (TVKMultiTrackClip) clip.clone(2);
        assertEquals(2, copy.getMediaType());
        assertEquals(1000, copy.getStartTime());
        assertEquals(3000, copy.getTimelineDuration());
        assertEquals(2000, copy.getOriginalDuration());
        assertNotEquals(clip, copy);
        // The clone's media infos are separate copies, so changing them leaves the original's at
        // 320.
        copy.getMediaInfos()[0].videoWidth = 1;
        assertEquals(320, clip.getMediaInfos()[0].videoWidth);
        // Media type 3 gives no clone.
        assertNull(clip.clone(3));
    }

    @Test
    public void clipIsRefusedWithoutReadableFilesOrWithAStartPastTheEnd() throws Exception {
        String movie = Mp4Fixture.write(folder.newFile("a.mp4"), 2000, 320, 240, true, false).getPath();
        String text = Files.write(folder.newFile("a.txt").toPath(), "not a movie".getBytes()).toString();
        // The second path names no file.
        List<String> missing = Arrays.asList(movie, folder.getRoot() + "/none.mp4");

        assertRefused(() -> new TVKMultiTrackClip(missing, 1));
        assertRefused(() -> new TVKMultiTrackClip(Arrays.asList(movie, text), 1));
        // A start of 2000 is already the end of the 2000 ms file, so the clip is refused.
        assertRefused(() -> new TVKMultiTrackClip(Arrays.asList(movie), 1, 2000, -1));
        // An end past the files is brought back to their end.
        TVKMultiTrackClip clip = new TVKMultiTrackClip(Arrays.asList(movie), 2, 500, 9000);
        assertEquals(2000, clip.getEndTime());
    }
}
