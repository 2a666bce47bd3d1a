package com.tencent.qqlive.multimedia.tvkcommon.utils;

import java.io.File;
import java.io.IOException;

/** File helpers. */
public class FileUtil {

    /**
     * Makes the file ready to be written: its folder exists and the file exists (an existing one
     * is kept, to be overwritten). False when that cannot be done.
     */
    public static boolean prepareFile(File file) {
        if (file == null) {
            return false;
        }
        File dir = file.getParentFile();
        // A bare name without a parent skips folder creation.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        try {
            // An existing file is not emptied here; whoever writes it overwrites the contents.
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            Logger.warn("MediaPlayerMgr[FileUtil]", "prepareFile " + file + ": " + e);
            return false;
        }
    }
}
