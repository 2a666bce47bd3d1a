package com.tencent.ktsdk.mediaplayer;

import com.tencent.ktsdk.main.sdk_interface.player.KTTV_PlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;

/**
 * Adds the definition request parameters the shell configures (its "def_request_param" JSON
 * object) to the video-info request.
 */
class DefinitionParamsHelper {

    /**
     * Works the same as the play parameters, but reads the "def_request_param" key. An empty value
     * or bad JSON adds nothing.
     */
    static void applyDefinitionParams(KTTV_PlayerVideoInfo locInfo, TVKPlayerVideoInfo remoteInfo) {
        PlayParamsHelper.applyShellParams("def_request_param", locInfo, remoteInfo);
    }
}
