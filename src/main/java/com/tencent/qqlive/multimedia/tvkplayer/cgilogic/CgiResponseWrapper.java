package com.tencent.qqlive.multimedia.tvkplayer.cgilogic;

/** The outcome of one video-info request: the video info, or the error type and its detail. */
public class CgiResponseWrapper {
    /**
     * Both ids are fixed at creation. The outcome fields stay 0 or null until the facade fills
     * them in.
     */
    private final int sessionId;
    private final int playId;
    private int errorType;
    private TVKVideoInfo videoInfo;
    private ErrorDetail errorDetail;
    private Object extra;

    public CgiResponseWrapper(int sessionId, int playId) {
        this.sessionId = sessionId;
        this.playId = playId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public int getPlayId() {
        return playId;
    }

    /** 10006 the proxy's error, 10007 an answer that did not parse, 200 the proxy did not start. */
    public int getErrorType() {
        return errorType;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }

    public TVKVideoInfo getVideoInfo() {
        return videoInfo;
    }

    public void setVideoInfo(TVKVideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }

    public ErrorDetail getErrorDetail() {
        return errorDetail;
    }

    public void setErrorDetail(ErrorDetail errorDetail) {
        this.errorDetail = errorDetail;
    }

    /**
     * May hold an Integer code; TVKUrlMgrImpl reports it as the error code only in that case.
     */
    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }
}
