/*
 * A plain record of one offered update; its fields all start as "", so reading a field never
 * yields null unless a setter was handed null, and nothing here checks the values.
 */
package com.tencent.qqlive.moduleupdate;

/** One update the service offers: the module, its new version, the zip's URL and MD5. */
public class ModuleInfo {
    private String url = "";
    private String name = "";
    private String version = "";
    /**
     * Kept as text exactly as given; no case folding or format check is done here.
     */
    private String md5 = "";
    private String ret = "";

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setRet(String ret) {
        this.ret = ret;
    }
}
