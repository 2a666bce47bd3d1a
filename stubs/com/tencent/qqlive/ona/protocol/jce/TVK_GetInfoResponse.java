/*
 * Stand-in for the JCE protocol's video-info answer (plain data), as the download proxy hands it
 * over when it asked the service in JCE: the error, the video with its addresses, its formats
 * (definitions), audio tracks and subtitles.
 */
package com.tencent.qqlive.ona.protocol.jce;

import java.util.ArrayList;

public class TVK_GetInfoResponse {
    public ErrInfo errInfo = new ErrInfo();
    public ArrayList<VideoInfo> videoList = new ArrayList<>();
    public ArrayList<FormatInfo> formatList = new ArrayList<>();
    public ArrayList<AudioInfo> audioList = new ArrayList<>();
    public ArrayList<SubtitleInfo> subtitleList = new ArrayList<>();

    public static class ErrInfo {
        public int errCode;
        public String errMsg = "";
    }

    public static class VideoInfo {
        public String vid = "";
        public String title = "";
        public String fileName = "";
        public float duration;
        public ArrayList<String> urlList = new ArrayList<>();
    }

    public static class FormatInfo {
        public String name = "";
        public String cname = "";
        public int id;
        public int selected;
        public int vip;
        public long fileSize;
    }

    public static class AudioInfo {
        public String track = "";
        public String name = "";
        public int audioType;
        public int selected;
        public ArrayList<String> urlList = new ArrayList<>();
    }

    public static class SubtitleInfo {
        public String name = "";
        public String url = "";
        public String keyId = "";
    }
}
