package com.tencent.qqlive.moduleupdate;

import java.io.Serializable;

/** One file of a module in the local config (kept under its name): the version it belongs to. */
public class TVKLocalFileInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The module version this file belongs to. checkModule sets it to the version the app has.
     */
    private String version;

    public TVKLocalFileInfo(String version) {
        this.version = version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
