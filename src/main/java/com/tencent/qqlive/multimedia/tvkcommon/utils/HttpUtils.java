/*
 * Sends every request through request(), which opens an HttpURLConnection, writes an optional
 * body, and returns the status, first header values and body as an HttpResponse. get and post run
 * it on the caller's thread and pass its IOException on. requestString runs it on
 * MessageUtils.threadPool and turns the result into one of the two callbacks.
 */
package com.tencent.qqlive.multimedia.tvkcommon.utils;

import android.net.Uri;

import com.tencent.qqlive.multimedia.tvkcommon.thirdparties.http.HttpResponse;
import com.tencent.qqlive.multimedia.tvkcommon.thirdparties.http.Response;
import com.tencent.qqlive.multimedia.tvkcommon.thirdparties.http.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The SDK's HTTP requests. Redirects are not followed: the caller sees the 3xx answer. */
public class HttpUtils {
    /**
     * Serves as both connect and read timeout for requestString; get and post take their own
     * value.
     */
    private static final int TIMEOUT_MS = 10 * 1000;

    /**
     * GETs the URL on the background pool and hands the body (UTF-8) to the listener, or a
     * VolleyError to the error listener for a non-2xx answer or a failed request. Both are called
     * on the pool thread.
     */
    public static void requestString(final String url, final Response.Listener<String> listener,
                                     final Response.ErrorListener errorListener) {
        MessageUtils.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                HttpResponse response;
                try {
                    response = request("GET", url, null, null, TIMEOUT_MS);
                } catch (IOException e) {
                    // A failure before any answer, such as a timeout, arrives as a VolleyError
                    // with networkResponse null.
                    errorListener.onErrorResponse(new VolleyError(e));
                    return;
                }
                // Integer division by 100 picks the class: 204 gives 2 and reaches the listener,
                // while 302 gives 3 and, with redirects not followed, reaches the error listener.
                if (response.statusCode / 100 == 2) {
                    listener.onResponse(new String(response.body, StandardCharsets.UTF_8));
                } else {
                    errorListener.onErrorResponse(new VolleyError(response));
                }
            }
        });
    }

    /** GETs the URL on the calling thread. */
    public static HttpResponse get(String url, int timeoutMs) throws IOException {
        return request("GET", url, null, null, timeoutMs);
    }

    /** POSTs the body with the headers; params, when given, go into the URL's query. */
    public static HttpResponse post(String url, Map<String, String> headers, Map<String, String> params,
                                    byte[] body, int timeoutMs) throws IOException {
        if (params != null) {
            // Uri.Builder encodes each pair and appends it to any query the URL already has, e.g.
            // host?a=1 with cmd=x becomes host?a=1&cmd=x.
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
            url = builder.build().toString();
        }
        return request("POST", url, headers, body, timeoutMs);
    }

    private static HttpResponse request(String method, String url, Map<String, String> headers, byte[] body,
                                        int timeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(false);
            // Each timeout applies separately, so a call given 10000 can take more than 10 seconds
            // in all.
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // With no body, doOutput stays off and nothing is written, which is how GET runs.
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            Map<String, String> responseHeaders = new HashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The null key holds the status line and is left out; for a repeated header only
                // the first value is kept.
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    responseHeaders.put(header.getKey(), header.getValue().get(0));
                }
            }
            // For 4xx and 5xx getInputStream throws, so the body comes from the error stream; that
            // stream can be null, and readAll then gives an empty body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new HttpResponse(status, responseHeaders, readAll(in));
        } finally {
            // Runs on success and on any exception, releasing the connection either way.
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                data.write(buffer, 0, n);
            }
            in.close();
        }
        return data.toByteArray();
    }
}
