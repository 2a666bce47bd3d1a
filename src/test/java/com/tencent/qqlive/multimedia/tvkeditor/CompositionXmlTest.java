package com.tencent.qqlive.multimedia.tvkeditor;

import static org.junit.Assert.assertEquals;

import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig.PlayerConfig;
import com.tencent.qqlive.multimedia.tvkeditor.composition.TVKEmptyTrackClip;
import com.tencent.qqlive.multimedia.tvkeditor.composition.TVKMediaComposition;
import com.tencent.qqlive.multimedia.tvkeditor.composition.TVKMediaCompositionTrackClip;
import com.tencent.qqlive.multimedia.tvkeditor.composition.TVKMediaCompositionXmlGenerator;
import com.tencent.qqlive.multimedia.tvkeditor.composition.TVKMultiTrackClip;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKAudioMix;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKAudioMixInputParams;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKCompositionListener;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaTrack;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaTrackClip;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKVideoComposition;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKVideoInstruction;
import com.tencent.qqlive.multimedia.tvkeditor.composition.compositor.TVKAudioMixInputParams;
import com.tencent.qqlive.multimedia.tvkeditor.composition.compositor.TVKVideoCompositionXmlGenerator;
import com.tencent.qqlive.multimedia.tvkeditor.composition.compositor.TVKVideoInstruction;
import com.tencent.qqlive.multimedia.tvkeditor.composition.compositor.TVKVideoTrackInstruction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import testsupport.Mp4Fixture;

@RunWith(RobolectricTestRunner.class)
public class CompositionXmlTest {
    /**
     * The XML declaration that starts every expected document.
     */
    private static final String HEAD = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * start and end are the cut in the source in ms; play is how long the clip plays in the
     * composition.
     */
    static String clipXml(ITVKMediaTrackClip clip, int id, String path, long start, long end, long play) {
        return "<track_clip><clip_id>" + id + "</clip_id><clip_placeHolder>0</clip_placeHolder><clip_path>" + path
                + "</clip_path><clip_startTimeMs>" + start + "</clip_startTimeMs><clip_endTimeMs>" + end
                + "</clip_endTimeMs><clip_playTimeMs>" + play + "</clip_playTimeMs></track_clip>";
    }

    /**
     * A gap is written as placeholder 1 with only its play length, with no path or cut.
     */
    static String gapXml(ITVKMediaTrackClip gap, long play) {
        return "<track_clip><clip_id>" + gap.getClipId() + "</clip_id><clip_placeHolder>1</clip_placeHolder>"
                + "<clip_playTimeMs>" + play + "</clip_playTimeMs></track_clip>";
    }

    /**
     * Floats are printed by string concatenation, so 0.5f gives "0.5" and 1f gives "1.0".
     */
    static String volumeXml(long start, long end, float from, float to) {
        return "<volume><volume_startTimeMs>" + start + "</volume_startTimeMs><volume_endTimeMs>" + end
                + "</volume_endTimeMs><volume_start>" + from + "</volume_start><volume_end>" + to
                + "</volume_end></volume>";
    }

    /**
     * A mix that returns the given params in the order given.
     */
    static ITVKAudioMix mix(final ITVKAudioMixInputParams... params) {
        return new ITVKAudioMix() {
            @Override
            public List<ITVKAudioMixInputParams> getAllAudioMixInputParams() {
                return Arrays.asList(params);
            }

            @Override
            public void removeAllAudioMixInputParams() {
            }
        };
    }

    /** 640 x 360 at 25 fps, mode 2, listened to, with the instructions given. */
    static ITVKVideoComposition videoComposition(final ITVKVideoInstruction... instructions) {
        // Fixed at 640 x 360, 25 fps, render mode 2 and face detection off; the instructions are
        // returned in the order given.
        return new ITVKVideoComposition() {
            @Override
            public int getFramePerSecond() {
                return 25;
            }

            @Override
            public int getVideoRenderWidth() {
                return 640;
            }

            @Override
            public int getVideoRenderHeight() {
                return 360;
            }

            @Override
            public int getRenderMode() {
                return 2;
            }

            @Override
            public boolean isEnableFaceDetector() {
                return false;
            }

            @Override
            public ITVKCompositionListener getCompositionListener() {
                // Returns a fresh listener with no overrides on each call; the parser test only
                // needs it to be non-null.
                return new ITVKCompositionListener() {
                };
            }

            @Override
            public List<ITVKVideoInstruction> getAllVideoCompositionInstructions() {
                return Arrays.asList(instructions);
            }

            @Override
            public void removeAllVideoCompositionInstructions() {
            }
        };
    }

    @Test
    public void compositionGivesAssetAndAudioEffectXml() throws Exception {
        String movie = Mp4Fixture.write(folder.newFile("movie.mp4"), 3000, 320, 240, true, false).getPath();
        TVKMediaComposition composition = new TVKMediaComposition();
        ITVKMediaTrack video = composition.addVideoTrack();
        // Track id 1 with a cut of 500-2500, so it plays 2000 ms; the 1000 ms gap after it brings
        // the video track to 3000.
        ITVKMediaTrackClip cut = new TVKMediaCompositionTrackClip(movie, 1, 500, 2500);
        ITVKMediaTrackClip gap = new TVKEmptyTrackClip(1, 1000);
        video.addTrackClip(cut);
        video.addTrackClip(gap);
        ITVKMediaTrack audio = composition.addAudioTrack();
        // The whole file on track 2, 0-3000 ms.
        ITVKMediaTrackClip sound = new TVKMediaCompositionTrackClip(movie, 2);
        audio.addTrackClip(sound);
        TVKAudioMixInputParams params = new TVKAudioMixInputParams(audio);
        params.setVolume(0.5f);
        // A ramp from 0 to 1 over the first 1000 ms, on top of the fixed volume 0.5.
        params.addVolumeRamp(0f, 1f, new ITVKVideoInstruction.TimeRange(0, 1000));

        assertEquals(3000, composition.getDuration());
        assertEquals(HEAD + "<assets><video_tracks><video_track><track_id>1</track_id>"
                + clipXml(cut, cut.getClipId(), movie, 500, 2500, 2000) + gapXml(gap, 1000)
                + "</video_track></video_tracks><audio_tracks><audio_track><track_id>2</track_id>"
                + clipXml(sound, sound.getClipId(), movie, 0, 3000, 3000)
                + "</audio_track></audio_tracks></assets>",
                TVKMediaCompositionXmlGenerator.buildAssetXmlFromComposition(composition));
        // The ramp is written first, then the fixed 0.5 as a flat volume over the whole 0-3000 of
        // the audio track.
        assertEquals(HEAD + "<effects><audio_tracks><audio_track><track_id>2</track_id>"
                + volumeXml(0, 1000, 0f, 1f) + volumeXml(0, 3000, 0.5f, 0.5f)
                + "</audio_track></audio_tracks></effects>",
                TVKMediaCompositionXmlGenerator.buildAudioEffectXml(mix(params), composition));
    }

    @Test
    public void multiFileClipGivesClipMp4Xml() throws Exception {
        File first = Mp4Fixture.write(folder.newFile("a.mp4"), 2000, 320, 240, true, false);
        File second = Mp4Fixture.write(folder.newFile("b.mp4"), 1000, 320, 240, false, false);
        // A 2000 ms file followed by a 1000 ms file.
        TVKMultiTrackClip clip = new TVKMultiTrackClip(Arrays.asList(first.getPath(), second.getPath()), 1);

        // DURATION is in microseconds (2000 ms gives 2000000) and CLIPSIZE is the file's length in
        // bytes.
        assertEquals(HEAD + "<CLIPMP4><VERSION>2</VERSION><CLIPSINFO>"
                + "<CLIPINFO><DURATION>2000000</DURATION><CLIPSIZE>" + first.length() + "</CLIPSIZE><URL>"
                + first.getPath() + "</URL></CLIPINFO>"
                + "<CLIPINFO><DURATION>1000000</DURATION><CLIPSIZE>" + second.length() + "</CLIPSIZE><URL>"
                + second.getPath() + "</URL></CLIPINFO></CLIPSINFO></CLIPMP4>", clip.getUrl());
        // One file is played by its own path.
        assertEquals(first.getPath(), new TVKMultiTrackClip(Collections.singletonList(first.getPath()), 1).getUrl());
    }

    @Test
    public void videoCompositionGivesEffectsXml() throws Exception {
        TVKVideoInstruction instruction = new TVKVideoInstruction(new ITVKVideoInstruction.TimeRange(0, 1000));
        // Opaque black; as a signed int it is -16777216, the value the XML shows.
        instruction.setBackgroundColor(0xFF000000);
        TVKVideoTrackInstruction track = new TVKVideoTrackInstruction(1);
        // The filter's params are written as attributes of filter_params.
        track.setFilter(3, Collections.singletonMap("level", "0.5"));
        // A sticker with null params gives only sticker_type.
        track.setSticker(7, null);
        instruction.addTrackInstruction(track);
        // An instruction that is not a TVKVideoInstruction is written with is_custom 1 and only
        // its time range.
        ITVKVideoInstruction custom = new ITVKVideoInstruction() {
            @Override
            public TimeRange getTimeRange() {
                return new TimeRange(1000, 2000);
            }
        };

        assertEquals(HEAD + "<effects><frame_rate>25</frame_rate><render_width>640</render_width>"
                + "<render_height>360</render_height><face_detector>false</face_detector>"
                + "<need_composition_info>1</need_composition_info>"
                + "<composition_instruction><start_timeMs>0</start_timeMs><end_timeMs>1000</end_timeMs>"
                + "<is_custom>0</is_custom><background_color>-16777216</background_color>"
                + "<track_instruction><track_id>1</track_id><filter_type>3</filter_type>"
                + "<filter_params level=\"0.5\" /><sticker_type>7</sticker_type></track_instruction>"
                + "</composition_instruction>"
                + "<composition_instruction><start_timeMs>1000</start_timeMs><end_timeMs>2000</end_timeMs>"
                + "<is_custom>1</is_custom></composition_instruction></effects>",
                TVKVideoCompositionXmlGenerator.buildXmlFromVideoComposition(videoComposition(instruction, custom)));
    }

    @Test
    public void audioBasedDurationCutsTheVideoTrackAtTheAudioLength() throws Exception {
        String first = Mp4Fixture.write(folder.newFile("a.mp4"), 2000, 320, 240, true, false).getPath();
        String second = Mp4Fixture.write(folder.newFile("b.mp4"), 1000, 320, 240, false, false).getPath();
        // The strategy is global config, so the finally block puts base_video back even if a check
        // fails.
        PlayerConfig.composition_duration_strategy.setValue("base_audio");
        try {
            TVKMediaComposition composition = new TVKMediaComposition();
            ITVKMediaTrack video = composition.addVideoTrack();
            ITVKMediaTrackClip whole = new TVKMediaCompositionTrackClip(first, 1);
            // Across both files: 1500-2000 of the first, 0-500 of the second.
            ITVKMediaTrackClip across = new TVKMultiTrackClip(Arrays.asList(first, second), 1, 1500, 2500);
            video.addTrackClip(whole);
            video.addTrackClip(across);
            video.addTrackClip(new TVKEmptyTrackClip(1, 1000));
            // Two audio tracks of 1000 and 1300 ms; the composition lasts as long as the longest
            // of them.
            composition.addAudioTrack().addTrackClip(new TVKMediaCompositionTrackClip(first, 2, 0, 1000));
            composition.addAudioTrack().addTrackClip(new TVKMediaCompositionTrackClip(first, 2, 0, 1300));
            // A track without clips is written empty.
            composition.addVideoTrack();

            // Under base_audio, the 2000 ms whole clip, the 1000 ms cross-file clip and the gap
            // are ignored for the duration.
            assertEquals(1300, composition.getDuration());
            String xml = TVKMediaCompositionXmlGenerator.buildAssetXmlFromComposition(composition);
            // The longest audio lasts 1300: the first clip is cut by 700, the rest dropped.
            assertEquals(HEAD + "<assets><video_tracks><video_track><track_id>1</track_id>"
                    + "<track_clip><clip_id>" + whole.getClipId() + "</clip_id><clip_placeHolder>0</clip_placeHolder>"
                    + "<clip_path>" + first + "</clip_path><clip_startTimeMs>0</clip_startTimeMs>"
                    + "<clip_endTimeMs>1300</clip_endTimeMs><clip_playTimeMs>1300</clip_playTimeMs></track_clip>"
                    + "</video_track><video_track><track_id>4</track_id></video_track></video_tracks>",
                    xml.substring(0, xml.indexOf("<audio_tracks>")));

            // The clip is cut to 0-1000 and scaled to play in 500 ms, leaving 800 of the 1300 ms.
            whole.setCutTimeRange(0, 1000);
            whole.scaleTimeDuration(500);
            xml = TVKMediaCompositionXmlGenerator.buildAssetXmlFromComposition(composition);
            // 500 of the scaled clip, then 800 of the multi-file clip (cut by 200) over its two files.
            assertEquals(HEAD + "<assets><video_tracks><video_track><track_id>1</track_id>"
                    + clipXml(whole, whole.getClipId(), first, 0, 1000, 500)
                    + clipXml(across, 0, first, 1500, 2000, 500) + clipXml(across, 1, second, 0, 300, 300)
                    + "</video_track><video_track><track_id>4</track_id></video_track></video_tracks>",
                    xml.substring(0, xml.indexOf("<audio_tracks>")));
        } finally {
            PlayerConfig.composition_duration_strategy.setValue("base_video");
        }
    }
}
