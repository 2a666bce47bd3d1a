/*
 * Holds one user's login fields with plain getters and setters. Every String starts as "" and the
 * login type as OTHERS, so a new KTTV_UserInfo, like the one ExampleActivity passes, never yields
 * null strings. cdnHttpHeader is the one field that stays null until set.
 */
package com.tencent.ktsdk.main.sdk_interface.player;

import java.util.Map;

/**
 * The TV app's user: its login, as the player passes it on to the video-info request.
 */
public class KTTV_UserInfo {

    public enum LOGINTYPE {
        OTHERS, LOGIN_QQ, LOGIN_WX
    }

    private String uin = "";
    private String loginCookie = "";
    private String openId = "";
    private String accessToken = "";
    private String oauthConsumeKey = "";
    private String pf = "";
    private LOGINTYPE logintype = LOGINTYPE.OTHERS;
    private String vuserId = "";
    private String wxOpenID = "";
    private boolean isVip = false;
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
     * openId, accessToken, oauthConsumeKey and pf have no setters of their own. All four are set
     * together here, so changing one means passing the other three again.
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

    public LOGINTYPE getLogintype() {
        return logintype;
    }

    public void setLogintype(LOGINTYPE logintype) {
        this.logintype = logintype;
    }

    public String getVuserId() {
        return vuserId;
    }

    public void setVuserId(String vuserId) {
        this.vuserId = vuserId;
    }

    /**
     * The field is wxOpenID, but its getter and setter use the name Wx_openID.
     */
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
     * Stores the caller's map itself, with no copy.
     */
    public void setCdnHttpHeader(Map<String, String> cdnHttpHeader) {
        this.cdnHttpHeader = cdnHttpHeader;
    }
}
