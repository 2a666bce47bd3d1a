package com.tencent.qqlive.multimedia.tvkcommon.thirdparties.http;

/** The callbacks of an asynchronous request (HttpUtils.requestString). */
public class Response {

    /**
     * HttpUtils calls both listeners on its pool thread, never the main one.
     */
    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }
}
