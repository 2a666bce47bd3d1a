/*
 * Checks what TVKMediaCompositionParser exposes after each of its init forms: a URL with start and
 * end times, a video clip, an audio clip, a video and audio pair, a composition, and a composition
 * with a video composition and an audio mix. parsed flattens the parser type, times, duration,
 * render size, fps and render mode into one string. Each data source is compared with the XML
 * generator's output for the same inputs, so the test ties the parser to the generators rather
 * than to fixed XML.
 */
package com.tencent.qqlive.multimedia.tvkeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tencent.qqlive.multimedia.tvkeditor.composition.TVKMediaComposition;
import com.tencent.qqlive.multimedia.tvkeditor.composition.TVKMediaCompositionTrackClip;
import com.tencent.qqlive.multimedia.tvkeditor.composition.TVKMediaCompositionXmlGenerator;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaTrackClip;
import com.tencent.qqlive.multimedia.tvkeditor.composition.compositor.TVKAudioMixInputParams;
import com.tencent.qqlive.multimedia.tvkeditor.composition.player.TVKMediaCompositionParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Mp4Fixture;

@RunWith(RobolectricTestRunner.class)
public class CompositionParserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Format: "type start-end duration WxH fpsfps mode N".
     */
    private static String parsed(TVKMediaCompositionParser parser) {
        return parser.getParserType() + " " + parser.getStartTime() + "-" + parser.getEndTime() + " "
                + parser.getDuration() + " " + parser.getRenderWidth() + "x" + parser.getRenderHeight() + " "
                + parser.getFramePerSecond() + "fps mode " + parser.getRenderMode();
    }

    @Test
    public void eachInitFormGivesWhatThePlayerOpens() throws Exception {
        // A 3000 ms, 320 x 240 MP4.
        String movie = Mp4Fixture.write(folder.newFile("a.mp4"), 3000, 320, 240, true, false).getPath();
        // A 2000 ms, 320 x 240 MP4 that the test treats as turned by 90 degrees.
        String turned = Mp4Fixture.write(folder.newFile("b.mp4"), 2000, 320, 240, false, true).getPath();
        // Track id 1 marks a video clip and 2 an audio clip; the audio clip is cut to 0-1000 ms.
        ITVKMediaTrackClip video = new TVKMediaCompositionTrackClip(turned, 1);
        ITVKMediaTrackClip audio = new TVKMediaCompositionTrackClip(movie, 2, 0, 1000);
        TVKMediaCompositionParser parser = new TVKMediaCompositionParser();

        parser.init("http://127.0.0.1/a.mp4", 1000, 2000);
        // Type 0 takes its times from the arguments; nothing is read from the file, so duration,
        // size and fps stay 0.
        assertEquals("0 1000-2000 0 0x0 0fps mode 0", parsed(parser));
        assertEquals("http://127.0.0.1/a.mp4", parser.getDataSource());

        // A clip turned by 90 degrees is shown on its side.
        parser.init(video);
        // Type 2; the 320 x 240 clip reports 240 x 320, with width and height swapped because of
        // the rotation.
        assertEquals("2 0-0 2000 240x320 25fps mode 1", parsed(parser));
        assertEquals(TVKMediaCompositionXmlGenerator.buildXmlPathFromVideoClip(video), parser.getDataSource());
        assertTrue(parser.hasRotation());

        parser.init(audio);
        // Type 3; the duration is the 1000 ms cut, not the file's 3000 ms.
        assertEquals("3 0-0 1000 320x240 25fps mode 1", parsed(parser));
        assertEquals(TVKMediaCompositionXmlGenerator.buildXmlPathFromAudioClip(audio), parser.getDataSource());

        parser.init(video, audio);
        // Type 4 takes its duration and size from the video clip.
        assertEquals("4 0-0 2000 240x320 25fps mode 1", parsed(parser));
        assertEquals(TVKMediaCompositionXmlGenerator.buildXmlPathFromMediaTrackClip(video, audio),
                parser.getDataSource());
        // A video clip in the audio place is not played.
        parser.init(video, video);
        // A video clip passed in the audio place gives an empty data source.
        assertEquals("", parser.getDataSource());

        TVKMediaComposition composition = new TVKMediaComposition();
        composition.addVideoTrack().addTrackClip(new TVKMediaCompositionTrackClip(movie, 1));
        composition.addAudioTrack().addTrackClip(audio);
        parser.init(composition);
        // Type 1; the composition's duration and size come from its 3000 ms video clip.
        assertEquals("1 0-0 3000 320x240 25fps mode 1", parsed(parser));
        assertEquals(TVKMediaCompositionXmlGenerator.buildAssetXmlFromComposition(composition),
                parser.getDataSource());

        TVKAudioMixInputParams volume = new TVKAudioMixInputParams(composition.getAllAudioTracks().get(0));
        volume.setVolume(0.5f);
        parser.init(composition, CompositionXmlTest.videoComposition(), CompositionXmlTest.mix(volume));
        // The video composition's 640 x 360 and mode 2 replace the clip's size and mode 1; the
        // duration stays 3000.
        assertEquals("1 0-0 3000 640x360 25fps mode 2", parsed(parser));
        assertTrue(parser.getVideoCompositionSource().contains("<render_width>640</render_width>"));
        // The audio mix XML shows the 0.5 volume set on the audio track.
        assertTrue(parser.getAudioMixSource().contains("<volume_start>0.5</volume_start>"));
        assertNotNull(parser.getCompositionListener());
    }
}
