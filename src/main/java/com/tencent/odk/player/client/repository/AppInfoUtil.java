package com.tencent.odk.player.client.repository;

import android.content.Context;

/**
 * The app's own package details.
 */
public class AppInfoUtil {

    /** The versionName of the app's package, "" when it has none. */
    public static String getAppVersion(Context context) {
        try {
            // Any failure gives the same "" as a package with no versionName, for example when the
            // package cannot be found.
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (Exception e) {
            return "";
        }
    }
}
