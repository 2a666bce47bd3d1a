/*
 * Copies one JCE video-info answer into a TVKVideoInfo, one method per list of the answer. The
 * methods share nothing but the target info and need no set order; the selected definition and
 * audio track are both set current and added to their lists.
 */
package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.text.TextUtils;

import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;
import com.tencent.qqlive.ona.protocol.jce.TVK_GetInfoResponse;

import java.util.ArrayList;

/** Fills a TVKVideoInfo from the video-info service's JCE answer. */
public class JceVideoInfoFiller {

    /** The first video of the answer: its id, title, duration, file and addresses. */
    public static void fillVideoList(TVKVideoInfo info, TVK_GetInfoResponse response) {
        // A missing or empty video list leaves info untouched.
        if (response.videoList == null || response.videoList.isEmpty()) {
            return;
        }
        // Only the first video is read; later entries are ignored.
        TVK_GetInfoResponse.VideoInfo video = response.videoList.get(0);
        info.setVid(video.vid);
        info.setTitle(video.title);
        info.setDuration((int) video.duration);
        info.setFileName(video.fileName);
        // Each address becomes a ReferUrl under its own list index, so the second address goes in
        // at index 1.
        for (int i = 0; i < video.urlList.size(); i++) {
            TVKVideoInfo.ReferUrl referUrl = new TVKVideoInfo.ReferUrl();
            referUrl.setUrl(video.urlList.get(i));
            info.addReferUrl(i, referUrl);
        }
    }

    /** The definitions; the selected one becomes the current definition. */
    public static void fillFormatList(TVKVideoInfo info, TVK_GetInfoResponse response) {
        for (TVK_GetInfoResponse.FormatInfo format : response.formatList) {
            TVKNetVideoInfo.DefnInfo defnInfo = new TVKNetVideoInfo.DefnInfo();
            defnInfo.setDefn(format.name);
            // TextUtils.isEmpty is true for null and for an empty string; either falls back to
            // DefinitionNameMapper's name for the definition key.
            defnInfo.setDefnName(TextUtils.isEmpty(format.cname)
                    ? DefinitionNameMapper.getDisplayName(format.name) : format.cname);
            defnInfo.setDefnId(format.id);
            defnInfo.setVip(format.vip);
            defnInfo.setFileSize(format.fileSize);
            // Only a flag of exactly 1 marks the selected format; when several carry it,
            // setCurDefinition is called for each in list order.
            if (format.selected == 1) {
                info.setCurDefinition(defnInfo);
            }
            info.addDefinition(defnInfo);
        }
    }

    /** The audio tracks; the selected one becomes the current track. */
    public static void fillAudioList(TVKVideoInfo info, TVK_GetInfoResponse response) {
        for (TVK_GetInfoResponse.AudioInfo audio : response.audioList) {
            TVKNetVideoInfo.AudioTrackInfo track = new TVKNetVideoInfo.AudioTrackInfo();
            track.setAudioTrack(audio.track);
            track.setAudioShowName(audio.name);
            track.setAudioType(audio.audioType);
            // The addresses are copied into a new ArrayList, so the track holds its own list, not
            // the answer's.
            track.setAudioUrlList(new ArrayList<>(audio.urlList));
            if (audio.selected == 1) {
                info.setCurAudioTrack(track);
            }
            info.addAudioTrack(track);
        }
    }

    /**
     * Each subtitle gets a one-element address list, its name and key id; no subtitle is made
     * current.
     */
    public static void fillSubtitleList(TVKVideoInfo info, TVK_GetInfoResponse response) {
        for (TVK_GetInfoResponse.SubtitleInfo subtitle : response.subtitleList) {
            TVKNetVideoInfo.SubTitle subTitle = new TVKNetVideoInfo.SubTitle();
            subTitle.setmName(subtitle.name);
            ArrayList<String> urls = new ArrayList<>();
            urls.add(subtitle.url);
            subTitle.setUrlList(urls);
            subTitle.setmKeyId(subtitle.keyId);
            info.addSubTitle(subTitle);
        }
    }
}
