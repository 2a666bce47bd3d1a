/*
 * A mutable holder of strings, each starting as "", so a value that was never set reads as empty
 * rather than null; the setters store what they are given without checks, null included.
 * Updater.init writes the directories, host, path, IMSI, market id, sdtfrom and build number
 * before it calls LocalConfigManager.fillBaseInfo.
 */
package com.tencent.qqlive.moduleupdate;

/**
 * What the update requests carry and where modules are kept: the update service's host and path,
 * the module and config directories (each ending with a separator), and the app, device and user
 * facts LocalConfigManager fills in.
 */
public class ModuleConfigParams {
    /**
     * Updater.init stores its cgiHost argument here unchanged, and its cgiPort is kept nowhere, so
     * a port the service needs has to be part of this string.
     */
    private String cgiHost = "";
    private String cgiPath = "";
    /**
     * Updater.init sets it to rootDir + separator + "moduleupdate" + separator, so a root of
     * "/data/app" gives "/data/app/moduleupdate/".
     */
    private String baseDir = "";
    /**
     * Set to baseDir + "config" + separator, e.g. "/data/app/moduleupdate/config/"; Updater.init
     * stores it only once the folder exists or was made, and when mkdirs fails it returns 263 with
     * both directories left unset.
     */
    private String configDirectory = "";
    private String appVersionName = "";
    /**
     * The package versionCode as decimal text, so 1234 becomes "1234"; it is "" when the package
     * lookup throws.
     */
    private String appVersionBuild = "";
    private String appId = "";
    private String sdkVersion = "";
    /**
     * Set from CpuUtils.getImsi on each init.
     */
    private String imsi = "";
    private String macAddress = "";
    private String cpuCoreCount = "";
    private String cpuFrequency = "";
    private String cpuArch = "";
    /**
     * Filled with String.valueOf of CpuUtils.getMarketId, so an int such as 5 is kept as "5".
     */
    private String marketId = "";
    private String randNum = "";
    private String modelName = "";
    private String osRelease = "";
    private String qq = "";
    private String deviceId = "";
    private String guid = "";
    private String platform = "";
    /**
     * Taken from BaseInfo.getSdtfrom at init.
     */
    private String sdtfrom = "";
    private String osVersion = "";
    private String deviceModel = "";
    private String networkType = "";
    private String clientType = "";
    private String requestType = "";
    private String hostPackageName = "";
    private String hostVersionName = "";

    public String getCgiHost() {
        return cgiHost;
    }

    public void setCgiHost(String cgiHost) {
        this.cgiHost = cgiHost;
    }

    public String getCgiPath() {
        return cgiPath;
    }

    /**
     * Stored as given; Updater.init passes its cgiPath argument without adding or checking a
     * leading slash.
     */
    public void setCgiPath(String cgiPath) {
        this.cgiPath = cgiPath;
    }

    public String getBaseDir() {
        return baseDir;
    }

    /**
     * No separator is added here; Updater.init passes a value that already ends with one.
     */
    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
    }

    public String getConfigDirectory() {
        return configDirectory;
    }

    public void setConfigDirectory(String configDirectory) {
        this.configDirectory = configDirectory;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public String getAppVersionBuild() {
        return appVersionBuild;
    }

    public void setAppVersionBuild(String appVersionBuild) {
        this.appVersionBuild = appVersionBuild;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getCpuCoreCount() {
        return cpuCoreCount;
    }

    public void setCpuCoreCount(String cpuCoreCount) {
        this.cpuCoreCount = cpuCoreCount;
    }

    public String getCpuFrequency() {
        return cpuFrequency;
    }

    public void setCpuFrequency(String cpuFrequency) {
        this.cpuFrequency = cpuFrequency;
    }

    public String getCpuArch() {
        return cpuArch;
    }

    public void setCpuArch(String cpuArch) {
        this.cpuArch = cpuArch;
    }

    public String getMarketId() {
        return marketId;
    }

    public void setMarketId(String marketId) {
        this.marketId = marketId;
    }

    public String getRandNum() {
        return randNum;
    }

    public void setRandNum(String randNum) {
        this.randNum = randNum;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getOsRelease() {
        return osRelease;
    }

    public void setOsRelease(String osRelease) {
        this.osRelease = osRelease;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getSdtfrom() {
        return sdtfrom;
    }

    public void setSdtfrom(String sdtfrom) {
        this.sdtfrom = sdtfrom;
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

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public void setHostPackageName(String hostPackageName) {
        this.hostPackageName = hostPackageName;
    }

    public void setHostVersionName(String hostVersionName) {
        this.hostVersionName = hostVersionName;
    }
}
