package com.tencent.qqlive.multimedia.tvkcommon.config;

import com.tencent.qqlive.multimedia.tvkcommon.thirdparties.http.HttpResponse;
import com.tencent.qqlive.multimedia.tvkcommon.utils.HttpUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Fetches a logo config (the dynamic logo's JSON) on the calling thread. */
public class LogoFetcher {
    /**
     * 10,000 ms, handed to HttpUtils.get as the request's timeout.
     */
    private static final int TIMEOUT_MS = 10 * 1000;

    /** The body (UTF-8) of a GET of the URL; null when the request fails or is not answered 2xx. */
    public static String fetch(String url) {
        // Blocks the calling thread, so it cannot run on Android's main thread.
        try {
            HttpResponse response = HttpUtils.get(url, TIMEOUT_MS);
            // Integer division keeps only 200 to 299: 204 / 100 = 2, while a 304 gives 3 and the
            // method returns null.
            if (response.statusCode / 100 == 2) {
                return new String(response.body, StandardCharsets.UTF_8);
            }
            Logger.warn("MediaPlayerMgr[LogoFetcher]", "fetch " + url + ": " + response.statusCode);
        } catch (IOException e) {
            // Only IOException is caught; any other exception reaches the caller.
            Logger.warn("MediaPlayerMgr[LogoFetcher]", "fetch " + url + ": " + e);
        }
        return null;
    }
}
