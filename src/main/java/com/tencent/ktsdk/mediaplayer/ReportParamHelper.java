package com.tencent.ktsdk.mediaplayer;

import android.content.Context;

import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_PlayerVideoInfo;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_UserInfo;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;

/**
 * Report values the wrapper adds to a play request.
 */
class ReportParamHelper {

    /** A video the app marks as charged is played as a pay video. */
    static boolean isPayVideo(KTTV_PlayerVideoInfo playerVideoInfo) {
        // A null info counts as not paid.
        return playerVideoInfo != null && playerVideoInfo.isNeedCharge();
    }

    /** The host app's version code, 0 when it cannot be read. */
    static int getVersionCode() {
        try {
            Context context = UniSDKShell.getContext();
            // Any failure, including a null context, falls through to 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The user's uin goes with the SDK's reports. */
    static void reportUserInfo(KTTV_UserInfo userInfo) {
        // A null user leaves the QQ value that was set before unchanged.
        if (userInfo != null) {
            TVKCommParams.setQQ(userInfo.getUin());
        }
    }

    /** Cuts the report to at most maxLength characters. */
    static String truncateReport(String report, int maxLength) {
        // A null report stays null. For example, ("abcdef", 4) gives "abcd". A negative maxLength
        // makes substring throw.
        if (report != null && report.length() > maxLength) {
            return report.substring(0, maxLength);
        }
        return report;
    }
}
