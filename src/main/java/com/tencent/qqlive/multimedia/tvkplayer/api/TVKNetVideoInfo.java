/*
 * A plain holder for one video-info answer, filled through its setters and add methods and read
 * through its getters, with no checks and no locking. Its lists of definitions, audio tracks,
 * subtitles and logos start null and are made on the first add; the download-host map exists from
 * the start. Getters hand out the stored lists and map themselves, not copies. The two lookups
 * return the first entry whose name equals the one asked for.
 */
package com.tencent.qqlive.multimedia.tvkplayer.api;

import com.tencent.qqlive.multimedia.tvkplayer.plugin.logo.TVKLogo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What the video-info service says of a video: its definitions, duration, pay state and the
 * errors it gave. TVKVideoInfo and TVKLiveVideoInfo add the play addresses.
 */
public class TVKNetVideoInfo {

    /** One definition (format) the video comes in. */
    public static class DefnInfo {
        private String defn;
        private String defnName;
        private int vip;
        private int defnId;
        /**
         * A long, unlike the int fields, so values above Integer.MAX_VALUE still fit.
         */
        private long fileSize;
        private String fnName;
        private String defnRate;
        private int videoCodec;
        private int hdr10EnHance;
        private int audioCodec;
        private int drm;

        public String getDefn() {
            return defn;
        }

        public void setDefn(String defn) {
            this.defn = defn;
        }

        public String getDefnName() {
            return defnName;
        }

        public void setDefnName(String defnName) {
            this.defnName = defnName;
        }

        /** Whether only VIP users may play this definition. */
        public boolean isVip() {
            // Only exactly 1 counts: after setVip(0), setVip(2) or setVip(-1) this returns false.
            return vip == 1;
        }

        public void setVip(int vip) {
            this.vip = vip;
        }

        public int getDefnId() {
            return defnId;
        }

        public void setDefnId(int defnId) {
            this.defnId = defnId;
        }

        public long getFileSize() {
            return fileSize;
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }

        public String getFnName() {
            return fnName;
        }

        public void setFnName(String fnName) {
            this.fnName = fnName;
        }

        public String getDefnRate() {
            return defnRate;
        }

        public void setDefnRate(String defnRate) {
            this.defnRate = defnRate;
        }

        public int getVideoCodec() {
            return videoCodec;
        }

        public void setVideoCodec(int videoCodec) {
            this.videoCodec = videoCodec;
        }

        /** 1 when the HDR10 stream is meant to be shown with the tone-map enhancement. */
        public int getHdr10EnHance() {
            return hdr10EnHance;
        }

        public int getAudioCodec() {
            return audioCodec;
        }

        public void setAudioCodec(int audioCodec) {
            this.audioCodec = audioCodec;
        }

        /** 0 none, 2 ChinaDRM, 5 Widevine. */
        public int getDrm() {
            return drm;
        }

        public void setDrm(int drm) {
            this.drm = drm;
        }
    }

    /** One audio track of the video. */
    public static class AudioTrackInfo {
        private int audioType;
        private long audioPrePlayTime;
        private String audioShowName;
        private String audioTrack;
        private String keyId;
        private int vip;
        private String action;
        /**
         * May be null, since the list only ever arrives whole through setAudioUrlList and is never
         * made here.
         */
        private ArrayList<String> audioUrlList;

        public int getAudioType() {
            return audioType;
        }

        public void setAudioType(int audioType) {
            this.audioType = audioType;
        }

        /** Seconds of the track a user without the right to it may hear. */
        public long getAudioPrePlayTime() {
            return audioPrePlayTime;
        }

        public void setAudioPrePlayTime(long audioPrePlayTime) {
            this.audioPrePlayTime = audioPrePlayTime;
        }

        public void setAudioShowName(String audioShowName) {
            this.audioShowName = audioShowName;
        }

        /** The track's name in requests ("track"), e.g. "dolby". */
        public String getAudioTrack() {
            return audioTrack;
        }

        public void setAudioTrack(String audioTrack) {
            this.audioTrack = audioTrack;
        }

        public String getKeyId() {
            return keyId;
        }

        public void setKeyId(String keyId) {
            this.keyId = keyId;
        }

        public void setVip(int vip) {
            this.vip = vip;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public ArrayList<String> getAudioUrlList() {
            // Returns the stored list itself, possibly null; edits through it change this track's
            // URLs and what getAudioPlayUrl returns.
            return audioUrlList;
        }

        public void setAudioUrlList(ArrayList<String> audioUrlList) {
            // Keeps the caller's list, not a copy, so changes the caller makes later show up here.
            this.audioUrlList = audioUrlList;
        }

        /** The track's first URL; null without one. */
        public String getAudioPlayUrl() {
            // With a list of two URLs the first is returned; an empty list is treated the same as
            // no list.
            return audioUrlList == null || audioUrlList.isEmpty() ? null : audioUrlList.get(0);
        }
    }

    /** One subtitle of the video. */
    public static class SubTitle {
        /**
         * Language, key id and URL list are each null until set.
         */
        private String mLang;
        private String mKeyId;
        private List<String> urlList;

        /** The subtitle's language ("ch", "eng"), which the video info names "name". */
        public String getmLang() {
            return mLang;
        }

        public void setmName(String name) {
            // Writes mLang, the field getmLang reads, so the name set here is the language read
            // back.
            this.mLang = name;
        }

        public String getmKeyId() {
            return mKeyId;
        }

        public void setmKeyId(String keyId) {
            this.mKeyId = keyId;
        }

        public List<String> getUrlList() {
            // Returns the stored list, possibly null; setUrlList keeps the caller's list itself.
            return urlList;
        }

        public void setUrlList(List<String> urlList) {
            this.urlList = urlList;
        }
    }

    /**
     * Set on its own: nothing here ties it to an entry of definitionList, so it may be null or an
     * entry that is not in the list.
     */
    private DefnInfo curDefinition;
    /** Null until the first definition is added: callers read null as "none". */
    private ArrayList<DefnInfo> definitionList;
    /**
     * Made with the object, so getVideoDownloadHostMap never returns null.
     */
    private HashMap<Integer, String> videoDownloadHostMap = new HashMap<>();
    private boolean isHevc;
    private int danmuState;
    private int prePlayTime;
    private int duration;
    private long fileSize;
    private int payCh;
    private int st;
    private String pLString;
    private int pLType;
    private String lnk;
    private int swhdcp;
    private String title;
    private String vid;
    private int exem;
    private String wanIP;
    private int prePlayCountPerDay;
    private int restPrePlayCount;
    private int isPay;
    private int needPay;
    /**
     * The detail code, error title, error text, sub type and return code are separate fields, and
     * none is set from another.
     */
    private int iretDetailCode;
    private String errtitle;
    private String errInfo;
    private int subErrType;
    private int retCode;
    private int queueStatus;
    private int queueRank;
    private int queueVipJump;
    private String queueSessionKey;
    private long playBackStart;
    private long playBackTime;
    private long svrTick;
    /**
     * Like curDefinition, this is set apart from audioTrackList and never checked against it.
     */
    private AudioTrackInfo curAudioTrack;
    private ArrayList<AudioTrackInfo> audioTrackList;
    private SubTitle curSubtitle;
    private ArrayList<SubTitle> subTitleList;
    /**
     * The pre-play positions are longs while prePlayTime is an int; each is stored exactly as
     * given.
     */
    private long prePlayStartPos;
    private long prePlayEndPos;
    private int testId;
    private int logoX;
    private int logoY;
    private int logoWidth;
    private int logoHeight;
    private boolean logoShow;
    private int cdnId;
    private ArrayList<TVKLogo> logoList;

    public DefnInfo getCurDefinition() {
        return curDefinition;
    }

    public void setCurDefinition(DefnInfo curDefinition) {
        // Stores the reference as given, so a later setDefn on that DefnInfo shows through
        // getCurDefinition.
        this.curDefinition = curDefinition;
    }

    public ArrayList<DefnInfo> getDefinitionList() {
        // Returns the stored list itself: null before any addDefinition, and edits through it
        // change this object.
        return definitionList;
    }

    public void addDefinition(DefnInfo defnInfo) {
        if (definitionList == null) {
            definitionList = new ArrayList<>();
        }
        // There is no duplicate check, so a definition added twice is listed twice, in add order.
        definitionList.add(defnInfo);
    }

    public HashMap<Integer, String> getVideoDownloadHostMap() {
        return videoDownloadHostMap;
    }

    public void addVideoDownloadHostItem(int index, String host) {
        // An index already used gets its host replaced; for example, adding (0, a) and then (0, b)
        // leaves only b at 0.
        videoDownloadHostMap.put(index, host);
    }

    public boolean isHevc() {
        return isHevc;
    }

    public void setIsHevc(boolean isHevc) {
        this.isHevc = isHevc;
    }

    public int getDanmuState() {
        return danmuState;
    }

    public void setDanmuState(int danmuState) {
        this.danmuState = danmuState;
    }

    public int getPrePlayTime() {
        return prePlayTime;
    }

    public void setPrePlayTime(int prePlayTime) {
        this.prePlayTime = prePlayTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getPayCh() {
        return payCh;
    }

    public void setPayCh(int payCh) {
        this.payCh = payCh;
    }

    public int getSt() {
        return st;
    }

    public void setSt(int st) {
        this.st = st;
    }

    public String getPLString() {
        return pLString;
    }

    public void setPLString(String pLString) {
        this.pLString = pLString;
    }

    public int getPLType() {
        return pLType;
    }

    public void setPLType(int pLType) {
        this.pLType = pLType;
    }

    public String getLnk() {
        return lnk;
    }

    public void setLnk(String lnk) {
        this.lnk = lnk;
    }

    public int getSwhdcp() {
        return swhdcp;
    }

    public void setSwhdcp(int swhdcp) {
        this.swhdcp = swhdcp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public int getExem() {
        return exem;
    }

    public void setExem(int exem) {
        this.exem = exem;
    }

    public String getWanIP() {
        return wanIP;
    }

    public void setWanIP(String wanIP) {
        this.wanIP = wanIP;
    }

    public int getPrePlayCountPerDay() {
        return prePlayCountPerDay;
    }

    public void setPrePlayCountPerDay(int prePlayCountPerDay) {
        this.prePlayCountPerDay = prePlayCountPerDay;
    }

    public int getRestPrePlayCount() {
        return restPrePlayCount;
    }

    /**
     * The remaining count and the daily count are stored as given; nothing here lowers the
     * remaining count or checks it against the daily one.
     */
    public void setRestPrePlayCount(int restPrePlayCount) {
        this.restPrePlayCount = restPrePlayCount;
    }

    /**
     * isPay and needPay are raw ints kept as given, not turned into flags the way DefnInfo.isVip
     * does.
     */
    public int getIsPay() {
        return isPay;
    }

    public void setIsPay(int isPay) {
        this.isPay = isPay;
    }

    public int getNeedPay() {
        return needPay;
    }

    public void setNeedPay(int needPay) {
        this.needPay = needPay;
    }

    public int getIretDetailCode() {
        return iretDetailCode;
    }

    public void setIretDetailCode(int iretDetailCode) {
        this.iretDetailCode = iretDetailCode;
    }

    public String getErrtitle() {
        return errtitle;
    }

    public void setErrtitle(String errtitle) {
        this.errtitle = errtitle;
    }

    public String getErrInfo() {
        return errInfo;
    }

    public void setErrInfo(String errInfo) {
        this.errInfo = errInfo;
    }

    public int getSubErrType() {
        return subErrType;
    }

    public void setSubErrType(int subErrType) {
        this.subErrType = subErrType;
    }

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public int getQueueStatus() {
        return queueStatus;
    }

    /**
     * The four queue fields are independent, so setting the status does not reset the rank, the
     * VIP jump or the session key.
     */
    public void setQueueStatus(int queueStatus) {
        this.queueStatus = queueStatus;
    }

    public int getQueueRank() {
        return queueRank;
    }

    public void setQueueRank(int queueRank) {
        this.queueRank = queueRank;
    }

    public int getQueueVipJump() {
        return queueVipJump;
    }

    public void setQueueVipJump(int queueVipJump) {
        this.queueVipJump = queueVipJump;
    }

    public String getQueueSessionKey() {
        return queueSessionKey;
    }

    public void setQueueSessionKey(String queueSessionKey) {
        this.queueSessionKey = queueSessionKey;
    }

    public long getPlayBackStart() {
        return playBackStart;
    }

    /**
     * playBackStart and playBackTime are independent longs, and neither is derived from the other
     * or from svrTick.
     */
    public void setPlayBackStart(long playBackStart) {
        this.playBackStart = playBackStart;
    }

    public long getPlayBackTime() {
        return playBackTime;
    }

    public void setPlayBackTime(long playBackTime) {
        this.playBackTime = playBackTime;
    }

    public long getSvrTick() {
        return svrTick;
    }

    public void setSvrTick(long svrTick) {
        this.svrTick = svrTick;
    }

    /** Null when the video has no other audio track. */
    public ArrayList<AudioTrackInfo> getAudioTrackList() {
        return audioTrackList;
    }

    public void addAudioTrack(AudioTrackInfo audioTrack) {
        if (audioTrackList == null) {
            audioTrackList = new ArrayList<>();
        }
        // Tracks keep add order, which is the order getAudioTrackByTrackName searches.
        audioTrackList.add(audioTrack);
    }

    /** The track of that name ("track"); null when the video has none such. */
    public AudioTrackInfo getAudioTrackByTrackName(String trackName) {
        // The null test sits in the loop condition, so a video with no tracks falls straight
        // through to null.
        for (int i = 0; audioTrackList != null && i < audioTrackList.size(); i++) {
            // A track with a null name is passed over, and a null trackName matches nothing
            // because equals(null) is false. When two tracks share a name, the first one added
            // wins.
            if (audioTrackList.get(i).getAudioTrack() != null && audioTrackList.get(i).getAudioTrack().equals(trackName)) {
                return audioTrackList.get(i);
            }
        }
        return null;
    }

    public AudioTrackInfo getCurAudioTrack() {
        return curAudioTrack;
    }

    public void setCurAudioTrack(AudioTrackInfo curAudioTrack) {
        // Any track may be set, including null or one not in audioTrackList;
        // getAudioTrackByTrackName does not consult it.
        this.curAudioTrack = curAudioTrack;
    }

    /** Null when the video has no subtitle. */
    public ArrayList<SubTitle> getSubTitleList() {
        return subTitleList;
    }

    public void addSubTitle(SubTitle subTitle) {
        if (subTitleList == null) {
            subTitleList = new ArrayList<>();
        }
        // Subtitles keep add order, so getSubIndex returns the first one added when a language
        // appears twice.
        subTitleList.add(subTitle);
    }

    /** The subtitle in that language; null when the video has none such. */
    public SubTitle getSubIndex(String lang) {
        for (int i = 0; subTitleList != null && i < subTitleList.size(); i++) {
            // The same rules as the track lookup apply: null languages never match, and a null
            // lang finds nothing.
            if (subTitleList.get(i).getmLang() != null && subTitleList.get(i).getmLang().equals(lang)) {
                return subTitleList.get(i);
            }
        }
        return null;
    }

    public SubTitle getCurSubtitle() {
        return curSubtitle;
    }

    public void setCurSubtitle(SubTitle curSubtitle) {
        // Like setCurAudioTrack, this stores whatever is given, null included, without checking
        // subTitleList.
        this.curSubtitle = curSubtitle;
    }

    /** Seconds: the part of a preview the user may play. */
    public long getPrePlayStartPos() {
        return prePlayStartPos;
    }

    public void setPrePlayStartPos(long prePlayStartPos) {
        // Start and end are stored separately; nothing here keeps the start below the end.
        this.prePlayStartPos = prePlayStartPos;
    }

    public long getPrePlayEndPos() {
        return prePlayEndPos;
    }

    public void setPrePlayEndPos(long prePlayEndPos) {
        this.prePlayEndPos = prePlayEndPos;
    }

    /** The A/B test bucket the service put the user in; 0 for none. */
    public int getTestId() {
        return testId;
    }

    /** The logo's place in the picture as the service gives it ("ll"), read as the "logo" place. */
    public void setLlX(int x) {
        this.logoX = x;
    }

    public int getLogoX() {
        return logoX;
    }

    public void setLlY(int y) {
        this.logoY = y;
    }

    public int getLogoY() {
        return logoY;
    }

    public void setLlWidth(int width) {
        // Each setLl* method writes the field its getLogo* partner reads; width and height stay as
        // given and are not checked against the video size.
        this.logoWidth = width;
    }

    public int getLogoWidth() {
        return logoWidth;
    }

    public void setLlHeight(int height) {
        this.logoHeight = height;
    }

    public int getLogoHeight() {
        return logoHeight;
    }

    public void setLlShow(boolean show) {
        // setLlShow sets the flag that getLogoShow reads, which is false until set.
        this.logoShow = show;
    }

    public boolean getLogoShow() {
        return logoShow;
    }

    /** The CDN the play URL is on. */
    public int getCdnId() {
        return cdnId;
    }

    public void setCdnId(int cdnId) {
        this.cdnId = cdnId;
    }

    /** Null when the video has no logo. */
    public ArrayList<TVKLogo> getLogoList() {
        return logoList;
    }

    public void addLogo(TVKLogo logo) {
        if (logoList == null) {
            logoList = new ArrayList<>();
        }
        // Logos keep add order, and the list is made on the first add like the other lists.
        logoList.add(logo);
    }
}
