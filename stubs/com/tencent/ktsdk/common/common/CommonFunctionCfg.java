/*
 * Stand-in for the TV app shell's function switches ("support_play_speed" value).
 */
package com.tencent.ktsdk.common.common;

public class CommonFunctionCfg {

    public static boolean isSupportPlaySpeed() {
        return CommonShellAPI.getIntForKey("support_play_speed", 0) == 1;
    }
}
