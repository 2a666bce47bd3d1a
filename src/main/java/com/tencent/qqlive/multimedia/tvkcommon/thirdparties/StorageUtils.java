package com.tencent.qqlive.multimedia.tvkcommon.thirdparties;

import android.content.Context;

import java.io.File;

/** Where the SDK keeps its files on the device. */
public class StorageUtils {

    /** The app's private files directory. */
    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }
}
