/*
 * Builds a new ParamsBuilder holding device, app and player identity fields plus the current time.
 * Each call reads every value again from CpuUtils, BaseInfo and TVKCommParams.
 */
package com.tencent.qqlive.multimedia.tvkplayer.report;

import android.os.Build;

import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.BaseInfo;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.utils.CpuUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamsBuilder;

public class CommonReportParams {
    public static ParamsBuilder build() {
        ParamsBuilder params = new ParamsBuilder();

        // Every field is put without checks, even when empty or null; here app_ver is the host app
        // version and the player version goes under play_ver.
        params.put("imei", CpuUtils.getImei(TVKCommParams.getApplicationContext()));
        params.put("imsi", CpuUtils.getImsi(TVKCommParams.getApplicationContext()));
        params.put("mac", CpuUtils.getMac(TVKCommParams.getApplicationContext()));
        params.put("mcc", String.valueOf(CpuUtils.getMcc(TVKCommParams.getApplicationContext())));
        params.put("mnc", String.valueOf(CpuUtils.getMnc(TVKCommParams.getApplicationContext())));
        params.put("app_ver", CpuUtils.getAppVersion(TVKCommParams.getApplicationContext()));
        params.put("play_ver", BaseInfo.getPlayerVersion());
        params.put("devid", CpuUtils.getDeviceId(TVKCommParams.getApplicationContext()));
        params.put("biz_type", BaseInfo.getBizType());
        params.put("qq", TVKCommParams.getQQ());
        // devtype is always the fixed value 2.
        params.put("devtype", 2);
        params.put("os_ver", CpuUtils.getOsVersion());
        params.put("os_ver_int", Build.VERSION.SDK_INT);
        params.put("current_time", System.currentTimeMillis());
        params.put("guid", TVKCommParams.getStaGuid());
        params.put("app_package", CpuUtils.getAppPackageName());
        return params;
    }
}
