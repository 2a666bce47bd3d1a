/*
 * A plain holder for the viewer's login identity and the CDN headers. The app fills it through
 * setters and the request code reads it through getters, and nothing here checks or derives any
 * value.
 */
package com.tencent.qqlive.multimedia.tvkplayer.api;

import java.util.Map;

/**
 * Who is watching: the login the video-info request carries, and the CDN headers to send.
 */
public class TVKUserInfo {

    /**
     * OTHERS is the default that loginType starts with. Nothing here ties a login type to the
     * fields that must be filled for it.
     */
    public enum LoginType {
        OTHERS, LOGIN_QQ, LOGIN_WX
    }

    /**
     * The String fields start as "", so their getters return non-null unless a setter was given
     * null.
     */
    private String uin = "";
    private String loginCookie = "";
    private String openId = "";
    private String accessToken = "";
    private String oauthConsumeKey = "";
    private String pf = "";
    private LoginType loginType = LoginType.OTHERS;
    private String vUserId = "";
    private String wxOpenID = "";
    private boolean isVip = false;
    /**
     * Null until setCdnHttpHeader is called, so readers of getCdnHttpHeader must allow for null.
     */
    private Map<String, String> cdnHttpHeader;

    public String getUin() {
        return uin;
    }

    public void setUin(String uin) {
        this.uin = uin;
    }

    public String getLoginCookie() {
        return loginCookie;
    }

    public void setLoginCookie(String loginCookie) {
        this.loginCookie = loginCookie;
    }

    /**
     * The four open-API values can only be set together. A null argument overwrites its field with
     * null; the "" default is not restored.
     */
    public void setOpenApi(String openId, String accessToken, String oauthConsumeKey, String pf) {
        this.openId = openId;
        this.accessToken = accessToken;
        this.oauthConsumeKey = oauthConsumeKey;
        this.pf = pf;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getOauthConsumeKey() {
        return oauthConsumeKey;
    }

    public String getPf() {
        return pf;
    }

    public LoginType getLoginType() {
        return loginType;
    }

    public void setLoginType(LoginType loginType) {
        this.loginType = loginType;
    }

    public String getVUserId() {
        return vUserId;
    }

    public void setVUserId(String vUserId) {
        this.vUserId = vUserId;
    }

    public String getWx_openID() {
        return wxOpenID;
    }

    public void setWx_openID(String wxOpenID) {
        this.wxOpenID = wxOpenID;
    }

    public boolean isVip() {
        return isVip;
    }

    public void setVip(boolean vip) {
        isVip = vip;
    }

    public Map<String, String> getCdnHttpHeader() {
        return cdnHttpHeader;
    }

    /**
     * Keeps the caller's own map, not a copy, so later changes to it show through
     * getCdnHttpHeader.
     */
    public void setCdnHttpHeader(Map<String, String> cdnHttpHeader) {
        this.cdnHttpHeader = cdnHttpHeader;
    }
}
