/*
 * Sends a live stream's info request and turns the answer into a TVKLiveVideoInfo. startLivePlay
 * builds the URL from the host config's "live" host, the stream's vid, definition, format, dolby
 * flag, platform, guid, uin and any extra parameters, and sends it through HttpUtils. Each request
 * id stays in the running set until answer or stopPlay removes it, so each id is answered at most
 * once. The response listener parses the JSON into either a service failure or the stream's URLs,
 * definitions and logos, then hands it to answer, which calls succeed or fail by the error module.
 */
package com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live;

import android.net.Uri;
import android.text.TextUtils;

import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.BaseInfo;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.thirdparties.http.Response;
import com.tencent.qqlive.multimedia.tvkcommon.thirdparties.http.VolleyError;
import com.tencent.qqlive.multimedia.tvkcommon.utils.HttpUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.logic.DefinitionNameMapper;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.logo.TVKLogo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks the live-info service (the host config's "live" host) for a live stream's info and answers
 * through its LiveCallback with the request's id. A failure answers a TVKLiveVideoInfo that names
 * the failing module: 10000 the request (its code the HTTP status, -1 without a usable answer),
 * 10001 the service (its code the service's iretcode).
 */
public class LivePlayer {
    private static final String TAG = "MediaPlayerMgr[LivePlayer.java]";
    /**
     * Static, so ids are unique across every LivePlayer instance; the first is 1.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /** What a live-info request answers. */
    public interface LiveCallback {
        void onGetLiveInfoSucceed(int returnId, TVKLiveVideoInfo info);

        void onGetLiveInfoFailed(int returnId, TVKLiveVideoInfo info);
    }

    /**
     * Ids of requests still awaiting an answer; the synchronized wrapper lets startLivePlay,
     * stopPlay and the listeners add and remove from any thread.
     */
    private final Set<Integer> running = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Volatile so answer sees a callback set from another thread.
     */
    private volatile LiveCallback callback;

    public void setCallback(LiveCallback callback) {
        this.callback = callback;
    }

    public void setListener(LiveCallback callback) {
        setCallback(callback);
    }

    /**
     * Requests the info of the stream videoInfo names (its vid is the live id) in the definition
     * and stream format given; returns the request's id.
     */
    public int startLivePlay(TVKUserInfo userInfo, TVKPlayerVideoInfo videoInfo, String definition, int format,
                             boolean dolby) {
        final int id = NEXT_ID.getAndIncrement();
        Uri.Builder builder = Uri.parse(TVKCommParams.getHostConfigValue("live")).buildUpon()
                .appendQueryParameter("cnlid", videoInfo.getVid())
                .appendQueryParameter("defn", definition)
                .appendQueryParameter("stream", String.valueOf(format))
                .appendQueryParameter("dolby", dolby ? "1" : "0")
                .appendQueryParameter("platform", BaseInfo.getPlatform())
                .appendQueryParameter("guid", TVKCommParams.getStaGuid())
                .appendQueryParameter("uin", userInfo == null ? "" : userInfo.getUin());
        // Appended after the fixed parameters; Uri.Builder adds a second value for a key already
        // present rather than replacing it.
        for (Map.Entry<String, String> param : videoInfo.getExtraRequestParamsMap().entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        // Added before the request is sent, so an answer that arrives at once still finds its id.
        running.add(id);
        Logger.info(TAG, "startLivePlay, id: " + id + ", url: " + builder);
        HttpUtils.requestString(builder.build().toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String text) {
                TVKLiveVideoInfo info;
                try {
                    info = parse(new JSONObject(text));
                } catch (Exception e) {
                    Logger.error(TAG, "live info unreadable: " + e);
                    // Any throw in parse ends here as module 10000, code -1. That covers a body
                    // that is not JSON, a missing iretcode, a successful answer without playurl,
                    // and a format without defn.
                    info = failure(10000, -1);
                }
                answer(id, info);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // When Volley got no HTTP response, the code is -1; otherwise it is the HTTP
                // status, e.g. 404.
                answer(id, failure(10000, error.networkResponse == null ? -1 : error.networkResponse.statusCode));
            }
        });
        return id;
    }

    public int requestLiveInfo(TVKUserInfo userInfo, TVKPlayerVideoInfo videoInfo, String definition, int format,
                               boolean dolby) {
        return startLivePlay(userInfo, videoInfo, definition, format, dolby);
    }

    /** The request's answer, when it comes, is dropped. */
    public void stopPlay(int id) {
        // Once the id is gone, answer's remove returns false and no callback fires. The HTTP
        // request itself keeps running.
        running.remove(id);
    }

    private void answer(int id, TVKLiveVideoInfo info) {
        // Read once so the null check and the call use the same callback.
        LiveCallback target = callback;
        // remove is true only for the first answer of an id still running. The id is removed even
        // when no callback is set, so a callback set later never hears it.
        if (!running.remove(id) || target == null) {
            return;
        }
        // parse sets a module only on a service failure, so a parsed answer keeps the int default
        // 0 and counts as success.
        if (info.getErrorModule() == 0) {
            target.onGetLiveInfoSucceed(id, info);
        } else {
            target.onGetLiveInfoFailed(id, info);
        }
    }

    private static TVKLiveVideoInfo failure(int module, int code) {
        TVKLiveVideoInfo info = new TVKLiveVideoInfo();
        info.setErrorModule(module);
        info.setRetCode(code);
        return info;
    }

    private static TVKLiveVideoInfo parse(JSONObject json) throws Exception {
        TVKLiveVideoInfo info = new TVKLiveVideoInfo();
        // getInt throws when iretcode is absent, turning the answer into a request failure rather
        // than a service one.
        info.setRetCode(json.getInt("iretcode"));
        info.setIretDetailCode(json.optInt("iretdetailcode"));
        info.setErrInfo(json.optString("errinfo"));
        // A nonzero iretcode keeps the code, detail code and errinfo, marks module 10001 and skips
        // the URL and definition fields.
        if (info.getRetCode() != 0) {
            info.setErrorModule(10001);
            return info;
        }
        info.setVid(json.optString("cnlid"));
        info.setTitle(json.optString("title"));
        info.setPlayUrl(json.getString("playurl"));
        JSONArray backUrls = json.optJSONArray("backurl");
        // A missing backurl gives an empty array, so getBackupUrls is never null after a
        // successful parse.
        String[] backups = new String[backUrls == null ? 0 : backUrls.length()];
        for (int i = 0; i < backups.length; i++) {
            backups[i] = backUrls.getString(i);
        }
        info.setBackupUrls(backups);
        info.setIsPay(json.optInt("ispay"));
        info.setNeedPay(json.optInt("needpay"));
        info.setCdnId(json.optInt("cdnid"));
        info.setPrePlayTime(json.optInt("previewtime"));
        info.setSvrTick(json.optLong("svrtick"));
        JSONArray formats = json.optJSONArray("formats");
        for (int i = 0; formats != null && i < formats.length(); i++) {
            JSONObject format = formats.getJSONObject(i);
            TVKNetVideoInfo.DefnInfo defnInfo = new TVKNetVideoInfo.DefnInfo();
            defnInfo.setDefn(format.getString("defn"));
            String cname = format.optString("cname");
            // optString returns "" for a missing cname, so the mapper's display name for the defn
            // code is used then.
            defnInfo.setDefnName(TextUtils.isEmpty(cname) ? DefinitionNameMapper.getDisplayName(defnInfo.getDefn()) : cname);
            defnInfo.setDefnId(format.optInt("id"));
            defnInfo.setVip(format.optInt("vip"));
            // The format matching the top-level defn becomes current. With no match, the current
            // definition stays unset; with several, the last one wins.
            if (defnInfo.getDefn().equals(json.optString("defn"))) {
                info.setCurDefinition(defnInfo);
            }
            info.addDefinition(defnInfo);
        }
        JSONArray logos = json.optJSONArray("logo");
        for (int i = 0; logos != null && i < logos.length(); i++) {
            info.addLogo(parseLogo(logos.getJSONObject(i)));
        }
        JSONObject dlogo = json.optJSONObject("dlogo");
        if (dlogo != null) {
            TVKLiveVideoInfo.DynamicsLogo dynamicsLogo = new TVKLiveVideoInfo.DynamicsLogo();
            dynamicsLogo.setRunMode(dlogo.optInt("runmod"));
            dynamicsLogo.setDuration(dlogo.optInt("duration"));
            dynamicsLogo.setStart(dlogo.optInt("start"));
            dynamicsLogo.setRw(dlogo.optInt("rw"));
            dynamicsLogo.setRepeat(dlogo.optInt("repeat"));
            // Once dlogo exists, scenes and each scene's wi are required; a missing one throws and
            // fails the whole answer as 10000/-1.
            JSONArray scenes = dlogo.getJSONArray("scenes");
            for (int i = 0; i < scenes.length(); i++) {
                JSONObject scene = scenes.getJSONObject(i);
                TVKLiveVideoInfo.DynamicsLogo.Scenes item = new TVKLiveVideoInfo.DynamicsLogo.Scenes();
                item.setIn(scene.optInt("in"));
                item.setOut(scene.optInt("out"));
                item.setStart(scene.optInt("start"));
                item.setEnd(scene.optInt("end"));
                item.setLogo(parseLogo(scene.getJSONObject("wi")));
                dynamicsLogo.getScenes().add(item);
            }
            info.setDynamicsLogo(dynamicsLogo);
        }
        return info;
    }

    private static TVKLogo parseLogo(JSONObject json) {
        TVKLogo logo = new TVKLogo();
        logo.setId(json.optInt("id"));
        logo.setX(json.optInt("x"));
        logo.setY(json.optInt("y"));
        logo.setWidth(json.optInt("w"));
        logo.setHeight(json.optInt("h"));
        // Alpha defaults to 100 when "a" is absent. The other numbers default to 0 and the strings
        // to "", and every parsed logo is marked shown.
        logo.setAlpha(json.optInt("a", 100));
        logo.setMd5(json.optString("md5"));
        logo.setUrl(json.optString("url"));
        logo.setShow(true);
        return logo;
    }
}
