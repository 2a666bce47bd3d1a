package com.tencent.qqlive.multimedia.tvkplayer.cgilogic;

import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.logo.TVKLogo;

import java.util.ArrayList;

/** The video info of an on-demand video: what TVKNetVideoInfo says plus how it is delivered. */
public class TVKVideoInfo extends TVKNetVideoInfo {
    private int drm;
    private int enc;
    private int downloadType;
    private int vodType;
    private int cdnId;
    private int status;
    private int limit;
    private Object playbackInfo;
    private String logoString;
    private AudioTrackInfo curAudioTrack;
    private final ArrayList<TVKLogo> logoList = new ArrayList<>();

    /** 0 none, 2 ChinaDRM, 5 Widevine. */
    public int getDrm() {
        return drm;
    }

    public void setDrm(int drm) {
        this.drm = drm;
    }

    public int getEnc() {
        return enc;
    }

    public void setEnc(int enc) {
        this.enc = enc;
    }

    /** How the media is delivered (dltype): 1 MP4, 3 and 8 HLS, 4 MP4 in clips. */
    public int getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(int downloadType) {
        this.downloadType = downloadType;
    }

    /** The stream type the reports give is the delivery type. */
    public int getStreamType() {
        return getDownloadType();
    }

    public int getVodType() {
        return vodType;
    }

    public int getCdnId() {
        return cdnId;
    }

    public int getStatus() {
        return status;
    }

    public int getLimit() {
        return limit;
    }

    /** The playback (pay) info of the answer; null when it carried none. */
    public Object getPlaybackInfo() {
        return playbackInfo;
    }

    public String getLogoString() {
        return logoString;
    }

    public ArrayList<TVKLogo> getLogoList() {
        return logoList;
    }

    public AudioTrackInfo getCurAudioTrack() {
        return curAudioTrack;
    }

    public void setCurAudioTrack(AudioTrackInfo curAudioTrack) {
        this.curAudioTrack = curAudioTrack;
    }

    private int videoWidth;
    private int videoHeight;

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void addLogo(TVKLogo logo) {
        logoList.add(logo);
    }
}
