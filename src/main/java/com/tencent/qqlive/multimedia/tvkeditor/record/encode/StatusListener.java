/*
 * Callback that delivers one integer status code through onStatus.
 */
package com.tencent.qqlive.multimedia.tvkeditor.record.encode;

public interface StatusListener {

    void onStatus(int code);
}
