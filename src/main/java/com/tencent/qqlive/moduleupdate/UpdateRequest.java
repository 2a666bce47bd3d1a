package com.tencent.qqlive.moduleupdate;

import com.tencent.qqlive.moduleupdate.logging.UpdateCallback;

/** One check for an update: the module, the version the app has, and who hears the outcome. */
public class UpdateRequest {
    private final String soName;
    /**
     * The version the app carries, as passed to Updater.checkModule.
     */
    private final String soVersion;
    /**
     * Stored as given, and may be null.
     */
    private final UpdateCallback callback;

    public UpdateRequest(String soName, String soVersion, UpdateCallback callback) {
        this.soName = soName;
        this.soVersion = soVersion;
        this.callback = callback;
    }

    public String getSoName() {
        return soName;
    }

    public String getSoVersion() {
        return soVersion;
    }

    public UpdateCallback getCallback() {
        return callback;
    }
}
