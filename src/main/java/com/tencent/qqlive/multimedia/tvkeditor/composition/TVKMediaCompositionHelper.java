package com.tencent.qqlive.multimedia.tvkeditor.composition;

import android.text.TextUtils;

import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaTrackClip;
import com.tencent.qqlive.multimedia.tvkeditor.mediaedit.helpernative.TVKHelperNative;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** Clip ids, a media file's facts and the export bitrate. */
public class TVKMediaCompositionHelper {
    /**
     * The counters are guarded by the class lock of generateTrackClipId.
     */
    private static final Map<Integer, Integer> sLastClipIds = new HashMap<Integer, Integer>();

    /** Ids count up per media type, from 1; a clip is known by its id and type together. */
    public static synchronized int generateTrackClipId(int type) {
        Integer last = sLastClipIds.get(type);
        // Example: calls for types 1, 1, 2 give 1, 2, 1.
        int id = last == null ? 1 : last + 1;
        sLastClipIds.put(type, id);
        return id;
    }

    /**
     * The file's facts as the player core's helper reads them (a JSON object named by the
     * MediaInfo fields); null when it reads nothing. A failure of the helper is thrown on.
     */
    public static ITVKMediaTrackClip.MediaInfo obtainMediaInfo(String filePath) throws JSONException {
        String facts = TVKHelperNative.getMediaInfoHelper(filePath);
        // A null or empty answer means the helper read nothing.
        if (TextUtils.isEmpty(facts)) {
            return null;
        }
        // A non-empty answer that is not a JSON object throws JSONException to the caller.
        JSONObject json = new JSONObject(facts);
        ITVKMediaTrackClip.MediaInfo info = new ITVKMediaTrackClip.MediaInfo();
        // A missing field reads as "" for text and 0 for numbers.
        info.fileType = json.optString("fileType");
        info.mediaDuration = json.optLong("mediaDuration");
        info.videoCodecFormat = json.optString("videoCodecFormat");
        info.videoProfile = json.optInt("videoProfile");
        info.videoProfileLevel = json.optInt("videoProfileLevel");
        info.videoDuration = json.optLong("videoDuration");
        info.videoBitrate = json.optInt("videoBitrate");
        info.videoFrameRate = json.optInt("videoFrameRate");
        info.videoWidth = json.optInt("videoWidth");
        info.videoHeight = json.optInt("videoHeight");
        info.videoRotation = json.optInt("videoRotation");
        info.audioCodecFormat = json.optString("audioCodecFormat");
        info.audioProfile = json.optInt("audioProfile");
        info.audioProfileLevel = json.optInt("audioProfileLevel");
        info.audioDuration = json.optLong("audioDuration");
        info.audioBitrate = json.optInt("audioBitrate");
        info.audioChannels = json.optInt("audioChannels");
        info.audioSampleRate = json.optInt("audioSampleRate");
        return info;
    }

    /** The video bitrate of an export, in bit/s: 3 bits a pixel (720p: about 2.8 Mbit/s). */
    public static int obtainVideoBitRate(int width, int height) {
        // Example: 1280 × 720 × 3 = 2,764,800 bit/s.
        return width * height * 3;
    }
}
