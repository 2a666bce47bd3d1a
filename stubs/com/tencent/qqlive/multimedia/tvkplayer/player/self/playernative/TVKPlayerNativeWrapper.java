/*
 * Stand-in for the player core's native engine (libPlayerCore, no library here). It reads the
 * media itself (an MP4's size, codec and duration from its boxes; an HLS playlist's durations, key
 * tag and first segment) but decodes nothing: nothing is drawn or heard. Its events follow the
 * protocol the player adapters read, on the engine's own thread: prepare -> (40 with the playlist's
 * #EXT-X-KEY tag) -> 0 prepared (width, height), or 51 URL error / 53 open failed (a file with
 * neither MP4 boxes nor a playlist); start -> 3 the size and 33 first frame, the position advances
 * with time and speed; seek -> 2; the end -> 1 completed, or with a loop range 25 then 26;
 * definition switch -> 16, (3), 17; audio track switch -> 45, 46 or 47; a loop range set -> 24.
 * Asked for them (params 54/32, 76), it hands out blank RGB565/YUV frames and silent 44.1 kHz
 * stereo PCM every 40 ms; a capture hands out a blank bitmap. A URL of digits is a file descriptor
 * the player handed over (read through /proc/self/fd).
 */
package com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCrypto;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TVKPlayerNativeWrapper {
    private static volatile boolean libraryLoaded = true;
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final int TICK_MS = 40;
    private static final int SAMPLE_RATE = 44100;

    private final ScheduledExecutorService engine = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "TVKPlayerCore");
            thread.setDaemon(true);
            return thread;
        }
    });
    private ITVKPlayerNativeCallBack callback;
    private String url;
    private Media media;
    private final Map<Integer, Long> intParams = new HashMap<>();
    private final List<String> audioTracks = new ArrayList<>();
    private long startPositionMs;
    private long skipEndMs;
    private boolean playing;
    private boolean started;
    private long basePositionMs;
    private long baseTimeMs;
    private float speed = 1.0f;
    private boolean loop;
    private long loopStartMs;
    private long loopEndMs;
    private ScheduledFuture<?> ticker;
    private int lastError;
    private long openTimeMs;

    public TVKPlayerNativeWrapper(Context context) {
    }

    public static boolean isPlayerAvailable() {
        return libraryLoaded;
    }

    public static String getPlayerCoreVersion() {
        return "V1.0.0.0000";
    }

    public synchronized int initPlayer(ITVKPlayerNativeCallBack callback, int type) {
        this.callback = callback;
        return NEXT_ID.getAndIncrement();
    }

    public synchronized void setDataSource(String url, String[] backupUrls, boolean flag) {
        this.url = url;
    }

    public synchronized void setStartAndEndPosition(long startPositionMs, long skipEndMs) {
        this.startPositionMs = startPositionMs;
        this.skipEndMs = skipEndMs;
    }

    public synchronized void setExtraIntegerParameters(int key, int value, long param1, long param2) {
        intParams.put(key, (long) value);
        if (key == 17) {
            loop = value == 1;
            loopStartMs = param1;
            loopEndMs = param2;
            if (media != null) {
                event(24, null, 0, value);
            }
        }
    }

    public void setExtraStringParameters(int key, String param1, String param2, String param3, String param4) {
    }

    public synchronized int prepareAsync() {
        if (url == null) {
            return -1;
        }
        final String source = url;
        post(new Runnable() {
            @Override
            public void run() {
                long begin = System.currentTimeMillis();
                Media loaded;
                try {
                    loaded = Media.load(source);
                } catch (IOException e) {
                    lastError = 51;
                    event(51, null, 0, lastError);
                    return;
                } catch (RuntimeException e) {
                    lastError = 53;
                    event(53, null, 0, lastError);
                    return;
                }
                synchronized (TVKPlayerNativeWrapper.this) {
                    media = loaded;
                    openTimeMs = System.currentTimeMillis() - begin;
                    basePositionMs = Math.max(0, Math.min(startPositionMs, media.durationMs));
                    if (media.keyTag != null) {
                        event(40, media.keyTag.getBytes(StandardCharsets.UTF_8), 0, 0);
                    }
                    event(0, null, media.width, media.height);
                }
            }
        });
        return 0;
    }

    public synchronized int start() {
        if (media == null) {
            return -1;
        }
        if (!started) {
            started = true;
            event(3, null, media.width, media.height);
            event(33, null, 0, 0);
        }
        return resume();
    }

    public synchronized int resume() {
        if (media == null) {
            return -1;
        }
        if (!playing) {
            playing = true;
            baseTimeMs = System.currentTimeMillis();
            ticker = engine.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    tick();
                }
            }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
        }
        return 0;
    }

    public synchronized int pause() {
        if (media == null) {
            return -1;
        }
        hold();
        return 0;
    }

    public synchronized int seekTo(int positionMs, int mode) {
        if (media == null) {
            return -1;
        }
        basePositionMs = Math.max(0, Math.min(positionMs, media.durationMs));
        baseTimeMs = System.currentTimeMillis();
        final long target = basePositionMs;
        post(new Runnable() {
            @Override
            public void run() {
                event(2, null, target, 0);
            }
        });
        return 0;
    }

    /** A single file has no next clip. */
    public int seekToNextClip() {
        return -1;
    }

    public synchronized void setSeekToStartTimeAndLoopBack(boolean loop, long startMs, long endMs) {
        this.loop = loop;
        loopStartMs = startMs;
        loopEndMs = endMs;
        if (media != null && loop) {
            basePositionMs = startMs;
            baseTimeMs = System.currentTimeMillis();
        }
    }

    public synchronized int setPlaySpeedRatio(float ratio) {
        basePositionMs = position();
        baseTimeMs = System.currentTimeMillis();
        speed = ratio;
        return 0;
    }

    public synchronized void stop() {
        hold();
    }

    public synchronized void reset() {
        hold();
        media = null;
        nextUrl = null;
        started = false;
    }

    public synchronized void release() {
        callback = null;
        engine.shutdownNow();
    }

    public synchronized long getDuration() {
        return media == null ? -1 : media.durationMs;
    }

    public synchronized long getCurrentPosition() {
        return media == null ? 0 : position();
    }

    /** 9 codec (1 H.264, 3 HEVC), 15/16 width/height, 48/49 pixel aspect (square), 39 rotation, 65 open time. */
    public synchronized long getLongParam(int key) {
        if (media == null) {
            return 0;
        }
        switch (key) {
            case 9:
                return media.codec;
            case 15:
                return media.width;
            case 16:
                return media.height;
            case 48:
            case 49:
                return 1;
            case 65:
                return openTimeMs;
            default:
                return 0;
        }
    }

    public synchronized String getHlsTagInfo(String tag) {
        if (media != null && media.playlist != null) {
            for (String line : media.playlist.split("\n")) {
                if (line.startsWith(tag)) {
                    return line.substring(Math.min(line.length(), tag.length() + 1)).trim();
                }
            }
        }
        return "";
    }

    /** The whole media is read at prepare: what is left to play is buffered. */
    public synchronized long getPlayerBufferLenMs() {
        return media == null ? 0 : Math.max(0, media.durationMs - position());
    }

    public synchronized long getPlayerBufferedDataSize() {
        return media == null ? 0 : media.size;
    }

    public int getPlayerBufferingPayload() {
        return 0;
    }

    public int getPlayingSliceNO() {
        return 0;
    }

    public int getLastErrNO() {
        return lastError;
    }

    public synchronized byte[] getStreamDumpInfo() {
        String info = media == null ? "" : "url=" + url + ";width=" + media.width + ";height=" + media.height
                + ";duration=" + media.durationMs + ";codec=" + media.codec;
        return info.getBytes(StandardCharsets.UTF_8);
    }

    public synchronized void switchDefDataSource(final String newUrl, String[] backupUrls) {
        post(new Runnable() {
            @Override
            public void run() {
                Media loaded;
                try {
                    loaded = Media.load(newUrl);
                } catch (Exception e) {
                    return;
                }
                synchronized (TVKPlayerNativeWrapper.this) {
                    long position = position();
                    event(16, null, position, 0);
                    boolean resized = loaded.width != media.width || loaded.height != media.height;
                    url = newUrl;
                    media = loaded;
                    if (resized) {
                        event(3, null, media.width, media.height);
                    }
                    event(17, null, position, 0);
                }
            }
        });
    }

    public synchronized int addAudioTrack(String trackUrl) {
        audioTracks.add(trackUrl);
        return audioTracks.size() - 1;
    }

    public synchronized void removeAudioTrack(int trackId) {
        if (trackId >= 0 && trackId < audioTracks.size()) {
            audioTracks.set(trackId, null);
        }
    }

    /** -1 goes back to the media's own audio. */
    public synchronized int switchAudioTrack(final int trackId) {
        final String trackUrl = trackId >= 0 && trackId < audioTracks.size() ? audioTracks.get(trackId) : null;
        if (trackId != -1 && trackUrl == null) {
            return -1;
        }
        post(new Runnable() {
            @Override
            public void run() {
                event(45, null, trackId, 0);
                try {
                    if (trackUrl != null) {
                        Media.load(trackUrl);
                    }
                    event(46, null, trackId, 0);
                } catch (Exception e) {
                    event(47, null, trackId, 0);
                }
            }
        });
        return 0;
    }

    private static final AtomicInteger NEXT_CAPTURE = new AtomicInteger(1);

    public int initImageCapture(String captureUrl, int format) {
        return NEXT_CAPTURE.getAndIncrement();
    }

    public void captureImage(final int id, final long positionMs, final int width, final int height, String extra,
                             int option, int extraOption, long timeMs, int useLibyuv) {
        post(new Runnable() {
            @Override
            public void run() {
                ITVKPlayerNativeCallBack cb = callback;
                int w;
                int h;
                synchronized (TVKPlayerNativeWrapper.this) {
                    w = width > 0 ? width : media == null ? 0 : media.width;
                    h = height > 0 ? height : media == null ? 0 : media.height;
                }
                if (cb == null) {
                    return;
                }
                if (w <= 0 || h <= 0) {
                    cb.onCaptureFailed(id, 1);
                } else {
                    long begin = System.currentTimeMillis();
                    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                    cb.onCaptureSucceed(id, positionMs, w, h, bitmap, (int) (System.currentTimeMillis() - begin));
                }
            }
        });
    }

    public void setVideoSurface(Surface surface) {
    }

    public void setMediaCrypto(MediaCrypto crypto, int drmType) {
    }

    public void setAudioOutputMute(boolean mute) {
    }

    public void setAudioVolumeGain(float gain) {
    }

    public void setHeadPhonePlug(int type, boolean plugged) {
    }

    private String nextUrl;

    /**
     * The next video of a chain: at this media's end the engine goes on with that source, telling
     * 43 (this one's end) and 44 (the next one's start); one it cannot read ends the play.
     */
    public synchronized void setNextDataSource(String nextUrl) {
        this.nextUrl = nextUrl;
    }

    private boolean playNext(long position) {
        String next = nextUrl;
        nextUrl = null;
        Media loaded;
        try {
            loaded = Media.load(next);
        } catch (Exception e) {
            return false;
        }
        event(43, null, position, 0);
        url = next;
        media = loaded;
        basePositionMs = 0;
        baseTimeMs = System.currentTimeMillis();
        event(44, null, 0, 0);
        return true;
    }

    public int updateDataProperty(String property) {
        return 0;
    }

    private long position() {
        long position = basePositionMs;
        if (playing) {
            position += (long) ((System.currentTimeMillis() - baseTimeMs) * speed);
        }
        return Math.min(position, media.durationMs);
    }

    private void hold() {
        if (media != null) {
            basePositionMs = position();
        }
        playing = false;
        if (ticker != null) {
            ticker.cancel(false);
            ticker = null;
        }
    }

    private synchronized void tick() {
        if (!playing || media == null) {
            return;
        }
        long position = position();
        long end = skipEndMs > 0 ? media.durationMs - skipEndMs : media.durationMs;
        if (loop && loopEndMs > 0) {
            end = Math.min(end, loopEndMs);
        }
        output(position);
        if (position < end) {
            return;
        }
        if (loop) {
            event(25, null, position, 0);
            basePositionMs = loopStartMs;
            baseTimeMs = System.currentTimeMillis();
            event(26, null, loopStartMs, 0);
        } else if (nextUrl == null || !playNext(position)) {
            hold();
            event(1, null, position, 0);
        }
    }

    /** The frames and PCM of one tick, when asked for. */
    private void output(long pts) {
        ITVKPlayerNativeCallBack cb = callback;
        Long format = intParams.get(32);
        if (cb != null && Long.valueOf(1).equals(intParams.get(54)) && format != null) {
            int w = media.width;
            int h = media.height;
            if (format == 3) {
                cb.onVideoData_RGB(new byte[w * h * 2], w, h, 3, 0, pts);
            } else if (format == 2) {
                cb.onVideoData_YUV(new byte[w * h], new byte[w * h / 4], new byte[w * h / 4], 2, 0, w, h, 0, pts, 0);
            }
        }
        if (cb != null && Long.valueOf(1).equals(intParams.get(76))) {
            cb.onAudioData_PCM(new byte[SAMPLE_RATE * TICK_MS / 1000 * 2 * 2], 2, SAMPLE_RATE, pts);
        }
    }

    private void event(int id, byte[] data, long param1, long param2) {
        ITVKPlayerNativeCallBack cb = callback;
        if (cb != null) {
            cb.onEvent(id, data, param1, param2);
        }
    }

    private void post(Runnable task) {
        if (!engine.isShutdown()) {
            engine.execute(task);
        }
    }

    /** What the engine knows of a source after reading it. */
    static class Media {
        long durationMs;
        int width;
        int height;
        int codec;
        long size;
        String playlist;
        String keyTag;

        static Media load(String url) throws IOException {
            byte[] data = read(url);
            String head = new String(data, 0, Math.min(7, data.length), StandardCharsets.US_ASCII);
            if (!"#EXTM3U".equals(head)) {
                Media media = new Media();
                media.size = data.length;
                media.boxes(ByteBuffer.wrap(data), 0, data.length);
                if (media.durationMs == 0 && media.width == 0) {
                    throw new IllegalArgumentException("neither MP4 boxes nor a playlist: " + url);
                }
                return media;
            }
            String playlist = new String(data, StandardCharsets.UTF_8);
            String keyTag = null;
            String segment = null;
            double seconds = 0;
            for (String line : playlist.split("\n")) {
                line = line.trim();
                if (line.startsWith("#EXT-X-KEY")) {
                    keyTag = line;
                } else if (line.startsWith("#EXTINF:")) {
                    seconds += Double.parseDouble(line.substring(8).split(",")[0]);
                } else if (segment == null && !line.isEmpty() && !line.startsWith("#")) {
                    segment = line;
                }
            }
            if (segment == null) {
                throw new IllegalArgumentException("playlist without segments: " + url);
            }
            Media media = load(segment.contains("://") ? segment : url.contains("://")
                    ? URI.create(url).resolve(segment).toString() : new File(new File(url).getParentFile(), segment).getPath());
            media.playlist = playlist;
            media.keyTag = keyTag;
            media.durationMs = seconds > 0 ? (long) (seconds * 1000) : media.durationMs;
            return media;
        }

        private static byte[] read(String url) throws IOException {
            if (url.matches("\\d+")) {
                url = "/proc/self/fd/" + url;
            }
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                return Files.readAllBytes(new File(url.startsWith("file://") ? url.substring(7) : url).toPath());
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            } finally {
                connection.disconnect();
            }
        }

        /** moov/mvhd gives the duration; the video trak's tkhd the size and its stsd the codec. */
        private void boxes(ByteBuffer data, int start, int end) {
            int pos = start;
            while (pos + 8 <= end) {
                int size = data.getInt(pos);
                String type = new String(data.array(), pos + 4, 4, StandardCharsets.US_ASCII);
                if (size < 8 || pos + size > end) {
                    break;
                }
                if (type.equals("moov") || type.equals("trak") || type.equals("mdia") || type.equals("minf")
                        || type.equals("stbl")) {
                    boxes(data, pos + 8, pos + size);
                } else if (type.equals("mvhd")) {
                    boolean v1 = data.get(pos + 8) == 1;
                    long timescale = data.getInt(pos + (v1 ? 28 : 20)) & 0xffffffffL;
                    long duration = v1 ? data.getLong(pos + 32) : data.getInt(pos + 24) & 0xffffffffL;
                    durationMs = timescale > 0 ? duration * 1000 / timescale : 0;
                } else if (type.equals("tkhd") && width == 0) {
                    width = data.getInt(pos + size - 8) >>> 16;
                    height = data.getInt(pos + size - 4) >>> 16;
                } else if (type.equals("stsd") && codec == 0) {
                    String entry = new String(data.array(), pos + 20, 4, StandardCharsets.US_ASCII);
                    codec = entry.startsWith("avc") ? 1 : entry.equals("hvc1") || entry.equals("hev1") ? 3 : 0;
                }
                pos += size;
            }
        }
    }
}
