package com.tencent.qqlive.multimedia.tvkcommon.thirdparties.http;

import java.util.Map;

/** One HTTP answer: status, headers (first value of each) and body. */
public class HttpResponse {
    public final int statusCode;
    /**
     * Headers that repeat keep their first value only. The status line (null name) is left out.
     */
    public final Map<String, String> headers;
    /**
     * Never null when built by HttpUtils: empty when the answer has no body.
     */
    public final byte[] body;

    public HttpResponse(int statusCode, Map<String, String> headers, byte[] body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }
}
