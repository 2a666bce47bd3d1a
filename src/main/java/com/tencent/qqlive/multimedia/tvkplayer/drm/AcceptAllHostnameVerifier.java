package com.tencent.qqlive.multimedia.tvkplayer.drm;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts every host name. MediaDrmCallback sets it on each of its HTTPS posts to the ChinaDRM
 * servers.
 */
public class AcceptAllHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
