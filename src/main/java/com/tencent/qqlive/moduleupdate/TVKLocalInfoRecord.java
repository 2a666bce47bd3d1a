/*
 * Updater.checkModule makes one for a module it has not seen, with the app's version and every
 * file name mapped to that version. Updater.getModulePath treats the module as installed only
 * while updated is true and savePath is not empty.
 */
package com.tencent.qqlive.moduleupdate;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One module in the local config: its version, its files, and once an update is installed, the
 * folder it was unpacked into.
 */
public class TVKLocalInfoRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Fields start as "" and false, so a fresh record reads as not installed and getModulePath
     * returns "" for it.
     */
    private String version = "";
    private int totalLength;
    private String savePath = "";
    private String moduleFolderName = "";
    private boolean updated;
    private Map<String, TVKLocalFileInfo> fileInfos = new HashMap<>();

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setTotalLength(int totalLength) {
        this.totalLength = totalLength;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public void setModuleFolderName(String moduleFolderName) {
        this.moduleFolderName = moduleFolderName;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public Map<String, TVKLocalFileInfo> getFileInfos() {
        return fileInfos;
    }

    /**
     * Keeps the given map itself; checkModule passes a new HashMap that it owns.
     */
    public void setFileInfos(Map<String, TVKLocalFileInfo> fileInfos) {
        this.fileInfos = fileInfos;
    }
}
