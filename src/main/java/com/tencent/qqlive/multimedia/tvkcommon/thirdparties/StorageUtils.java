package com.tencent.qqlive.multimedia.tvkcommon.thirdparties;

import android.content.Context;

import java.io.File;

/** Where the SDK keeps its files on the device. */
public class StorageUtils {

    /** The app's private files directory. */
    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }

    /** The file of that name in the folder of that name under the app's cache; null without one. */
    public static File getCacheFile(Context context, String folder, String name) {
        if (context == null || name == null) {
            return null;
        }
        File dir = new File(context.getCacheDir(), folder);
        // An existing folder is used as it is; mkdirs also makes missing parents. Null when the
        // folder cannot be made, for instance when a plain file has that name.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        // Only the path: the file itself is not created here (FileUtil.prepareFile does that).
        return new File(dir, name);
    }
}
