package com.tencent.qqlive.multimedia.tvkplayer.cgilogic;

import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.ona.protocol.jce.TVK_GetInfoResponse;

import java.util.ArrayList;

/**
 * The video info of an on-demand video: what TVKNetVideoInfo says plus how it is delivered (its
 * addresses, clips, logos, subtitles and audio tracks) and the URLs built to play it. Lists are
 * null until their first item, as their readers expect.
 */
public class TVKVideoInfo extends TVKNetVideoInfo {

    /** One clip of a video delivered in clips (dltype 4). */
    public static class Section {
        private double duration;
        private int size;
        private String fileName;
        private String keyId;

        public void setDuration(double duration) {
            this.duration = duration;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setKeyId(String keyId) {
            this.keyId = keyId;
        }
    }

    /** One address (CDN) the video can be fetched from. */
    public static class ReferUrl {
        private String url;
        private int dt;
        private int vt;
        private int dtc;
        private String path;
        private String spIp;
        private int spPort;
        private HlsNode hlsNode;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setDt(int dt) {
            this.dt = dt;
        }

        public void setVt(int vt) {
            this.vt = vt;
        }

        public void setDtc(int dtc) {
            this.dtc = dtc;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setSpIp(String spIp) {
            this.spIp = spIp;
        }

        public void setSpPort(int spPort) {
            this.spPort = spPort;
        }

        public HlsNode getHlsNode() {
            return hlsNode;
        }

        public void setHlsNode(HlsNode hlsNode) {
            this.hlsNode = hlsNode;
        }
    }

    /** The HLS part of an address: the playlist path after the address and its key. */
    public static class HlsNode {
        private String pt;
        private int st;
        private String hk;
        private String stype;

        public String getPt() {
            return pt;
        }

        public void setPt(String pt) {
            this.pt = pt;
        }

        public void setSt(int st) {
            this.st = st;
        }

        public String getHk() {
            return hk;
        }

        public void setHk(String hk) {
            this.hk = hk;
        }

        public void setStype(String stype) {
            this.stype = stype;
        }
    }

    private String xml;
    private int downloadType;
    private String bitrate;
    private int iFlag;
    private int videoWidth;
    private int videoHeight;
    private int type;
    private int drm;
    private int enc;
    private String token;
    private String fvKey;
    private String fsha;
    private String level;
    private String sp;
    private int videoType;
    private boolean base;
    private int mediaVideoState;
    private float wHRadio;
    private int mediaVideoType;
    private int startPos;
    private int endPos;
    private int vst;
    private int tie;
    private String fileName;
    private String action;
    private String targetId;
    private String playUrl;
    private String[] backupUrls;
    private boolean localVideo;
    private TVK_GetInfoResponse jceResponse;
    private int vodType;
    private int status;
    private int limit;
    private Object playbackInfo;
    private String logoString;
    private ArrayList<Section> sectionList;
    private ArrayList<ReferUrl> referUrls;

    /** The video-info service's answer as it came (JSON or XML text). */
    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    /** How the media is delivered (dltype): 1 MP4, 3 and 8 HLS, 4 MP4 in clips. */
    public int getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(int downloadType) {
        this.downloadType = downloadType;
    }

    public String getBitrate() {
        return bitrate;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public void setIFlag(int iFlag) {
        this.iFlag = iFlag;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** 0 none, 2 ChinaDRM, 5 Widevine. */
    public int getDrm() {
        return drm;
    }

    public void setDrm(int drm) {
        this.drm = drm;
    }

    public int getEnc() {
        return enc;
    }

    public void setEnc(int enc) {
        this.enc = enc;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /** The key the CDN wants in the play URL (vkey). */
    public String getFvKey() {
        return fvKey;
    }

    public void setFvKey(String fvKey) {
        this.fvKey = fvKey;
    }

    public String getFsha() {
        return fsha;
    }

    public void setFsha(String fsha) {
        this.fsha = fsha;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setSp(String sp) {
        this.sp = sp;
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
    }

    public void setBase(boolean base) {
        this.base = base;
    }

    public void setMediaVideoState(int mediaVideoState) {
        this.mediaVideoState = mediaVideoState;
    }

    public void setWHRadio(float wHRadio) {
        this.wHRadio = wHRadio;
    }

    public void setMediaVideoType(int mediaVideoType) {
        this.mediaVideoType = mediaVideoType;
    }

    /** Seconds of opening titles (head) the player may skip. */
    public int getStartPos() {
        return startPos;
    }

    public void setStartPos(int startPos) {
        this.startPos = startPos;
    }

    /** Seconds of closing titles (tail) the player may skip. */
    public int getEndPos() {
        return endPos;
    }

    public void setEndPos(int endPos) {
        this.endPos = endPos;
    }

    public void setVst(int vst) {
        this.vst = vst;
    }

    public void setTie(int tie) {
        this.tie = tie;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    /** The URL to play, built from the first address and the file. */
    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        // Stored on its own; getBaseUrl and getHlsUrl build from referUrls and never read this
        // field.
        this.playUrl = playUrl;
    }

    /** The same from each further address. */
    public String[] getBackupUrls() {
        return backupUrls;
    }

    public void setBackupUrls(String[] backupUrls) {
        // Kept as passed, not copied, and null until set.
        this.backupUrls = backupUrls;
    }

    /** Whether the proxy plays the video from the device's own copy. */
    public boolean isLocalVideo() {
        return localVideo;
    }

    public void setLocalVideo(boolean localVideo) {
        this.localVideo = localVideo;
    }

    public TVK_GetInfoResponse getJceResponse() {
        return jceResponse;
    }

    public void setJceResponse(TVK_GetInfoResponse jceResponse) {
        this.jceResponse = jceResponse;
    }

    /** Whether the video comes as an HLS playlist (dltype 3 or 8). */
    public boolean isHls() {
        return downloadType == 3 || downloadType == 8;
    }

    /** The first address; the MP4 play URL is it followed by the file name. */
    public String getBaseUrl() {
        // Needs at least one addReferUrl call first. Before that referUrls is null, and unlike
        // getReferUrls this method has no fallback for it.
        return referUrls.get(0).getUrl();
    }

    /** The playlist URL: the first address followed by its HLS path. */
    public String getHlsUrl() {
        // Same precondition as getBaseUrl. The HLS path is appended with no separator: address
        // "A/" with path "x.m3u8" gives "A/x.m3u8".
        ReferUrl first = referUrls.get(0);
        return first.getUrl() + (first.getHlsNode() == null ? "" : first.getHlsNode().getPt());
    }

    public ArrayList<ReferUrl> getReferUrls() {
        // A null list reads as a fresh empty list, so adding to that result stores nothing here;
        // addReferUrl is the way to add.
        return referUrls == null ? new ArrayList<ReferUrl>() : referUrls;
    }

    /** Keeps the address at its index in the answer's list. */
    public void addReferUrl(int index, ReferUrl referUrl) {
        if (referUrls == null) {
            referUrls = new ArrayList<>();
        }
        // An index past the end appends instead of throwing, so index 5 on an empty list lands at
        // 0; a negative index still throws.
        referUrls.add(Math.min(index, referUrls.size()), referUrl);
    }

    public void addSection(Section section) {
        if (sectionList == null) {
            sectionList = new ArrayList<>();
        }
        // Sections keep their arrival order, while addresses are placed by index.
        sectionList.add(section);
    }

    public int getVodType() {
        return vodType;
    }

    public int getStatus() {
        return status;
    }

    public int getLimit() {
        return limit;
    }

    /** The playback (pay) info of the answer; null when it carried none. */
    public Object getPlaybackInfo() {
        return playbackInfo;
    }

    public String getLogoString() {
        return logoString;
    }

    /** The delivery type under the names the player and the reports read it by. */
    public int getDlType() {
        // Returns the same value as getDownloadType, so the dltype values listed there apply to
        // both names.
        return getDownloadType();
    }

    public int getStreamType() {
        return getDownloadType();
    }

    /**
     * Width and height under the other names read the same fields as getVideoWidth and
     * getVideoHeight.
     */
    public int getWidth() {
        return getVideoWidth();
    }

    public int getHeight() {
        return getVideoHeight();
    }

    public boolean isLogoShow() {
        return getLogoShow();
    }

    /** The answer of the combined (mixture) request; this service answers none. */
    public Object getMixtureCgiResult() {
        return null;
    }

    public int getMixtureCgiStatusCode() {
        // 0 goes with the null result above.
        return 0;
    }

    /** The play session the service opened; this service opens none. */
    public String getSessionId() {
        return "";
    }

    /** What the service says of a paid video's purchase; this service says nothing. */
    public Object getPayInfo() {
        return null;
    }

    public String getAbTestInfo() {
        return "";
    }

    /** The ChinaDRM licence the answer carries; none here. */
    public String getCkc() {
        return null;
    }

    public String getDynamicLogoUrl() {
        return null;
    }

    public String getPlayInfoUrl() {
        return "";
    }
}
