/*
 * Classifies video definitions by a per-definition flag read from the def_control_cfg local
 * config, and writes matching pay parameters into player video info. getDefinitionFlag loads each
 * flag on first use into a static cache. isPayDefinition (flag 2) and isVipDefinition (flag 1)
 * read that cache, and refreshDefControlConfig reloads all eight cached flags at once.
 * setDefPayParam combines that classification with the caller's force flag and the play type to
 * choose request parameters for both a KTTV and a TVK video info object.
 */
package com.tencent.ktsdk.mediaplayer;

import android.text.TextUtils;

import com.tencent.ktsdk.common.localconfig.AllLocalConfigMng;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_PlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;

import java.util.Arrays;
import java.util.List;

/**
 * 视频清晰度工具类
 */
public class PlayDefinitionUtils {

    /**
     * Names accepted by isValidDefinition besides auto; msd is valid but has no cache and no
     * config lookup, so its flag is always -1.
     */
    public static final List<String> DEFINITION_NAMES = Arrays.asList(
            "imax", "dolby", "hdr10",
            "uhd", "fhd", "shd",
            "hd", "sd", "msd");

    /**
     * -1 means not loaded yet; a config read that itself yields -1 leaves the cache unloaded, so
     * that definition is read again on the next lookup.
     */
    private static int imaxCache = -1;
    private static int hdr10Cache = -1;
    private static int dolbyCache = -1;
    private static int uhdCache = -1;
    private static int fhdCache = -1;
    private static int shdCache = -1;
    private static int hdCache = -1;
    private static int sdCache = -1;

    /**
     * 是否是一个合法的清晰度
     */
    public static boolean isValidDefinition(String def) {
        // Null or empty input is rejected first; matching is exact and case-sensitive, so HD or
        // Auto fail.
        return !TextUtils.isEmpty(def) && (TextUtils.equals(def, "auto") || DEFINITION_NAMES.contains(def));
    }

    /**
     * 是否属于付费清晰度(权益配置值为2)
     */
    public static boolean isPayDefinition(String definition) {
        int definitionFlag = getDefinitionFlag(definition);
        return 2 == definitionFlag;
    }

    /**
     * 是否属于VIP清晰度(权益配置值为1)
     */
    public static boolean isVipDefinition(String definition) {
        int definitionFlag = getDefinitionFlag(definition);
        return 1 == definitionFlag;
    }

    /**
     * 获取指定清晰度的权益配置属性，首次读取后缓存
     */
    private static int getDefinitionFlag(String definition) {
        // Invalid names return -1 here, before the switch, which would otherwise throw
        // NullPointerException on a null string.
        boolean isIntellAccess = isValidDefinition(definition);
        if (!isIntellAccess) {
            return -1;
        }

        int flag = -1;
        // auto and msd pass validation but reach the default branch, so flag stays -1 and they
        // count as neither pay nor VIP.
        switch (definition) {
            case "imax":
                if (imaxCache == -1) {
                    // The three premium definitions pass 2 to the config lookup while uhd and
                    // below pass 0, and the result is cached as is; for example, imax reading 2
                    // makes it a pay definition, and uhd reading 1 makes it a VIP definition.
                    imaxCache = AllLocalConfigMng.getIntCommonCfgWithFlag("def_control_cfg", "imax", 2);
                }
                flag = imaxCache;
                break;
            case "hdr10":
                if (hdr10Cache == -1) {
                    hdr10Cache = AllLocalConfigMng.getIntCommonCfgWithFlag("def_control_cfg", "hdr10", 2);
                }
                flag = hdr10Cache;
                break;
            case "dolby":
                if (dolbyCache == -1) {
                    dolbyCache = AllLocalConfigMng.getIntCommonCfgWithFlag("def_control_cfg", "dolby", 2);
                }
                flag = dolbyCache;
                break;
            case "uhd":
                if (uhdCache == -1) {
                    uhdCache = AllLocalConfigMng.getIntCommonCfgWithFlag("def_control_cfg", "uhd", 0);
                }
                flag = uhdCache;
                break;
            case "fhd":
                if (fhdCache == -1) {
                    fhdCache = AllLocalConfigMng.getIntCommonCfgWithFlag("def_control_cfg", "fhd", 0);
                }
                flag = fhdCache;
                break;
            case "shd":
                if (shdCache == -1) {
                    shdCache = AllLocalConfigMng.getIntCommonCfgWithFlag("def_control_cfg", "shd", 0);
                }
                flag = shdCache;
                break;
            case "hd":
                if (hdCache == -1) {
                    hdCache = AllLocalConfigMng.getIntCommonCfgWithFlag("def_control_cfg", "hd", 0);
                }
                flag = hdCache;
                break;
            case "sd":
                if (sdCache == -1) {
                    sdCache = AllLocalConfigMng.getIntCommonCfgWithFlag("def_control_cfg", "sd", 0);
                }
                flag = sdCache;
                break;
            default:
        }
        return flag;
    }

    public static void refreshDefControlConfig() {
        // Reads unconditionally and overwrites the caches, so a config change becomes visible only
        // after this call or before a definition's first lookup.
        imaxCache = AllLocalConfigMng.getIntCommonCfgWithFlag("def_control_cfg", "imax", 2);
        hdr10Cache = AllLocalConfigMng.getIntCommonCfgWithFlag("def_control_cfg", "hdr10", 2);
        dolbyCache = AllLocalConfigMng.getIntCommonCfgWithFlag("def_control_cfg", "dolby", 2);
        uhdCache = AllLocalConfigMng.getIntCommonCfgWithFlag("def_control_cfg", "uhd", 0);
        fhdCache = AllLocalConfigMng.getIntCommonCfgWithFlag("def_control_cfg", "fhd", 0);
        shdCache = AllLocalConfigMng.getIntCommonCfgWithFlag("def_control_cfg", "shd", 0);
        hdCache = AllLocalConfigMng.getIntCommonCfgWithFlag("def_control_cfg", "hd", 0);
        sdCache = AllLocalConfigMng.getIntCommonCfgWithFlag("def_control_cfg", "sd", 0);
        TVCommonLog.i("PlayDefinitionUtils", "### refreshDefControlAfterCfg: sd:" + sdCache + ", hd:" + hdCache
                + ", shd:" + shdCache + ", fhd:" + fhdCache + ", 4k:" + uhdCache
                + ", dolby:" + dolbyCache + ", hdr10:" + hdr10Cache + ", imax:" + imaxCache);
    }

    /**
     * 设置选择清晰度时的付费相关参数
     */
    public static void setDefPayParam(KTTV_PlayerVideoInfo locInfo, TVKPlayerVideoInfo remoteInfo, boolean isForceDef, String selectDef) {
        // 付费或VIP清晰度，且未指定isForceDef时为true
        boolean isForceDefinition;
        // True only for a pay or VIP definition when isForceDef is false; e.g. fhd with flag 1 and
        // isForceDef false gives true, while the same call with isForceDef true, or selectDef msd,
        // gives false.
        if ((isPayDefinition(selectDef) || isVipDefinition(selectDef)) && !isForceDef) {
            isForceDefinition = true;
        } else {
            isForceDefinition = false;
        }
        // Shared by both blocks below and never reset, so a locInfo with play type 1 makes
        // remoteInfo receive the live parameters too, whatever its own play type.
        boolean isLive = false;

        if (locInfo != null) {
            // Play type 1 selects the live parameter set; any other value is treated as non-live.
            if (1 == locInfo.getPlayType()) {
                isLive = true;
            }
            if (!isLive) {
                // 非直播
                locInfo.addExtraRequestParamsMap("defnpayver", "7");
                // Non-live requests carry fhdswitch 1 when isForceDefinition is true and 0
                // otherwise; live requests carry defauto with the opposite values, 0 when true and
                // 1 otherwise.
                if (isForceDefinition) {
                    locInfo.addExtraRequestParamsMap("fhdswitch", "1");
                } else {
                    locInfo.addExtraRequestParamsMap("fhdswitch", "0");
                }
            } else {
                // 直播
                locInfo.addExtraRequestParamsMap("defnpayver", "3");
                if (isForceDefinition) {
                    locInfo.addExtraRequestParamsMap("defauto", "0");
                } else {
                    locInfo.addExtraRequestParamsMap("defauto", "1");
                }
            }
        }
        // remoteInfo gets the same keys and values by the same rules, so either argument may be
        // null and the other is still filled.
        if (remoteInfo != null) {
            if (1 == remoteInfo.getPlayType()) {
                isLive = true;
            }
            if (!isLive) {
                // 非直播
                remoteInfo.addExtraRequestParamsMap("defnpayver", "7");
                if (isForceDefinition) {
                    remoteInfo.addExtraRequestParamsMap("fhdswitch", "1");
                } else {
                    remoteInfo.addExtraRequestParamsMap("fhdswitch", "0");
                }
            } else {
                // 直播
                remoteInfo.addExtraRequestParamsMap("defnpayver", "3");
                if (isForceDefinition) {
                    remoteInfo.addExtraRequestParamsMap("defauto", "0");
                } else {
                    remoteInfo.addExtraRequestParamsMap("defauto", "1");
                }
            }
        }
        // Logs the final isLive, which reflects remoteInfo's play type when locInfo was null or
        // non-live.
        TVCommonLog.i("PlayDefinitionUtils", "### setDefPayParam isForceDef: " + isForceDefinition + ", isLive: " + isLive + ", def: " + selectDef);
    }

}
