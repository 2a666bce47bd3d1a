package com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live;

import android.content.Context;
import android.net.Uri;

import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.BaseInfo;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;

/** Makes the live-info requester and the URL the player opens a live stream with. */
public class LiveRequestFactory {

    /**
     * Each call gives a new LivePlayer with its own callback and running ids. The ids still come
     * from one shared counter.
     */
    public static LivePlayer create(Context context) {
        return new LivePlayer();
    }

    /** The live URL with sdtfrom and guid added, as the on-demand play URLs carry them. */
    public static String convertUrl(String url) {
        // Null or empty is returned as is, with nothing added.
        if (url == null || url.isEmpty()) {
            return url;
        }
        // Appends even when the URL already carries sdtfrom or guid, so they may appear twice.
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("sdtfrom", BaseInfo.getSdtfrom())
                .appendQueryParameter("guid", TVKCommParams.getStaGuid())
                .build().toString();
    }
}
