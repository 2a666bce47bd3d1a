package com.tencent.qqlive.multimedia.tvkeditor.composition.exporter;

/** What a transcode session tells its owner. */
public interface TVKMediaTranscoderCallback {

    void onTranscoderBegin();

    void onTranscoderComplete();

    void onTranscoderCanceled();

    void onTranscoderFailed(int errClass, int errCode, int detailErrCode);
}
