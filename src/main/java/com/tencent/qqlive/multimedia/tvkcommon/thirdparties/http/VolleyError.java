package com.tencent.qqlive.multimedia.tvkcommon.thirdparties.http;

/**
 * A failed request: either the server's answer (networkResponse, a status other than 2xx) or the
 * cause that kept an answer from coming (networkResponse null).
 */
public class VolleyError extends Exception {
    public final HttpResponse networkResponse;

    public VolleyError(HttpResponse response) {
        // The message carries the status only. The body stays in networkResponse.
        super("HTTP " + response.statusCode);
        this.networkResponse = response;
    }

    /**
     * HttpUtils passes the IOException here; ErrorCodeUtils maps getCause() to a code.
     */
    public VolleyError(Throwable cause) {
        super(cause);
        this.networkResponse = null;
    }
}
