/*
 * Translates data between the KTTV SDK types and the TVK player types. User and playback request
 * info go from KTTV to TVK, and network video info comes back from TVK to KTTV. Each converter
 * builds a fresh target object and copies fields one by one. Maps are either copied entry by entry
 * through the target's add methods or handed over whole, depending on the field. toKTTVDefnInfo
 * converts both the current definition and each item of the definition list.
 */
package com.tencent.ktsdk.mediaplayer;

import com.tencent.ktsdk.main.sdk_interface.player.KTTV_NetVideoInfo;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_PlayerVideoInfo;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_UserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VideoInfoConverter {

    /**
     * userInfo must not be null; the open API fields go in through a single setOpenApi call, and
     * the login type goes through toTVKLoginType, which throws NullPointerException when
     * getLogintype returns null.
     */
    public static TVKUserInfo toTVKUserInfo(KTTV_UserInfo userInfo) {
        TVKUserInfo tvkUserInfo = new TVKUserInfo();
        tvkUserInfo.setUin(userInfo.getUin());
        tvkUserInfo.setLoginCookie(userInfo.getLoginCookie());
        tvkUserInfo.setOpenApi(userInfo.getOpenId(), userInfo.getAccessToken(), userInfo.getOauthConsumeKey(), userInfo.getPf());
        TVKUserInfo.LoginType loginType = toTVKLoginType(userInfo.getLogintype());
        tvkUserInfo.setLoginType(loginType);
        tvkUserInfo.setVUserId(userInfo.getVuserId());
        tvkUserInfo.setWx_openID(userInfo.getWx_openID());
        tvkUserInfo.setVip(userInfo.isVip());
        tvkUserInfo.setCdnHttpHeader(userInfo.getCdnHttpHeader());


        return tvkUserInfo;
    }

    /**
     * Maps OTHERS, LOGIN_QQ and LOGIN_WX to the same-named TVK constants; any other constant
     * reaches default and yields null, which is then passed to setLoginType.
     */
    private static TVKUserInfo.LoginType toTVKLoginType(KTTV_UserInfo.LOGINTYPE logintype) {
        TVKUserInfo.LoginType loginType = null;

        switch (logintype) {
            case OTHERS:
                loginType = TVKUserInfo.LoginType.OTHERS;
                break;

            case LOGIN_QQ:
                loginType = TVKUserInfo.LoginType.LOGIN_QQ;
                break;

            case LOGIN_WX:
                loginType = TVKUserInfo.LoginType.LOGIN_WX;
                break;

            default:
                break;
        }
        return loginType;
    }

    /**
     * playerVideoInfo must not be null; each of the four entry-by-entry loops below skips a null
     * source map, leaving that map on the target as the TVK constructor made it.
     */
    public static TVKPlayerVideoInfo toTVKPlayerVideoInfo(KTTV_PlayerVideoInfo playerVideoInfo) {
        TVKPlayerVideoInfo tvkPlayerVideoInfo = new TVKPlayerVideoInfo();
        tvkPlayerVideoInfo.setVid(playerVideoInfo.getVid());
        tvkPlayerVideoInfo.setCid(playerVideoInfo.getCid());
        tvkPlayerVideoInfo.setPlayType(playerVideoInfo.getPlayType());
        tvkPlayerVideoInfo.setNeedCharge(playerVideoInfo.isNeedCharge());
        Map<String, String> extraMap = playerVideoInfo.getExtraRequestParamsMap();
        // One iterator variable is reused across the four loops; each loop assigns a fresh
        // iterator before use.
        Iterator<Map.Entry<String, String>> reqItr = null;
        if (extraMap != null) {
            reqItr = extraMap.entrySet().iterator();
            Map.Entry<String, String> entry;
            while (reqItr.hasNext()) {
                entry = reqItr.next();
                tvkPlayerVideoInfo.addExtraRequestParamsMap(entry.getKey(), entry.getValue());
            }
        }
        Map<String, String> reqMap = playerVideoInfo.getAdRequestParamMap();
        if (reqMap != null) {
            reqItr = reqMap.entrySet().iterator();
            Map.Entry<String, String> entry;
            while (reqItr.hasNext()) {
                entry = reqItr.next();
                tvkPlayerVideoInfo.addAdRequestParamMap(entry.getKey(), entry.getValue());
            }
        }

        // Handed over as whole maps without a null check, unlike the entry-by-entry copies around
        // them.
        tvkPlayerVideoInfo.addReportInfoMap(playerVideoInfo.getReportInfoMap());
        tvkPlayerVideoInfo.addAdReportInfoMap(playerVideoInfo.getAdReportInfoMap());

        Map<String, String> cfgMap = playerVideoInfo.getConfigMap();
        Map.Entry<String, String> entry;
        if (cfgMap != null) {
            reqItr = cfgMap.entrySet().iterator();
            while (reqItr.hasNext()) {
                entry = reqItr.next();
                tvkPlayerVideoInfo.addConfigMap(entry.getKey(), entry.getValue());
            }
        }

        Map<String, String> extrainfoMap = playerVideoInfo.getProxyExtraMap();
        if (extrainfoMap != null) {
            reqItr = extrainfoMap.entrySet().iterator();
            while (reqItr.hasNext()) {
                entry = reqItr.next();
                tvkPlayerVideoInfo.addProxyExtraMap(entry.getKey(), entry.getValue());
            }
        }

        // Like the report maps, the ad params map and extra object are set in one call each with
        // whatever the getters return, null included.
        tvkPlayerVideoInfo.setAdParamsMap(playerVideoInfo.getAdParamsMap());

        tvkPlayerVideoInfo.setExtraObject(playerVideoInfo.getExtraObject());

        return tvkPlayerVideoInfo;
    }

    /**
     * netVideoInfo must not be null; a null current definition still yields a non-null, empty
     * DefnInfo from toKTTVDefnInfo.
     */
    public static KTTV_NetVideoInfo toKTTVNetVideoInfo(TVKNetVideoInfo netVideoInfo) {
        KTTV_NetVideoInfo kttvNetVideoInfo = new KTTV_NetVideoInfo();
        kttvNetVideoInfo.setCurDefinition(toKTTVDefnInfo(netVideoInfo.getCurDefinition()));

        ArrayList<TVKNetVideoInfo.DefnInfo> defnInfos = netVideoInfo.getDefinitionList();
        // A null definition list leaves the target's definition list as constructed.
        if (defnInfos != null) {
            Iterator<TVKNetVideoInfo.DefnInfo> defnItr = defnInfos.iterator();
            TVKNetVideoInfo.DefnInfo defnInfo;
            KTTV_NetVideoInfo.DefnInfo aDefnInfo;
            while (defnItr.hasNext()) {
                defnInfo = defnItr.next();
                aDefnInfo = toKTTVDefnInfo(defnInfo);
                //remove it first, so that it is replaced
                kttvNetVideoInfo.removeDefinition(aDefnInfo);
                kttvNetVideoInfo.addDefinition(aDefnInfo);
            }
        }

        kttvNetVideoInfo.setDanmuState(netVideoInfo.getDanmuState());
        kttvNetVideoInfo.setPrePlayTime(netVideoInfo.getPrePlayTime());
        kttvNetVideoInfo.setDuration(netVideoInfo.getDuration());
        kttvNetVideoInfo.setFileSize(netVideoInfo.getFileSize());
        kttvNetVideoInfo.setPayCh(netVideoInfo.getPayCh());
        kttvNetVideoInfo.setSt(netVideoInfo.getSt());
        kttvNetVideoInfo.setIsHevc(netVideoInfo.isHevc());
        kttvNetVideoInfo.setmPLString(netVideoInfo.getPLString());
        kttvNetVideoInfo.setmPLType(netVideoInfo.getPLType());
        kttvNetVideoInfo.setmLnk(netVideoInfo.getLnk());
        kttvNetVideoInfo.setSwhdcp(netVideoInfo.getSwhdcp());
        kttvNetVideoInfo.setmTitle(netVideoInfo.getTitle());
        kttvNetVideoInfo.setVid(netVideoInfo.getVid());
        kttvNetVideoInfo.setmExem(netVideoInfo.getExem());
        kttvNetVideoInfo.setWanIP(netVideoInfo.getWanIP());

        // Copied entry by entry with the integer keys kept; a null host map is skipped.
        HashMap<Integer, String> videoDownloadHostMap = netVideoInfo.getVideoDownloadHostMap();
        if (videoDownloadHostMap != null) {
            Iterator<Map.Entry<Integer, String>> iterator = videoDownloadHostMap.entrySet().iterator();
            Map.Entry<Integer, String> entry;
            while (iterator.hasNext()) {
                entry = iterator.next();
                kttvNetVideoInfo.addVideoDownloadHostItem(entry.getKey(), entry.getValue());
            }
        }

        kttvNetVideoInfo.setPrePlayCountPerDay(netVideoInfo.getPrePlayCountPerDay());
        kttvNetVideoInfo.setRestPrePlayCount(netVideoInfo.getRestPrePlayCount());
        kttvNetVideoInfo.setPay(netVideoInfo.getIsPay());
        kttvNetVideoInfo.setNeedPay(netVideoInfo.getNeedPay());

        kttvNetVideoInfo.setIretdetailcode(netVideoInfo.getIretDetailCode());
        kttvNetVideoInfo.setErrtitle(netVideoInfo.getErrtitle());
        kttvNetVideoInfo.setErrInfo(netVideoInfo.getErrInfo());
        kttvNetVideoInfo.setSubErrType(netVideoInfo.getSubErrType());
        kttvNetVideoInfo.setRetCode(netVideoInfo.getRetCode());
        kttvNetVideoInfo.setQueue_status(netVideoInfo.getQueueStatus());
        kttvNetVideoInfo.setQueue_rank(netVideoInfo.getQueueRank());
        kttvNetVideoInfo.setQueue_vip_jump(netVideoInfo.getQueueVipJump());
        kttvNetVideoInfo.setQueue_session_key(netVideoInfo.getQueueSessionKey());

        kttvNetVideoInfo.setmPlayBackStart(netVideoInfo.getPlayBackStart());
        kttvNetVideoInfo.setmPlayBackTime(netVideoInfo.getPlayBackTime());
        kttvNetVideoInfo.setmSvrTick(netVideoInfo.getSvrTick());

        return kttvNetVideoInfo;
    }

    /**
     * Returns a new object in every case; for null input, every field stays at the KTTV DefnInfo
     * defaults, so callers never receive null.
     */
    private static KTTV_NetVideoInfo.DefnInfo toKTTVDefnInfo(TVKNetVideoInfo.DefnInfo defnInfo) {
        KTTV_NetVideoInfo.DefnInfo aDefnInfo = new KTTV_NetVideoInfo.DefnInfo();
        if (defnInfo != null) {
            aDefnInfo.setmDefn(defnInfo.getDefn());
            aDefnInfo.setmDefnName(defnInfo.getDefnName());
            aDefnInfo.setVip(defnInfo.isVip());
            aDefnInfo.setmDefnId(defnInfo.getDefnId());
            aDefnInfo.setFileSize(defnInfo.getFileSize());
            aDefnInfo.setmFnName(defnInfo.getFnName());
            aDefnInfo.setmDefnRate(defnInfo.getDefnRate());
        }
        return aDefnInfo;
    }

}
