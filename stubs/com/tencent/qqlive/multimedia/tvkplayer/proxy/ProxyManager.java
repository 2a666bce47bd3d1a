/*
 * Stand-in for the local media proxy (a native library not here) that joins a video with another
 * audio track into one stream. Without it there is nothing to join: a task plays its video
 * source as it is. Tasks keep their state until stopped.
 */
package com.tencent.qqlive.multimedia.tvkplayer.proxy;

import com.tencent.qqlive.multimedia.tvkplayer.proxy.proxynative.TVKProxyMediaInfo;
import com.tencent.qqlive.multimedia.tvkplayer.proxy.proxynative.TVKProxyTaskParams;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ProxyManager {
    private static final ProxyManager INSTANCE = new ProxyManager();

    private final AtomicInteger nextId = new AtomicInteger(0);
    private final Map<Integer, String> playUrls = new ConcurrentHashMap<>();

    public static ProxyManager getInstance() {
        return INSTANCE;
    }

    /** Returns the task's id; -1 for a task without a video source. */
    public int startTask(TVKProxyTaskParams params) {
        for (TVKProxyMediaInfo info : params.mMediaInfos) {
            if (info != null && info.mMediaType == 0 && info.mUrl != null) {
                int id = nextId.getAndIncrement();
                playUrls.put(id, info.mUrl);
                return id;
            }
        }
        return -1;
    }

    public int createTask(TVKProxyTaskParams params) {
        return startTask(params);
    }

    /** Null for a task that is not running. */
    public String getPlayUrl(int taskId) {
        return playUrls.get(taskId);
    }

    /** 0 for a running task; -1 for one that is not. */
    public int getErrorCode(int taskId) {
        return playUrls.containsKey(taskId) ? 0 : -1;
    }

    public void stopTask(int taskId) {
        playUrls.remove(taskId);
    }
}
