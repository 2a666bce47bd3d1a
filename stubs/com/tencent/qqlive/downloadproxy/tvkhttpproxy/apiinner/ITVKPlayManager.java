/*
 * Stand-in for the download proxy's play-manager contract (the proxy's native service is not
 * here): the members the subtitle plugin calls to fetch a subtitle through the proxy.
 */
package com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner;

import android.content.Context;

import java.util.Map;

public interface ITVKPlayManager {

    /** Starts a task that plays the given URL(s) ("url1;url2"); -1 when it cannot start. */
    int startDownloadUrlByProxy(Context context, int id, int viewType, int cid, String strVid, String videoPlayUrl,
                                Object listener, Map<String, String> map);

    void stopPlay(int playId);

    String buildPlayURLMP4(int playId, boolean isFirst);

    String getPlayErrorCodeStr(int playId);
}
