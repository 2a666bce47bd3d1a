/*
 * Stand-in for the TV app shell's stat SDK: it builds the report string the player carries,
 * from the shell's page values and the loop flag.
 */
package com.tencent.ktsdk.report;

import com.tencent.ktsdk.common.common.CommonShellAPI;

import org.json.JSONObject;

public class KtcpMtaSdk {

    public static String getPlayerReportString(String page, String module, String action, String vodLoop) {
        try {
            JSONObject json = new JSONObject();
            json.put("page", page);
            json.put("module", module);
            json.put("action", action);
            json.put("vod_loop_flag", vodLoop == null ? "" : vodLoop);
            json.put("guid", CommonShellAPI.getGuid());
            return json.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
