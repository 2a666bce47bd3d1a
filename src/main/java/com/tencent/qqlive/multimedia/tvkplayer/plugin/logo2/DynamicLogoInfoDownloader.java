/*
 * Fetches a dynamic logo description from one URL as a string and turns its JSON into
 * DynamicLogoInfo. The top level is an array of scene groups; each group may hold stream names and
 * a "scenes" array, and each scene a "wi" array of logos with position, size, alpha, md5 and image
 * url. download hands the response body to parseLogoInfo and reports the result through
 * DownloadCallback, and request errors go to onError.
 */
package com.tencent.qqlive.multimedia.tvkplayer.plugin.logo2;

import android.text.TextUtils;

import com.tencent.qqlive.multimedia.tvkcommon.thirdparties.http.Response;
import com.tencent.qqlive.multimedia.tvkcommon.thirdparties.http.VolleyError;
import com.tencent.qqlive.multimedia.tvkcommon.utils.HttpUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicLogoInfoDownloader {
    private final String TAG = "[DynamicsLogoMgrV3]DynamicLogoInfoDownload";

    private final String url;

    /**
     * At most one of the two methods runs per download, and on a parse failure neither does.
     */
    interface DownloadCallback {
        void onLogoInfo(DynamicLogoInfo logoInfo);

        void onError(Exception e);
    }

    public DynamicLogoInfoDownloader(String url) {
        this.url = url;
    }

    private DynamicLogoInfo.Logo[] parseLogos(JSONObject obj) throws JSONException {
        DynamicLogoInfo.Logo[] ret;
        // Called only when the object has "wi"; a value that is not an array throws JSONException,
        // which parseLogoInfo catches.
        JSONArray logosArray = obj.getJSONArray("wi");
        // An empty array gives null rather than a zero-length array, and ScenePlayer rejects a
        // scene whose logos are null.
        if (logosArray != null && logosArray.length() > 0) {
            DynamicLogoInfo.Logo[] logos = new DynamicLogoInfo.Logo[logosArray.length()];

            for (int i = 0; i < logosArray.length(); ++i) {
                DynamicLogoInfo.Logo o = new DynamicLogoInfo.Logo();
                logos[i] = o;

                JSONObject objLogo = logosArray.getJSONObject(i);
                // Each field is set only when its key is present, so an absent key leaves the
                // Logo's own default; optInt falls back to the given value when the key holds
                // something that cannot be read as a number.
                if (objLogo.has("id")) {
                    o.setId(objLogo.optInt("id", 0));
                }

                if (objLogo.has("x")) {
                    o.setX(objLogo.optInt("x", 0));
                }

                if (objLogo.has("y")) {
                    o.setY(objLogo.optInt("y", 0));
                }
                if (objLogo.has("w")) {
                    o.setWidth(objLogo.optInt("w", 0));
                }

                if (objLogo.has("h")) {
                    o.setHeight(objLogo.optInt("h", 0));
                }

                if (objLogo.has("a")) {
                    o.setAlpha(objLogo.optInt("a", 100));
                }

                if (objLogo.has("md5")) {
                    o.setMd5(objLogo.getString("md5"));
                }

                if (objLogo.has("url")) {
                    o.setUrl(objLogo.getString("url"));
                }
            }

            ret = logos;
        } else {
            ret = null;
        }
        return ret;
    }

    private DynamicLogoInfo.Scene[] parseScenes(JSONObject obj) throws JSONException {
        DynamicLogoInfo.Scene[] ret;
        JSONArray scenesArray = obj.getJSONArray("scenes");
        if (scenesArray != null && scenesArray.length() > 0) {
            DynamicLogoInfo.Scene[] scenes = new DynamicLogoInfo.Scene[scenesArray.length()];

            for (int i = 0; i < scenesArray.length(); ++i) {
                DynamicLogoInfo.Scene o = new DynamicLogoInfo.Scene();
                scenes[i] = o;

                JSONObject objScene = scenesArray.getJSONObject(i);
                // ScenePlayer reads in and out as the open range inside each cycle, and start and
                // end as the range of cycles, with end 0 meaning every cycle.
                if (objScene.has("in")) {
                    o.setIn(objScene.optInt("in", 0));
                }
                if (objScene.has("out")) {
                    o.setOut(objScene.optInt("out", 0));
                }
                if (objScene.has("start")) {
                    o.setStart(objScene.optInt("start", 0));
                }
                if (objScene.has("end")) {
                    o.setEnd(objScene.optInt("end", 0));
                }

                if (objScene.has("wi")) {
                    o.setLogos(parseLogos(objScene));
                }
            }

            ret = scenes;
        } else {
            ret = null;
        }
        return ret;
    }

    private DynamicLogoInfo.SceneGroup[] parseSceneGroups(JSONArray groupArray) throws JSONException {
        DynamicLogoInfo.SceneGroup[] ret;
        // An empty top-level array gives null groups, yet parseLogoInfo still returns a
        // DynamicLogoInfo, so onLogoInfo runs with no scene groups.
        if (groupArray.length() <= 0) {
            ret = null;
        } else {
            ret = new DynamicLogoInfo.SceneGroup[groupArray.length()];

            for (int i = 0; i < groupArray.length(); ++i) {
                JSONObject objGroup = groupArray.getJSONObject(i);

                DynamicLogoInfo.SceneGroup gp = new DynamicLogoInfo.SceneGroup();
                ret[i] = gp;

                if (objGroup.has("runmod")) {
                    gp.setRunMode(objGroup.optInt("runmod", 0));
                }
                if (objGroup.has("duration")) {
                    gp.setDuration(objGroup.optInt("duration", 0));
                }
                if (objGroup.has("start")) {
                    gp.setStart(objGroup.optInt("start", 0));
                }
                if (objGroup.has("rw")) {
                    gp.setRw(objGroup.optInt("rw", 0));
                }
                if (objGroup.has("repeat")) {
                    gp.setRepeat(objGroup.optInt("repeat", 0));
                }
                if (objGroup.has("type")) {
                    gp.setType(objGroup.optInt("type", 0));
                }

                // Stream names are kept as strings; SceneGroupPlayer compares them with equals
                // against the current stream.
                if (objGroup.has("stream")) {
                    JSONArray streamArray = objGroup.getJSONArray("stream");
                    if (streamArray != null && streamArray.length() >= 0) {
                        String[] stream = new String[streamArray.length()];
                        for (int j = 0; j < streamArray.length(); ++j) {
                            stream[j] = streamArray.getString(j);
                        }
                        gp.setStreams(stream);
                    }
                }

                if (objGroup.has("scenes")) {
                    gp.setScenes(parseScenes(objGroup));
                }
            }
        }

        return ret;
    }

    /**
     * Returns null for null content or for any exception while parsing, after logging it; new
     * JSONArray throws when the body is not a JSON array, such as a single object.
     */
    private DynamicLogoInfo parseLogoInfo(String content) {
        DynamicLogoInfo logoInfo = null;

        Logger.i(TAG, "dynamic logo content:" + content);

        try {
            if (content != null) {
                JSONArray array = new JSONArray(content);
                DynamicLogoInfo info = new DynamicLogoInfo();
                DynamicLogoInfo.SceneGroup[] groupArray = parseSceneGroups(array);
                info.setSceneGroups(groupArray);
                logoInfo = info;
            }
        } catch (Exception e) {
            Logger.i(TAG, "parse error:" + e.toString());
        }

        return logoInfo;
    }

    /**
     * Throws IllegalArgumentException for a null callback or a null or empty URL, before any
     * request is made.
     */
    public void download(final DownloadCallback callback) {
        if (callback == null || TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException();
        }

        HttpUtils.requestString(this.url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleContent(response);
                    }

                    public void handleContent(String content) {
                        DynamicLogoInfo info = parseLogoInfo(content);

                        // A null result is dropped: the caller gets no callback for a body that
                        // could not be parsed.
                        if (info != null) {
                            callback.onLogoInfo(info);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The VolleyError is handed on as the Exception.
                        callback.onError(error);
                    }
                });
    }
}
