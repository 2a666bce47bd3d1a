package com.tencent.ktsdk.mediaplayer;

import android.text.TextUtils;

import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_PlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Adds the player request parameters the shell configures (its "play_request_param" JSON object)
 * to the video-info request.
 */
class PlayParamsHelper {

    static void applyPlayerParams(KTTV_PlayerVideoInfo locInfo, TVKPlayerVideoInfo remoteInfo) {
        applyShellParams("play_request_param", locInfo, remoteInfo);
    }

    /** Copies each entry of the shell's JSON object under the key onto the given infos. */
    static void applyShellParams(String key, KTTV_PlayerVideoInfo locInfo, TVKPlayerVideoInfo remoteInfo) {
        // An unset or empty value returns here and adds nothing.
        String config = CommonShellAPI.getStringForKey(key, "");
        if (TextUtils.isEmpty(config)) {
            return;
        }
        try {
            // Malformed JSON throws here, before any entry is added, and is only logged.
            JSONObject params = new JSONObject(config);
            Iterator<String> names = params.keys();
            while (names.hasNext()) {
                String name = names.next();
                // optString turns numbers and booleans into text, so {"a":1} adds a with the value
                // "1".
                String value = params.optString(name);
                // Either info may be null, and each one that is not gets every entry. In locInfo,
                // a name already present has its value replaced.
                if (locInfo != null) {
                    locInfo.addExtraRequestParamsMap(name, value);
                }
                if (remoteInfo != null) {
                    remoteInfo.addExtraRequestParamsMap(name, value);
                }
            }
        } catch (Exception e) {
            TVCommonLog.e("PlayParamsHelper", "### bad " + key + ": " + e.toString());
        }
    }
}
