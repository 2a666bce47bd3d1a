package com.tencent.qqlive.moduleupdate.logging;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;

/**
 * The module updater's log: each line names its source file and an Android log priority (3 debug,
 * 4 info, 5 warn, 6 error) and goes to the SDK's Logger as "tag[file]".
 */
public class UpdateLogger {

    public static void log(String fileName, int line, int level, String tag, String msg) {
        String fullTag = tag + "[" + fileName + "]";
        // Above 6 goes out as an error, and 3 or below (verbose too) as debug, so only a level of
        // exactly 4 reaches info.
        if (level >= 6) {
            Logger.error(fullTag, msg);
        } else if (level == 5) {
            Logger.warn(fullTag, msg);
        } else if (level <= 3) {
            Logger.debug(fullTag, msg);
        } else {
            Logger.info(fullTag, msg);
        }
    }
}
