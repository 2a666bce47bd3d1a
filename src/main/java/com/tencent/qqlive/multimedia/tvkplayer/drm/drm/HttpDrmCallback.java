package com.tencent.qqlive.multimedia.tvkplayer.drm.drm;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.tencent.qqlive.multimedia.tvkcommon.thirdparties.http.HttpResponse;
import com.tencent.qqlive.multimedia.tvkcommon.utils.HttpUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Sends Widevine's requests over HTTP: the provisioning request to the provisioning URL (the one
 * the device names when none is set), the key request to the licence URL. An answer other than
 * 200 fails the request with an IOException.
 */
public class HttpDrmCallback implements DrmRequestCallback {
    /**
     * Ten seconds, used for both the provisioning and the key request.
     */
    private static final int TIMEOUT_MS = 10 * 1000;

    private final String provisionUrl;
    private final String licenseUrl;

    /**
     * @param provisionUrl what DrmController.setUserAgent was given: the player adapters pass the
     *                     provision_url setting there
     */
    public HttpDrmCallback(String provisionUrl, String licenseUrl) {
        this.provisionUrl = provisionUrl;
        this.licenseUrl = licenseUrl;
    }

    /** The signed request goes in the URL's query, the body is empty. */
    @Override
    public byte[] executeProvisionRequest(UUID uuid, DrmRequest.ProvisionRequest request) throws IOException {
        Map<String, String> params = new HashMap<>();
        // The request bytes are read as UTF-8 text so they can travel as the signedRequest query
        // parameter.
        params.put("signedRequest", new String(request.getData(), StandardCharsets.UTF_8));
        // TextUtils.isEmpty covers null as well as "", so either falls back to the URL the device
        // names.
        return post(TextUtils.isEmpty(provisionUrl) ? request.getDefaultUrl() : provisionUrl, params, new byte[0]);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, DrmRequest.KeyRequest request, @Nullable String mediaDrmHandler)
            throws IOException {
        // The key request's bytes go as the body, with no query parameters.
        return post(licenseUrl, null, request.getData());
    }

    private static byte[] post(String url, Map<String, String> params, byte[] body) throws IOException {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/octet-stream");
        HttpResponse response = HttpUtils.post(url, headers, params, body, TIMEOUT_MS);
        // Any status but 200 fails, other 2xx codes included; the body goes into the message as
        // UTF-8 text.
        if (response.statusCode != 200) {
            throw new IOException("DRM server answered " + response.statusCode + ": "
                    + new String(response.body, StandardCharsets.UTF_8));
        }
        return response.body;
    }
}
