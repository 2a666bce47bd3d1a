/*
 * Stand-in for the player core's native transcoder (no library here). It follows the event
 * protocol TranscoderAdapter reads: prepareAsync reads the source on the engine's thread (a file
 * path, or the asset XML of a composition: its clip_path files, each once, and the longest
 * track's play time) and tells prepared (10000) with the export size (parameters 2001, 2002), or
 * open failed (12002, which is also its error code) when an input is missing; start works the length through (NativeMediaJob),
 * telling the percent (90) as it goes; at the end it writes the output from the inputs and tells
 * completed (10002). Frames handed in (data mode) are dropped; effect settings are kept, not
 * applied.
 */
package com.tencent.qqlive.multimedia.tvkeditor.mediaedit.transcodernative;

import android.content.Context;

import com.tencent.qqlive.multimedia.tvkeditor.mediaedit.NativeMediaJob;
import com.tencent.qqlive.multimedia.tvkeditor.mediaedit.helpernative.TVKHelperNativeLib;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

public class TVKTranscoderNative {
    private static final int MSG_PREPARED = 10000;
    private static final int MSG_ERR_ENCODE = 12004;
    private static final int MSG_ERR_OPEN = 12002;
    private static final AtomicInteger IDS = new AtomicInteger();

    private final Map<Integer, Integer> params = new ConcurrentHashMap<>();
    private final List<String> inputs = new ArrayList<>();
    private final List<String> dataProperties = new CopyOnWriteArrayList<>();
    private NativeMediaJob job;
    private ITVKTranscoderNativeCallback callback;
    private String dataSource;
    private String outputPath;
    private volatile long durationMs;

    public TVKTranscoderNative(Context context) {
    }

    public int initTranscoder(ITVKTranscoderNativeCallback callback) {
        this.callback = callback;
        job = new NativeMediaJob("TVK_Transcoder", MSG_ERR_ENCODE);
        return IDS.incrementAndGet();
    }

    public int setDataSource(String path, boolean asyncFlag) {
        dataSource = path;
        return 0;
    }

    /** The effect settings (audio mix, video composition XML) are kept, not applied. */
    public int updateDataProperty(String withJsonParams) {
        dataProperties.add(withJsonParams);
        return 0;
    }

    public int setOutputPath(String videoOut) {
        outputPath = videoOut;
        return 0;
    }

    public int setExtraParameters(int type, int subType, long value1, long value2) {
        params.put(type, subType);
        return 0;
    }

    public int prepareAsync() {
        if (dataSource == null || outputPath == null) {
            return -1;
        }
        job.post(() -> {
            try {
                readSource();
            } catch (Exception e) {
                callback.onEvent(MSG_ERR_OPEN, null, 0, MSG_ERR_OPEN);
                return;
            }
            callback.onEvent(MSG_PREPARED, null, params.getOrDefault(2001, 0), params.getOrDefault(2002, 0));
        });
        return 0;
    }

    public int start() {
        job.start(durationMs, inputs, outputPath, (event, param1) -> callback.onEvent(event, null, param1, 0));
        return 0;
    }

    public int pause() {
        job.setPaused(true);
        return 0;
    }

    public int resume() {
        job.setPaused(false);
        return 0;
    }

    public int stop() {
        job.cancel();
        return 0;
    }

    public void reset() {
        job.cancel();
    }

    public int release() {
        job.release();
        return 0;
    }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        return job.getPosition();
    }

    public int setEncoderVideoFrame(byte[] data, int pixFmt, int width, int height, long pts, int rotation,
                                    int isKey, int frameDuration) {
        return 0;
    }

    private void readSource() throws Exception {
        inputs.clear();
        if (!dataSource.trim().startsWith("<")) {
            inputs.add(dataSource);
            durationMs = new JSONObject(TVKHelperNativeLib.getMediaInfo(dataSource)).getLong("mediaDuration");
        } else {
            Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(dataSource.getBytes(StandardCharsets.UTF_8)));
            NodeList paths = xml.getElementsByTagName("clip_path");
            for (int i = 0; i < paths.getLength(); i++) {
                if (!inputs.contains(paths.item(i).getTextContent())) {
                    inputs.add(paths.item(i).getTextContent());
                }
            }
            durationMs = Math.max(longestPlayTime(xml, "video_track"), longestPlayTime(xml, "audio_track"));
        }
        for (String input : inputs) {
            if (!new File(input).isFile()) {
                throw new IOException("no input " + input);
            }
        }
    }

    private static long longestPlayTime(Document xml, String trackTag) {
        long longest = 0;
        NodeList tracks = xml.getElementsByTagName(trackTag);
        for (int i = 0; i < tracks.getLength(); i++) {
            NodeList times = ((Element) tracks.item(i)).getElementsByTagName("clip_playTimeMs");
            long sum = 0;
            for (int j = 0; j < times.getLength(); j++) {
                sum += Long.parseLong(times.item(j).getTextContent().trim());
            }
            longest = Math.max(longest, sum);
        }
        return longest;
    }
}
