/*
 * Stand-in for the player's native subtitle reader (the native library is not here).
 * initSubtitle fetches the subtitle file on its own thread and ends through the callback (the
 * HTTP status, or -1, as the error code). The text at a position (microseconds) is then the cue
 * there: an ASS event as "Dialogue:start,end,style,name,text" (the text keeps its \N breaks and
 * {...} tags), an SRT cue as its lines joined with "\n". -101 when no cue is at the position,
 * -102 past the last cue, -1 while nothing is loaded.
 */
package com.tencent.qqlive.multimedia.tvkplayer.player.self.tvsubtitlenative;

import com.tencent.qqlive.multimedia.tvkcommon.thirdparties.http.HttpResponse;
import com.tencent.qqlive.multimedia.tvkcommon.utils.HttpUtils;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class TVKSubtitleNative {
    private static final AtomicLong IDS = new AtomicLong();

    private final ITVKSubtitleNativeCallBack callBack;
    private volatile List<Cue> cues;

    private static class Cue {
        long startUs;
        long endUs;
        String text;
    }

    public TVKSubtitleNative(ITVKSubtitleNativeCallBack callBack) {
        this.callBack = callBack;
    }

    /** The id of this load, or -1 when the url cannot be opened. */
    public long initSubtitle(String url) {
        final URL address;
        try {
            address = new URL(url);
        } catch (Exception e) {
            return -1;
        }
        final long id = IDS.incrementAndGet();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpResponse response = HttpUtils.get(address.toString(), 10000);
                    if (response.statusCode != 200) {
                        callBack.onFailedLoaded(id, "subtitle answered " + response.statusCode, response.statusCode);
                        return;
                    }
                    cues = parse(new String(response.body, StandardCharsets.UTF_8));
                    callBack.onSuccessLoaded(id, address.toString());
                } catch (Exception e) {
                    callBack.onFailedLoaded(id, String.valueOf(e), -1);
                }
            }
        }, "TVK_SubtitleLoad").start();
        return id;
    }

    /** Cues are looked up by position, so a seek only needs the file loaded. */
    public int subtitleSeekTo(long positionUs, int flags) {
        return cues == null ? -1 : 0;
    }

    /** Writes the text at the position into the buffer (cut to its size); answers the full length. */
    public int subtitleText(long positionUs, int flags, byte[] buffer) {
        List<Cue> loaded = cues;
        if (loaded == null) {
            return -1;
        }
        for (Cue cue : loaded) {
            if (cue.startUs <= positionUs && positionUs < cue.endUs) {
                byte[] text = cue.text.getBytes(StandardCharsets.UTF_8);
                System.arraycopy(text, 0, buffer, 0, Math.min(text.length, buffer.length));
                return text.length;
            }
        }
        return loaded.isEmpty() || positionUs >= loaded.get(loaded.size() - 1).endUs ? -102 : -101;
    }

    public void unInitSubtitle() {
        cues = null;
    }

    private static List<Cue> parse(String file) {
        List<Cue> parsed = new ArrayList<>();
        String[] lines = file.replace("\r", "").split("\n");
        for (int i = 0; i < lines.length; i++) {
            Cue cue = new Cue();
            if (lines[i].startsWith("Dialogue:")) {
                // Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text
                String[] fields = lines[i].substring(9).trim().split(",", 10);
                cue.startUs = timeUs(fields[1]);
                cue.endUs = timeUs(fields[2]);
                cue.text = "Dialogue:" + fields[1] + "," + fields[2] + "," + fields[3] + "," + fields[4] + "," + fields[9];
            } else if (lines[i].contains("-->")) {
                String[] times = lines[i].split("-->");
                cue.startUs = timeUs(times[0]);
                cue.endUs = timeUs(times[1]);
                StringBuilder text = new StringBuilder();
                while (i + 1 < lines.length && !lines[i + 1].trim().isEmpty()) {
                    text.append(text.length() == 0 ? "" : "\n").append(lines[++i]);
                }
                cue.text = text.toString();
            } else {
                continue;
            }
            parsed.add(cue);
        }
        return parsed;
    }

    /** "H:MM:SS.cc" (ASS) or "HH:MM:SS,mmm" (SRT) in microseconds. */
    private static long timeUs(String time) {
        String[] parts = time.trim().split("[:.,]");
        long ms = (Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Long.parseLong(parts[2])) * 1000;
        if (parts.length > 3) {
            ms += Math.round(Long.parseLong(parts[3]) * Math.pow(10, 3 - parts[3].length()));
        }
        return ms * 1000;
    }
}
