package com.tencent.qqlive.multimedia.tvkplayer.cgilogic;

/** The parameters of a direct video-info request (BufferMonitor.requestVideoInfo). */
public class CgiRequestParams {
}
