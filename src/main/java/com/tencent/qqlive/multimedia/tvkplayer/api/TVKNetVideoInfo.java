package com.tencent.qqlive.multimedia.tvkplayer.api;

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
        private long fileSize;
        private String fnName;
        private String defnRate;
        private int videoCodec;
        private int hdr10EnHance;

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
    }

    /** One audio track of the video. */
    public static class AudioTrackInfo {
        private int audioType;
        private long audioPrePlayTime;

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
    }

    private DefnInfo curDefinition;
    private ArrayList<DefnInfo> definitionList = new ArrayList<>();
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

    public DefnInfo getCurDefinition() {
        return curDefinition;
    }

    public void setCurDefinition(DefnInfo curDefinition) {
        this.curDefinition = curDefinition;
    }

    public ArrayList<DefnInfo> getDefinitionList() {
        return definitionList;
    }

    public void addDefinition(DefnInfo defnInfo) {
        definitionList.add(defnInfo);
    }

    public HashMap<Integer, String> getVideoDownloadHostMap() {
        return videoDownloadHostMap;
    }

    public void addVideoDownloadHostItem(int index, String host) {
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

    public void setRestPrePlayCount(int restPrePlayCount) {
        this.restPrePlayCount = restPrePlayCount;
    }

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

    /** One subtitle of the video. */
    public static class SubTitle {
        private String mLang;
        private String mKeyId;
        private List<String> urlList;

        /** The subtitle's language ("ch", "eng"), which the video info names "name". */
        public String getmLang() {
            return mLang;
        }

        public void setmName(String name) {
            this.mLang = name;
        }

        public String getmKeyId() {
            return mKeyId;
        }

        public void setmKeyId(String keyId) {
            this.mKeyId = keyId;
        }

        public List<String> getUrlList() {
            return urlList;
        }

        public void setUrlList(List<String> urlList) {
            this.urlList = urlList;
        }
    }
}
