/*
 * Stand-in for the download proxy's play manager (the proxy's native service is not here). A task
 * for a video asks the video-info host of the host config the proxy was given ("vinfo") for the
 * video, with the vid, definition, format, the request's parameters and the user's login (the
 * cookie as the Cookie header, the open API's account as parameters), and hands the answer's
 * text to the listener; its play URL is the local server's direct URL of that video and
 * definition ("media" host). A carousel task (tv_task_type 1, a loop play) downloads that file,
 * when the answer has a video, into its own file, its play URL; a later carousel task of the same
 * listener (the loop's next video) downloads beside the running one's file and then replaces it,
 * so that URL goes on with the next video. Its requests resolve their host through the SDK's DNS
 * resolver and go through the SDK's HTTP proxy, where these are set. A task for URLs, or for a
 * "vid" that is a URL (the train LAN's play mode), plays them as they are. Tasks keep their state
 * until stopped; the proxy caches nothing, so no task is ever local or offline.
 */
package com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.api.TVKTencentDownloadProxy;
import com.tencent.qqlive.multimedia.TVKSDKMgr;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class TVKPlayManagerImpl implements ITVKPlayManager {
    private static final ExecutorService REQUESTS = Executors.newCachedThreadPool();

    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final Map<String, Object> userData = new ConcurrentHashMap<>();

    /** One play task: what it plays and the state the player gave it. */
    private static class Task {
        volatile ITVKPlayListener listener;
        String[] urls;
        volatile String errorCode = "";
        volatile int playingState;
        volatile long size;
        File carousel;
        final Map<String, String> playInfo = new ConcurrentHashMap<>();
    }

    private static String host(String key) {
        try {
            return new JSONObject(TVKTencentDownloadProxy.getHostConfig()).optString(key, "");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public int startOnlineOrOfflinePlay(Context context, int formatType, String cid, String vid, String format,
                                       boolean isNeedPay, boolean isPreload, int useCacheFlag,
                                       ITVKPlayListener listener, Map<String, String> paramsMap,
                                       Map<String, String> extraParamsMap) {
        if (TextUtils.isEmpty(vid) || listener == null) {
            return -1;
        }
        if (vid.contains("://")) {
            return startUrlTask(vid, null);
        }
        final Task task = new Task();
        task.listener = listener;
        task.urls = new String[]{Uri.parse(host("media")).buildUpon().appendPath("play")
                .appendQueryParameter("vid", vid).appendQueryParameter("defn", format).build().toString()};
        final int id = nextId.getAndIncrement();
        if (paramsMap != null && "1".equals(paramsMap.get("tv_task_type"))) {
            task.carousel = carousel(listener, id);
        }
        Map<String, String> query = new HashMap<>();
        query.put("vid", vid);
        query.put("defn", format);
        query.put("dtype", String.valueOf(formatType));
        query.put("platform", host("platform"));
        query.put("charge", isNeedPay ? "1" : "0");
        query.put("otype", "json");
        if (!TextUtils.isEmpty(cid)) {
            query.put("cid", cid);
        }
        if (extraParamsMap != null) {
            query.putAll(extraParamsMap);
        }
        for (String key : new String[]{"openid", "access_token", "oauth_consumer_key", "pf"}) {
            if (!TextUtils.isEmpty((String) userData.get(key))) {
                query.put(key, (String) userData.get(key));
            }
        }
        final String cookie = (String) userData.get("cookie");
        Uri.Builder builder = Uri.parse(host("vinfo")).buildUpon();
        for (Map.Entry<String, String> param : query.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        final String url = builder.build().toString();
        final String fetchedFormat = format;
        tasks.put(id, task);
        REQUESTS.execute(new Runnable() {
            @Override
            public void run() {
                fetchVideoInfo(id, task, url, cookie, fetchedFormat);
            }
        });
        return id;
    }

    /** The file of this listener's (its player's) running carousel task, where the next video goes on; else a new one. */
    private File carousel(ITVKPlayListener listener, int id) {
        for (Task running : tasks.values()) {
            if (running.carousel != null && running.listener == listener) {
                return running.carousel;
            }
        }
        return new File(TVKTencentDownloadProxy.getApplicationContext().getCacheDir(), "carousel" + id + ".mp4");
    }

    /**
     * A connection to the URL as the SDK's network settings have it: its host resolved through the
     * registered DNS resolver, when there is one, and through the HTTP proxy, when one is set.
     */
    private static HttpURLConnection open(String url) throws IOException {
        URL target = new URL(url);
        TVKSDKMgr.DnsResolver resolver = TVKSDKMgr.getDnsResolver();
        List<InetAddress> addresses = resolver == null ? null : resolver.lookup(target.getHost());
        if (addresses != null && !addresses.isEmpty()) {
            target = new URL(target.getProtocol(), addresses.get(0).getHostAddress(), target.getPort(), target.getFile());
        }
        Proxy proxy = TVKCommParams.getProxyPort() <= 0 ? Proxy.NO_PROXY
                : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(TVKCommParams.getProxyIp(), TVKCommParams.getProxyPort()));
        HttpURLConnection connection = (HttpURLConnection) target.openConnection(proxy);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection;
    }

    private void fetchVideoInfo(int id, Task task, String url, String cookie, String format) {
        int status = 0;
        String text;
        try {
            HttpURLConnection connection = open(url);
            if (!TextUtils.isEmpty(cookie)) {
                connection.setRequestProperty("Cookie", cookie);
            }
            status = connection.getResponseCode();
            InputStream in = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (in != null && (n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            text = new String(body.toByteArray(), StandardCharsets.UTF_8);
            if (status / 100 == 2 && task.carousel != null && fileSize(text) > 0) {
                // The carousel's file, which its player plays, goes on with this video: copied
                // beside it, then moved in at once, so a reader sees the old file or the new one.
                // The answer stays what the service said, even when the copy fails.
                File part = new File(task.carousel.getPath() + "." + id);
                try (InputStream media = open(task.urls[0]).getInputStream()) {
                    Files.copy(media, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Files.move(part.toPath(), task.carousel.toPath(), StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                    task.urls = new String[]{task.carousel.getPath()};
                } catch (Exception e) {
                    // the player is left the direct URL
                    part.delete();
                }
            }
        } catch (Exception e) {
            text = String.valueOf(e);
        }
        ITVKPlayListener listener = task.listener;
        if (tasks.get(id) != task || listener == null) {
            return;
        }
        if (status / 100 == 2) {
            task.size = fileSize(text);
            listener.onPlayInfoData(id, text, new TVKPlayDataInfo(format, false));
        } else {
            task.errorCode = "101;1401." + status;
            listener.onPlayInfoError(id, task.errorCode, text);
        }
    }

    @Override
    public int startDownloadUrlByProxy(Context context, int id, int viewType, int cid, String strVid,
                                       String videoPlayUrl, ITVKPlayListener listener, Map<String, String> map) {
        return startUrlTask(videoPlayUrl, listener);
    }

    @Override
    public int StartPlayByUrl(int playType, int formatType, int dlType, String cid, String vid, int useCacheFlag,
                              boolean isNeedPay, String guid, int startTime, int endTime, String url) {
        return startUrlTask(url, null);
    }

    private int startUrlTask(String urls, ITVKPlayListener listener) {
        if (TextUtils.isEmpty(urls)) {
            return -1;
        }
        Task task = new Task();
        task.listener = listener;
        task.urls = urls.split(";");
        int id = nextId.getAndIncrement();
        tasks.put(id, task);
        return id;
    }

    @Override
    public void stopPlay(int playId) {
        tasks.remove(playId);
    }

    @Override
    public void stopLivePlay(int playId) {
        stopPlay(playId);
    }

    /** Gives every running task this listener; null silences them. */
    @Override
    public void setPlayListener(ITVKPlayListener listener) {
        for (Task task : tasks.values()) {
            task.listener = listener;
        }
    }

    /** The task's first URL; "" for a task that is not running. */
    @Override
    public String buildPlayURLMP4(int playId, boolean isFirst) {
        Task task = tasks.get(playId);
        return task == null ? "" : task.urls[0];
    }

    @Override
    public String buildCaptureImageURLMP4(int playId, boolean isCurrentPlay) {
        return buildPlayURLMP4(playId, false);
    }

    @Override
    public String[] buildPlayURLMP4Back(int playId) {
        Task task = tasks.get(playId);
        return task == null ? new String[0] : Arrays.copyOfRange(task.urls, 1, task.urls.length);
    }

    @Override
    public void prepareMP4(int playId) {
    }

    @Override
    public String getCurrentPlayCDNURL(int playId) {
        return buildPlayURLMP4(playId, false);
    }

    @Override
    public String getPlayErrorCodeStr(int playId) {
        Task task = tasks.get(playId);
        return task == null ? "" : task.errorCode;
    }

    @Override
    public void setPlayingState(int playId, int state) {
        Task task = tasks.get(playId);
        if (task != null) {
            task.playingState = state;
        }
    }

    @Override
    public void setRemainTime(int playId, int seconds) {
    }

    /** Nothing is cached, so every running task may be forced online. */
    @Override
    public boolean isPermitForceOnline(int playId) {
        return tasks.containsKey(playId);
    }

    /** Key 1 is the task's playing state; the proxy keeps no other property. */
    @Override
    public int getPlayPropertyInfo(int playId, int key) {
        Task task = tasks.get(playId);
        return task == null || key != 1 ? 0 : task.playingState;
    }

    @Override
    public void setPlayInfo(int playId, String key, String value) {
        Task task = tasks.get(playId);
        if (task != null && key != null && value != null) {
            task.playInfo.put(key, value);
        }
    }

    @Override
    public String getPlayInfo(int playId, String key) {
        Task task = tasks.get(playId);
        return task == null || key == null ? "" : String.valueOf(task.playInfo.getOrDefault(key, ""));
    }

    @Override
    public boolean isLocalVideo(int playId) {
        return false;
    }

    /** Apart from a carousel's file, the proxy downloads nothing itself: the player fetches the direct URLs. */
    @Override
    public int GetDownloadSpeed(int playId, int videoType) {
        return 0;
    }

    /** The video's file size as the JSON answer gives it; 0 when it gives none. */
    private static long fileSize(String answer) {
        try {
            return new JSONObject(answer).getJSONObject("vl").getJSONArray("vi").getJSONObject(0).optLong("fs");
        } catch (Exception e) {
            return 0;
        }
    }

    /** The local CDN has the whole file at once: what is there is all of it. */
    @Override
    public long getCurrentOffset(int playId) {
        return getTotalOffset(playId);
    }

    @Override
    public long getTotalOffset(int playId) {
        Task task = tasks.get(playId);
        return task == null ? 0 : task.size;
    }

    @Override
    public int getDWType() {
        return 1;
    }

    @Override
    public int getAppCurrentSpeed() {
        return 0;
    }

    @Override
    public boolean isExistP2P() {
        return false;
    }

    @Override
    public void pauseDownloadOn3G() {
    }

    @Override
    public void resumeDownloadOn3G() {
    }

    @Override
    public void setUserData(Map<String, Object> params) {
        if (params != null) {
            userData.putAll(params);
        }
    }

    @Override
    public void setCookie(String cookie) {
        userData.put("cookie", String.valueOf(cookie));
    }

    @Override
    public void setOpenApi(String openId, String accessToken, String oauthConsumeKey, String pf) {
        userData.put("openid", String.valueOf(openId));
        userData.put("access_token", String.valueOf(accessToken));
        userData.put("oauth_consumer_key", String.valueOf(oauthConsumeKey));
        userData.put("pf", String.valueOf(pf));
    }

    @Override
    public void setIsVip(boolean isVip) {
        userData.put("vip", isVip);
    }

    @Override
    public void setUpc(String upc) {
        userData.put("upc", String.valueOf(upc));
    }

    @Override
    public void setUpcState(int upcState) {
        userData.put("upcstate", upcState);
    }

    @Override
    public void pushEvent(int event) {
    }

    @Override
    public String getCurrentVersion() {
        return "local-1.0";
    }
}
