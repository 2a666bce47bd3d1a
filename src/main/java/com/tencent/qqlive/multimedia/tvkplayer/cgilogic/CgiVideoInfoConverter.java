package com.tencent.qqlive.multimedia.tvkplayer.cgilogic;

import android.text.TextUtils;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.aidl.TVKCGIVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.logic.DefinitionNameMapper;

/** Turns the video info the download proxy parsed itself into the player's TVKVideoInfo. */
public class CgiVideoInfoConverter {

    /** Null when the proxy's info names no video or no address to play it from. */
    public static TVKVideoInfo convert(TVKCGIVideoInfo cgiInfo) {
        // Checked first so that get(0) below cannot fail on an empty list; cgiInfo itself must not
        // be null.
        if (TextUtils.isEmpty(cgiInfo.vid) || cgiInfo.urls == null || cgiInfo.urls.isEmpty()) {
            return null;
        }
        TVKVideoInfo info = new TVKVideoInfo();
        info.setVid(cgiInfo.vid);
        info.setTitle(cgiInfo.title);
        info.setDuration(cgiInfo.duration);
        info.setFileName(cgiInfo.fileName);
        TVKNetVideoInfo.DefnInfo definition = new TVKNetVideoInfo.DefnInfo();
        definition.setDefn(cgiInfo.definition);
        definition.setDefnName(DefinitionNameMapper.getDisplayName(cgiInfo.definition));
        info.setCurDefinition(definition);
        // The single definition is both the current one and the only one listed.
        info.addDefinition(definition);
        // The first URL plays and the rest become backups: ["a","b","c"] gives play "a" and
        // backups ["b","c"]; a single URL gives an empty backup array.
        info.setPlayUrl(cgiInfo.urls.get(0));
        info.setBackupUrls(cgiInfo.urls.subList(1, cgiInfo.urls.size()).toArray(new String[0]));
        return info;
    }
}
