/*
 * Holds one video-info answer as plain mutable fields with getters and setters, plus a list of
 * definitions and a map of download hosts by index. Both collections start empty rather than null.
 * Their getters return the live objects, so a caller's changes through them show in this instance.
 * curDefinition and every String field stay null, and every number stays zero, until set.
 * addDefinition appends without checking names, so to replace a definition call removeDefinition
 * first and then addDefinition.
 */
package com.tencent.ktsdk.main.sdk_interface.player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The video-info answer as the TV app sees it.
 */
public class KTTV_NetVideoInfo {

    /**
     * One definition entry. Its mDefn string is what removeDefinition matches on, and its fileSize
     * is kept apart from the outer fileSize.
     */
    public static class DefnInfo {
        /**
         * All seven fields stay null, false or 0 until a setter runs, and the setters store values
         * as given.
         */
        private String mDefn;
        private String mDefnName;
        private boolean vip;
        private int mDefnId;
        /**
         * A long, so sizes above Integer.MAX_VALUE fit.
         */
        private long fileSize;
        private String mFnName;
        private String mDefnRate;

        public String getmDefn() {
            return mDefn;
        }

        public void setmDefn(String mDefn) {
            this.mDefn = mDefn;
        }

        public String getmDefnName() {
            return mDefnName;
        }

        public void setmDefnName(String mDefnName) {
            this.mDefnName = mDefnName;
        }

        public boolean isVip() {
            return vip;
        }

        public void setVip(boolean vip) {
            this.vip = vip;
        }

        public int getmDefnId() {
            return mDefnId;
        }

        public void setmDefnId(int mDefnId) {
            this.mDefnId = mDefnId;
        }

        public long getFileSize() {
            return fileSize;
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }

        public String getmFnName() {
            return mFnName;
        }

        public void setmFnName(String mFnName) {
            this.mFnName = mFnName;
        }

        public String getmDefnRate() {
            return mDefnRate;
        }

        public void setmDefnRate(String mDefnRate) {
            this.mDefnRate = mDefnRate;
        }
    }

    /**
     * Created here, and no setter replaces it, so getDefinitionList never returns null. Duplicate
     * names are allowed.
     */
    private ArrayList<DefnInfo> definitionList = new ArrayList<>();
    /**
     * Keyed by the int index. Adding an index that is already present overwrites its host.
     */
    private HashMap<Integer, String> videoDownloadHostMap = new HashMap<>();
    /**
     * Null until setCurDefinition runs. Nothing here ties it to an entry of definitionList.
     */
    private DefnInfo curDefinition;
    private int danmuState;
    private int prePlayTime;
    /**
     * duration is an int while fileSize is a long. No setter checks ranges, so negative values are
     * kept as given.
     */
    private int duration;
    private long fileSize;
    private int payCh;
    private int st;
    private boolean isHevc;
    private String mPLString;
    private int mPLType;
    private String mLnk;
    private int swhdcp;
    private String mTitle;
    private String vid;
    private int mExem;
    private String wanIP;
    private int prePlayCountPerDay;
    private int restPrePlayCount;
    private int pay;
    private int needPay;
    private int iretdetailcode;
    private String errtitle;
    private String errInfo;
    private int subErrType;
    /**
     * retCode, iretdetailcode and subErrType are separate ints. Each is 0 until set, so 0 cannot
     * be told apart from unset.
     */
    private int retCode;
    private int queue_status;
    private int queue_rank;
    private int queue_vip_jump;
    private String queue_session_key;
    /**
     * These three are longs, unlike the int duration and prePlayTime.
     */
    private long mPlayBackStart;
    private long mPlayBackTime;
    private long mSvrTick;

    /**
     * Returns the list itself, not a copy, so a caller's add or remove changes this answer.
     */
    public ArrayList<DefnInfo> getDefinitionList() {
        return definitionList;
    }

    /**
     * Appends even when an entry with the same mDefn is already there: adding hd twice leaves two
     * hd entries.
     */
    public void addDefinition(DefnInfo defnInfo) {
        definitionList.add(defnInfo);
    }

    /** Removes the definitions with the same name, so an added one replaces them. */
    public void removeDefinition(DefnInfo defnInfo) {
        // Uses the iterator's remove so that matches can be dropped while walking. Removing
        // through the list inside a for-each loop would throw ConcurrentModificationException.
        Iterator<DefnInfo> iterator = definitionList.iterator();
        while (iterator.hasNext()) {
            String defn = iterator.next().getmDefn();
            // A null-safe match on mDefn: a null name matches only null names. Every match goes,
            // so removing hd from [hd, sd, hd] leaves [sd]. A null defnInfo throws on a non-empty
            // list, because its getmDefn is called at each step; an empty list returns at once.
            if (defn == null ? defnInfo.getmDefn() == null : defn.equals(defnInfo.getmDefn())) {
                iterator.remove();
            }
        }
    }

    /**
     * Like getDefinitionList, returns the live map.
     */
    public HashMap<Integer, String> getVideoDownloadHostMap() {
        return videoDownloadHostMap;
    }

    /**
     * The int is boxed to an Integer key, and put replaces: adding (0, a) then (0, b) leaves only
     * b at 0.
     */
    public void addVideoDownloadHostItem(int index, String host) {
        videoDownloadHostMap.put(index, host);
    }

    public DefnInfo getCurDefinition() {
        return curDefinition;
    }

    public void setCurDefinition(DefnInfo curDefinition) {
        this.curDefinition = curDefinition;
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

    public boolean isHevc() {
        return isHevc;
    }

    /**
     * The setter is named setIsHevc while the getter is isHevc.
     */
    public void setIsHevc(boolean isHevc) {
        this.isHevc = isHevc;
    }

    public String getmPLString() {
        return mPLString;
    }

    public void setmPLString(String mPLString) {
        this.mPLString = mPLString;
    }

    public int getmPLType() {
        return mPLType;
    }

    public void setmPLType(int mPLType) {
        this.mPLType = mPLType;
    }

    public String getmLnk() {
        return mLnk;
    }

    public void setmLnk(String mLnk) {
        this.mLnk = mLnk;
    }

    public int getSwhdcp() {
        return swhdcp;
    }

    public void setSwhdcp(int swhdcp) {
        this.swhdcp = swhdcp;
    }

    public String getmTitle() {
        return mTitle;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public int getmExem() {
        return mExem;
    }

    public void setmExem(int mExem) {
        this.mExem = mExem;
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

    public int getPay() {
        return pay;
    }

    public void setPay(int pay) {
        this.pay = pay;
    }

    public int getNeedPay() {
        return needPay;
    }

    public void setNeedPay(int needPay) {
        this.needPay = needPay;
    }

    public int getIretdetailcode() {
        return iretdetailcode;
    }

    public void setIretdetailcode(int iretdetailcode) {
        this.iretdetailcode = iretdetailcode;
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

    public int getQueue_status() {
        return queue_status;
    }

    public void setQueue_status(int queue_status) {
        this.queue_status = queue_status;
    }

    public int getQueue_rank() {
        return queue_rank;
    }

    public void setQueue_rank(int queue_rank) {
        this.queue_rank = queue_rank;
    }

    public int getQueue_vip_jump() {
        return queue_vip_jump;
    }

    public void setQueue_vip_jump(int queue_vip_jump) {
        this.queue_vip_jump = queue_vip_jump;
    }

    public String getQueue_session_key() {
        return queue_session_key;
    }

    public void setQueue_session_key(String queue_session_key) {
        this.queue_session_key = queue_session_key;
    }

    public long getmPlayBackStart() {
        return mPlayBackStart;
    }

    public void setmPlayBackStart(long mPlayBackStart) {
        this.mPlayBackStart = mPlayBackStart;
    }

    public long getmPlayBackTime() {
        return mPlayBackTime;
    }

    public void setmPlayBackTime(long mPlayBackTime) {
        this.mPlayBackTime = mPlayBackTime;
    }

    public long getmSvrTick() {
        return mSvrTick;
    }

    public void setmSvrTick(long mSvrTick) {
        this.mSvrTick = mSvrTick;
    }
}
