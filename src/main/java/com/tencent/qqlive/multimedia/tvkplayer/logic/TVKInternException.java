package com.tencent.qqlive.multimedia.tvkplayer.logic;

/** A failure inside the managers that carries the error code reported to the listener. */
public class TVKInternException extends RuntimeException {
    /**
     * The code is fixed at construction. Every getter below returns this code or the message.
     */
    private final int errorCode;

    public TVKInternException(int errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return getMessage();
    }

    /**
     * getErrCode is an alias of getErrorCode. getErrMsg and getErrorMessage return the same text
     * as getErrorMsg.
     */
    public int getErrCode() {
        return getErrorCode();
    }

    public String getErrMsg() {
        return getErrorMsg();
    }

    public String getErrorMessage() {
        return getErrorMsg();
    }
}
