package com.tencent.qqlive.multimedia.tvkplayer.cgilogic;

/** What the download proxy said of a failed video-info request. */
public class ErrorDetail {
    /** The proxy's error string, "type;code" (e.g. "101;1401.404"). */
    public String errorCode;
    /** The proxy's message or answer. */
    public Object detail;
    /** The name of the request that failed, for the proxy's error lookup; "" when not known. */
    public String httpName = "";
}
