/*
 * Stand-in for the player core library's media-info call (TVKHelperNative.getMediaInfo; no library
 * here): reads an MP4 file's facts with metadata-extractor and answers them as a JSON object named
 * by the MediaInfo fields (durations in ms). A file it cannot read answers "".
 */
package com.tencent.qqlive.multimedia.tvkeditor.mediaedit.helpernative;

import com.drew.imaging.mp4.Mp4MetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.mp4.Mp4Directory;
import com.drew.metadata.mp4.media.Mp4SoundDirectory;
import com.drew.metadata.mp4.media.Mp4VideoDirectory;

import org.json.JSONObject;

import java.io.File;

/**
 * Converts the movie header's duration to ms by its time scale and reuses that value for the video
 * and audio durations. Video and audio keys appear only when that track's directory is found, and
 * rotation is folded into 0–359 (-90 gives 270).
 */
public class TVKHelperNativeLib {

    public static String getMediaInfo(String filePath) {
        try {
            Metadata metadata = Mp4MetadataReader.readMetadata(new File(filePath));
            Mp4Directory mp4 = metadata.getFirstDirectoryOfType(Mp4Directory.class);
            if (mp4 == null || !mp4.containsTag(Mp4Directory.TAG_DURATION)) {
                return "";
            }
            long durationMs = mp4.getLong(Mp4Directory.TAG_DURATION) * 1000 / mp4.getLong(Mp4Directory.TAG_TIME_SCALE);
            JSONObject facts = new JSONObject();
            facts.put("fileType", "mp4");
            facts.put("mediaDuration", durationMs);
            Mp4VideoDirectory video = metadata.getFirstDirectoryOfType(Mp4VideoDirectory.class);
            if (video != null) {
                facts.put("videoCodecFormat", video.getString(Mp4VideoDirectory.TAG_COMPRESSION_TYPE_RAW));
                facts.put("videoDuration", durationMs);
                facts.put("videoWidth", video.getInt(Mp4VideoDirectory.TAG_WIDTH));
                facts.put("videoHeight", video.getInt(Mp4VideoDirectory.TAG_HEIGHT));
                facts.put("videoFrameRate", Math.round(video.getFloat(Mp4VideoDirectory.TAG_FRAME_RATE)));
                if (mp4.containsTag(Mp4Directory.TAG_ROTATION)) {
                    facts.put("videoRotation", ((int) mp4.getDouble(Mp4Directory.TAG_ROTATION) % 360 + 360) % 360);
                }
            }
            Mp4SoundDirectory sound = metadata.getFirstDirectoryOfType(Mp4SoundDirectory.class);
            if (sound != null) {
                facts.put("audioCodecFormat", sound.getString(Mp4SoundDirectory.TAG_AUDIO_FORMAT_RAW));
                facts.put("audioDuration", durationMs);
                facts.put("audioChannels", sound.getInt(Mp4SoundDirectory.TAG_NUMBER_OF_CHANNELS));
                facts.put("audioSampleRate", Math.round(sound.getFloat(Mp4SoundDirectory.TAG_AUDIO_SAMPLE_RATE)));
            }
            return facts.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
