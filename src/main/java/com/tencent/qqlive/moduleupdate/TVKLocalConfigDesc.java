/*
 * Serialized to and from the config file. Updater.init copies its records into the manager's
 * module records when the file loads and validates, and otherwise swaps in a new empty one.
 */
package com.tencent.qqlive.moduleupdate;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The local config file's content: the device it was written on (checked when it is read back)
 * and the record of each module.
 */
public class TVKLocalConfigDesc implements Serializable {
    /**
     * Fixed at 1; changing it makes Java serialization reject config files that were already
     * written.
     */
    private static final long serialVersionUID = 1L;

    private String platform;
    private String osVersion;
    private String deviceModel;
    private String configPath;
    private String configVersion;
    private final HashMap<String, TVKLocalInfoRecord> localInfoRecords = new HashMap<>();

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    /**
     * Returns the live map, not a copy, so changes made through it change this object.
     */
    public Map<String, TVKLocalInfoRecord> getLocalInfoRecords() {
        return localInfoRecords;
    }

    /**
     * Empties only the module records; the device fields and the config version stay.
     */
    public void clear() {
        localInfoRecords.clear();
    }
}
