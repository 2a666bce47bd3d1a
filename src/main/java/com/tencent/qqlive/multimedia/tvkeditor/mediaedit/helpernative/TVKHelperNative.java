/*
 * Exposes one static query that asks the player core for information about a media file given as a
 * string and returns its string answer, after first confirming the player library is available.
 */
package com.tencent.qqlive.multimedia.tvkeditor.mediaedit.helpernative;

import com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative.TVKPlayerNativeWrapper;

public class TVKHelperNative {
    // The player core library's call; its stand-in TVKHelperNativeLib answers here.
    private static String getMediaInfo(String fileinfo) {
        return TVKHelperNativeLib.getMediaInfo(fileinfo);
    }

    public static String getMediaInfoHelper(String fileinfo) {
        String ret = "";
        try {
            if (!TVKPlayerNativeWrapper.isPlayerAvailable()) {
                throw new Exception("playercore so is not load");
            }

            ret = getMediaInfo(fileinfo);
        } catch (Throwable e) {
            // Any failure, including the availability check, becomes one new Exception. Its
            // message is the prefix joined directly to the cause's text, and only that text is
            // kept, not the cause object.
            throw sneakyThrow(new Exception("getMediaInfo has exception" + e.toString()));
        }
        return ret;
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
