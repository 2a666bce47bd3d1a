/*
 * Stand-in for the TV app shell's plug-in data: the QUA string that names this plug-in's build
 * and the device in requests.
 */
package com.tencent.ktsdk.common.common;

import android.content.Context;
import android.os.Build;

import com.tencent.ktsdk.mediaplayer.KTTV_SDKMgrInstance;

public class CommonSdkData {

    public static String getPluginQUA(Context context) {
        return "QV=1&VN=" + KTTV_SDKMgrInstance.getVersion() + "&PT=" + CommonShellAPI.getStringForKey("pt", "")
                + "&MD=" + Build.MODEL + "&SDK=" + Build.VERSION.SDK_INT;
    }
}
