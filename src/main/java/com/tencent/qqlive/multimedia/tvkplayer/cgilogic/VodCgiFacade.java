/*
 * Connects a video player to a download proxy for on-demand playback. The start methods register
 * playListener with playManager and keep the returned play id in playId, and the proxy then
 * reports video info back through that listener. Listener callbacks carrying a different play id
 * are dropped, so only the latest request reaches callback. Video info arrives as a jce response,
 * a ready TVKVideoInfo, a converted TVKCGIVideoInfo, or a JSON or XML string that parseVideoInfo
 * turns into a TVKVideoInfo. Before success is reported, the current definition is aligned with
 * the proxy's format, and success or failure goes out through a CgiResponseWrapper. The remaining
 * methods forward to playManager with the current playId and return fixed defaults when there is
 * no manager.
 */
package com.tencent.qqlive.multimedia.tvkplayer.cgilogic;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.aidl.TVKCGIVideoInfo;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayListener;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.TVKPlayDataInfo;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.BaseInfo;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.CpuUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.logic.DefinitionNameMapper;
import com.tencent.qqlive.multimedia.tvkplayer.logic.DownloadManagerFactory;
import com.tencent.qqlive.multimedia.tvkplayer.logic.EffectChecker;
import com.tencent.qqlive.multimedia.tvkplayer.logic.JceVideoInfoFiller;
import com.tencent.qqlive.multimedia.tvkplayer.logic.TVKPlayerStrategy;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.logo.TVKLogo;
import com.tencent.qqlive.ona.protocol.jce.TVK_GetInfoResponse;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds the state of one active request at a time: callback and playId are replaced by each start
 * call, and playId is reset to -1 by stopPlay. Subclasses supply only getSessionId, which is
 * stamped on every CgiResponseWrapper built here.
 */
public abstract class VodCgiFacade implements BufferMonitor {

    /**
     * Tag for the Logger calls in the listener and in the facade methods. parseVideoInfo logs its
     * parse exceptions under a different tag of its own.
     */
    private String logTag = "MediaPlayerMgr[TVKVodCGIFacadeImpl.java]";
    /**
     * the prepare callback
     */
    protected CgiCallback callback;
    /**
     * 点播播放实例
     */
    protected int playId = -1;

    /**
     * ITVKPlayListener callback instance
     */
    protected ITVKPlayListener playListener = new ITVKPlayListener() {

        // Does work only when is_use_p2p_parse_xml is on. In that mode the proxy has already
        // parsed the info into a TVKCGIVideoInfo, and CgiVideoInfoConverter turns it into a
        // TVKVideoInfo. With the flag off this call does nothing and onPlayInfoData does the
        // parsing instead. A null info fails with error type 0. A null conversion or any exception
        // fails with 10007.
        @Override
        public void onPlayInfoSuccess(final int playID, final TVKCGIVideoInfo vinfo) {
            Logger.info(logTag, "onPlayInfoSuccess playId ==" + playID);
            // Drops callbacks for any play other than the one started last. After stopPlay sets
            // playId to -1, every late callback stops here, so a stale response can never reach a
            // newer callback.
            if (playID != playId) {
                Logger.error(logTag, "onPlayInfoSuccess playId==" + playID + ", mVodPlayDWID==" + playId);
                return;
            }

            if (TVKMediaPlayerConfig.PlayerConfig.is_use_p2p_parse_xml.getValue().booleanValue()) {
                Logger.info(logTag, "onPlayInfoSuccess use p2p parse xml");
                // A missing info object is reported with error type 0, which differs from the
                // 10007 used when the info exists but cannot be converted.
                if (vinfo == null) {
                    if (callback != null) {
                        CgiResponseWrapper responseWrapper = new CgiResponseWrapper(getSessionId(), playId);
                        responseWrapper.setErrorType(0);
                        callback.onFailure(responseWrapper);
                    }
                    return;
                }

                try {
                    TVKVideoInfo tVkvideoInfo = CgiVideoInfoConverter.convert(vinfo);
                    // A null conversion result counts as a failure rather than being passed on as
                    // a success with empty info.
                    if (tVkvideoInfo == null) {
                        if (callback != null) {
                            CgiResponseWrapper responseWrapper = new CgiResponseWrapper(getSessionId(), playId);
                            responseWrapper.setErrorType(10007);
                            callback.onFailure(responseWrapper);
                        }
                    } else {
                        if (callback != null) {
                            CgiResponseWrapper responseWrapper = new CgiResponseWrapper(getSessionId(), playId);
                            responseWrapper.setVideoInfo(tVkvideoInfo);
                            callback.onSuccess(responseWrapper);
                        }
                    }

                } catch (Exception e) {
                    // Conversion errors end as a 10007 failure, the same type as a null
                    // conversion. The exception is logged, but its text does not travel to the
                    // callback.
                    Logger.info(logTag, "isNeedRemove " + e.toString());
                    Logger.printException(logTag, e);
                    if (callback != null) {
                        CgiResponseWrapper responseWrapper = new CgiResponseWrapper(getSessionId(), playId);
                        responseWrapper.setErrorType(10007);
                        callback.onFailure(responseWrapper);
                    }
                }
            }
        }

        // Dispatches on the runtime type of vinfo. A jce TVK_GetInfoResponse is always handled,
        // whatever the config flag says. Any other payload is handled here only when
        // is_use_p2p_parse_xml is off, because with the flag on onPlayInfoSuccess takes that role.
        // A ready TVKVideoInfo is passed straight through, with no definition alignment or URL
        // building. A String goes to onPlayInfoStringData. Null, or any other type, fails with
        // error type 10006.
        @Override
        public void onPlayInfoData(final int playID, final Object vinfo, final TVKPlayDataInfo tvkPlayDataInfo) {

            Logger.info(logTag, "onPlayInfoData playId ==" + playID);
            if (playID != playId) {
                Logger.error(logTag, "onPlayInfoData playId==" + playID + ", mVodPlayDWID==" + playId);
                return;
            }

            // The jce check comes first, so a jce response is parsed even when the config flag
            // would send every other payload to onPlayInfoSuccess.
            if (vinfo instanceof TVK_GetInfoResponse) {
                TVK_GetInfoResponse response = (TVK_GetInfoResponse) vinfo;
                onPlayInfoJceData(playID, response, tvkPlayDataInfo);
            } else if (!TVKMediaPlayerConfig.PlayerConfig.is_use_p2p_parse_xml.getValue().booleanValue()) {
                Logger.info(logTag, "onPlayInfoData use us parse xml");
                // A null payload can only land here in the non-p2p mode. It fails with 10006, not
                // the type 0 that onPlayInfoSuccess uses for a null info.
                if (vinfo == null) {
                    if (callback != null) {
                        CgiResponseWrapper responseWrapper = new CgiResponseWrapper(getSessionId(), playId);
                        responseWrapper.setErrorType(10006);
                        callback.onFailure(responseWrapper);
                    }
                    return;
                }

                // A payload that is already a TVKVideoInfo gets no alignment with the proxy format
                // and no play URL set here. It is reported as it came.
                if (vinfo instanceof TVKVideoInfo) {
                    TVKVideoInfo tvkVideoInfo = (TVKVideoInfo) vinfo;
                    if (callback != null) {
                        CgiResponseWrapper responseWrapper = new CgiResponseWrapper(getSessionId(), playId);
                        responseWrapper.setVideoInfo(tvkVideoInfo);
                        callback.onSuccess(responseWrapper);
                    }
                } else if (vinfo instanceof String) {
                    onPlayInfoStringData(playID,(String)vinfo,tvkPlayDataInfo);
                } else {
                    // An unknown payload type fails with 10006, the same type as a null payload.
                    if (callback != null) {
                        CgiResponseWrapper responseWrapper = new CgiResponseWrapper(getSessionId(), playId);
                        responseWrapper.setErrorType(10006);
                        callback.onFailure(responseWrapper);
                    }
                }
            }
        }

        // Wraps the proxy's error code string and message object into an ErrorDetail and fails
        // with type 10006. onPlayInfoJceData also calls this method for jce error code 83, passing
        // "111;1300083" and the response as the detail, so the same play-id check applies to that
        // path.
        @Override
        public void onPlayInfoError(final int playID, final String errorCodeStr, final Object msg) {

            Logger.info(logTag, "playId ==" + playID + "::errorCode = " + errorCodeStr + "vinfo=" + msg);
            if (playID != playId) {
                Logger.error(logTag, "onPlayInfoError playId==" + playID + ", mVodPlayDWID==" + playId);
                return;
            }
            // The code is kept as the proxy's raw string, and the detail is whatever object came
            // with the error. Neither is parsed here.
            ErrorDetail errorDetail = new ErrorDetail();
            errorDetail.errorCode = errorCodeStr;
            errorDetail.detail = msg;

            if (callback != null) {
                CgiResponseWrapper responseWrapper = new CgiResponseWrapper(getSessionId(), playId);
                responseWrapper.setErrorType(10006);
                responseWrapper.setErrorDetail(errorDetail);
                callback.onFailure(responseWrapper);
            }
        }

        @Override
        public void onPlayProgress(final long progressSec, final long totalSec) {
        }

        // The query methods below let the proxy read player state through callback. With no
        // callback, each returns 0, or null for the object and string queries. Unlike the info
        // callbacks, they do not check the play id.
        @Override
        public long getPlayerBufferLength() {
            return callback != null ? callback.getPlayerBufferLength() : 0;
        }

        @Override
        public long getCurrentPosition() {
            return callback != null ? callback.getCurrentPosition() : 0;
        }

        @Override
        public int getCurrentPlayClipNo() {
            return callback != null ? callback.getCurrentPlayClipNo() : 0;
        }

        @Override
        public long getAdvRemainTime() {
            return callback != null ? callback.getAdvRemainTime() : 0;
        }

        @Override
        public void onCurrentPlayClipDownLoadFinish(final int playID, int format) {
        }

        @Override
        public void onCurrentPlayClipConnectFailed(final int clipIdx) {
        }

        @Override
        public void onCurrentPlayClipConnectSuccess(final int clipIdx) {
        }

        // Play errors are forwarded only for the current play id, together with the session id
        // from the subclass.
        @Override
        public void onPlayError(final int playID, final int errorCode, final String extraInfo) {
            if (callback != null && playID == playId) {
                callback.onPlayError(getSessionId(), errorCode, extraInfo);
            }
        }

        @Override
        public void onCurrentVideoAllDownloadFinish(final int playID) {
            // Like play errors, the end-of-download event is forwarded only for the current play
            // id.
            if (callback != null && playID == playId) {
                callback.onCurrentVideoAllDownloadFinish();
            }
        }

        @Override
        public void onLoopVideoStartPlay(String vid) {
            // The loop start events carry a vid instead of a play id, so they are forwarded
            // whenever a callback exists.
            if (callback != null) {
                callback.onLoopVideoStartPlay(vid);
            }
        }

        @Override
        public void onLoopAdvStartPlay(String vid) {
            if (callback != null) {
                callback.onLoopAdvStartPlay(vid);
            }
        }

        @Override
        public void onPlayByUrlError(final String url, final String errorCode) {
        }

        @Override
        public void onPlayRequestError(final String url, final int errorCode) {
        }

        // Generic hook. The type and the three parameters pass to callback unchanged, and its
        // result goes back to the proxy, or null when there is no callback.
        @Override
        public Object onPlayCallback(final int type, final Object param1, final Object param2, final Object param3) {
            return callback != null ? callback.onPlayCallback(type, param1, param2, param3) : null;
        }

        @Override
        public void onCurrentPlayCDNURLCallBack(int playerID, String cdnURL) {
            // callback for current play CDN URL
        }

        @Override
        public String getPlayInfo(int key) {
            // The key is passed through unchanged. Without a callback the proxy gets null, not an
            // empty string.
            return callback != null ? callback.getPlayInfo(key) : null;
        }

        // Builds video info from a jce response. A non-zero error code reports failure (code 83 as
        // error string "111;1300083") and stops there. A null response is a 10007 failure.
        private void onPlayInfoJceData(final int playID, final TVK_GetInfoResponse response, TVKPlayDataInfo dataInfo) {
            // The full response object is logged through its string form before any checks.
            Logger.info(logTag, "onPlayInfoJceData playId ==" + playID + "::getvinfo = " + response);

            try {
                // The info object is created up front but is reported only when the response is
                // non-null and has no error code.
                TVKVideoInfo tvkVideoInfo = new TVKVideoInfo();
                if (response != null) {
                    // The error code is checked before any filling, so the fillers never see an
                    // error response. Error code 83 goes through onPlayInfoError as a 10006
                    // failure with an ErrorDetail. Every other non-zero code is a 10007 failure
                    // that carries the response as its extra.
                    if (response.errInfo.errCode != 0 && callback != null) {
                        if (response.errInfo.errCode == 83) {
                            onPlayInfoError(playID, "111;1300083", response);
                        }else {
                            CgiResponseWrapper responseWrapper = new CgiResponseWrapper(getSessionId(), playId);
                            responseWrapper.setErrorType(10007);
                            responseWrapper.setExtra(response);
                            callback.onFailure(responseWrapper);
                        }
                        return;
                    }
                    // The raw response is kept on the info before the four fillers run. The
                    // fillers then build the video, format, audio and subtitle lists from that
                    // same response, so the definition list exists before the alignment below
                    // searches it.
                    tvkVideoInfo.setJceResponse(response);
                    JceVideoInfoFiller.fillVideoList(tvkVideoInfo, response);
                    JceVideoInfoFiller.fillFormatList(tvkVideoInfo, response);
                    JceVideoInfoFiller.fillAudioList(tvkVideoInfo,response);
                    JceVideoInfoFiller.fillSubtitleList(tvkVideoInfo,response);

                    // align the current definition with the format reported by the download proxy
                    try{
                        // Example: the proxy reports format "shd" while the current definition is
                        // "hd". The list is searched case-insensitively and the "shd" entry
                        // becomes current. When no entry matches, the current definition stays as
                        // it was. The search runs only when both format strings are non-empty.
                        if(dataInfo != null && !TextUtils.isEmpty(dataInfo.getFormat())&&tvkVideoInfo!=null &&
                                tvkVideoInfo.getCurDefinition()!= null && !TextUtils.isEmpty(tvkVideoInfo.getCurDefinition().getDefn())){
                            if(!dataInfo.getFormat().equalsIgnoreCase(tvkVideoInfo.getCurDefinition().getDefn())){
                                for(int i=0; i< tvkVideoInfo.getDefinitionList().size(); i++){
                                    TVKNetVideoInfo.DefnInfo defnInfo = tvkVideoInfo.getDefinitionList().get(i);
                                    if(defnInfo.getDefn().equalsIgnoreCase(dataInfo.getFormat())){
                                        tvkVideoInfo.setCurDefinition(defnInfo);
                                        break;
                                    }
                                }
                            }
                        }
                        // The local-video flag is copied only when the proxy supplied data info.
                        // Otherwise the info keeps its own default.
                        if(tvkVideoInfo != null &&  dataInfo != null ){
                            tvkVideoInfo.setLocalVideo(dataInfo.isLocalVideo());
                        }
                    } catch (Throwable e){

                    }

                    // Any error thrown during alignment is ignored, so success is still reported
                    // with whatever definition was current when the error happened.
                    if (callback != null) {
                        CgiResponseWrapper responseWrapper = new CgiResponseWrapper(getSessionId(), playId);
                        responseWrapper.setVideoInfo(tvkVideoInfo);
                        callback.onSuccess(responseWrapper);
                    }
                } else {
                    // A null response fails with 10007, the same type as a non-zero error code
                    // other than 83.
                    if (callback != null) {
                        CgiResponseWrapper responseWrapper = new CgiResponseWrapper(getSessionId(), playId);
                        responseWrapper.setErrorType(10007);
                        callback.onFailure(responseWrapper);
                    }
                }
            } catch (Exception e) {
                // Exceptions from the fillers end as a 10007 failure. Only the exception text is
                // logged on this path, not the stack trace.
                Logger.info(logTag, "isNeedRemove " + e.toString());
                if (callback != null) {
                    CgiResponseWrapper responseWrapper = new CgiResponseWrapper(getSessionId(), playId);
                    responseWrapper.setErrorType(10007);
                    callback.onFailure(responseWrapper);
                }
            }
        }

        // Handles a JSON or XML payload string in three steps. First parseVideoInfo builds the
        // info. Next the current definition is aligned with the proxy's format. Only then are the
        // main play URL and the backup URLs built, because both embed the current definition in
        // their fmt parameter. A null string fails with type 0. A null parse result or any
        // exception fails with 10007.
        private void onPlayInfoStringData(final int playID, final String response, TVKPlayDataInfo dataInfo) {
            Logger.info(logTag, "onPlayInfoData playId ==" + playID + "::getvinfo = " + response);
            if (response == null) {
                if (callback != null) {
                    CgiResponseWrapper responseWrapper = new CgiResponseWrapper(getSessionId(), playId);
                    responseWrapper.setErrorType(0);
                    callback.onFailure(responseWrapper);
                }
            } else {
                try {
                    // parseVideoInfo does not throw for bad payloads. It logs parse errors itself
                    // and returns a partly filled info that still has a current definition.
                    TVKVideoInfo tvkVideoInfo = parseVideoInfo(response);
                    if (tvkVideoInfo == null) {
                        if (callback != null) {
                            CgiResponseWrapper responseWrapper = new CgiResponseWrapper(getSessionId(), playId);
                            responseWrapper.setErrorType(10007);
                            callback.onFailure(responseWrapper);
                        }
                    } else {
                        // align the current definition with the format reported by the download proxy
                        try{
                            // Same alignment as for jce data. Example: proxy format "fhd" with
                            // current "shd" selects the "fhd" entry if the definition list has
                            // one, and otherwise leaves "shd" current.
                            if(dataInfo != null && ! TextUtils.isEmpty(dataInfo.getFormat())&& tvkVideoInfo.getCurDefinition()!= null
                                    &&  !TextUtils.isEmpty(tvkVideoInfo.getCurDefinition().getDefn())){
                                if(!dataInfo.getFormat().equalsIgnoreCase(tvkVideoInfo.getCurDefinition().getDefn())){
                                    for(int i=0; i< tvkVideoInfo.getDefinitionList().size(); i++){
                                        TVKNetVideoInfo.DefnInfo defnInfo = tvkVideoInfo.getDefinitionList().get(i);
                                        if(defnInfo.getDefn().equalsIgnoreCase(dataInfo.getFormat())){
                                            tvkVideoInfo.setCurDefinition(defnInfo);
                                            break;
                                        }
                                    }
                                }
                            }

                            // The local-video flag comes only from the proxy's data info. It is
                            // copied here, before the URLs are built.
                            if(dataInfo != null){
                                tvkVideoInfo.setLocalVideo(dataInfo.isLocalVideo());
                            }
                        } catch (Throwable e){

                        }

                        // The fmt parameter of these URLs uses the aligned definition, which is
                        // why URL building comes after the alignment block and not before it.
                        String playUrl = buildPlayUrlWithParams(tvkVideoInfo);
                        // Backups are built from the refer URLs that follow the first one. The
                        // play URL and the backups are stored on the info before it is reported.
                        String[] urls  = buildSectionUrls(tvkVideoInfo);
                        tvkVideoInfo.setPlayUrl(playUrl);
                        tvkVideoInfo.setBackupUrls(urls);
                        if (callback != null) {
                            CgiResponseWrapper responseWrapper = new CgiResponseWrapper(getSessionId(), playId);
                            responseWrapper.setVideoInfo(tvkVideoInfo);
                            callback.onSuccess(responseWrapper);
                        }
                    }
                } catch (Exception e) {
                    // Exceptions, including those raised while building URLs, end as a 10007
                    // failure after the stack trace is logged.
                    Logger.info(logTag, "isNeedRemove " + e.toString());
                    Logger.printException(logTag, e);
                    if (callback != null) {
                        CgiResponseWrapper responseWrapper = new CgiResponseWrapper(getSessionId(), playId);
                        responseWrapper.setErrorType(10007);
                        callback.onFailure(responseWrapper);
                    }
                }
            }
        }

        // Parses the proxy's video-info payload into a TVKVideoInfo and keeps the raw text on it
        // through setXml. A non-empty payload without "<?xml" is parsed as JSON, and anything
        // containing it is parsed as XML. Parse errors are logged and the partly filled info is
        // still returned. Every return passes through fillDefaultDefinition, so a current
        // definition always exists. An empty or null payload yields just that default.
        private TVKVideoInfo parseVideoInfo(String xmlData) {
            TVKVideoInfo mdl = new TVKVideoInfo();
            mdl.setXml(xmlData);

            // An empty payload skips both parsers, and the method falls through to the
            // default-definition step at the end.
            if (!TextUtils.isEmpty(xmlData)) {
                /* dsl请求*/
                if (!xmlData.contains("<?xml")) {
                    try {
                        // A JSONException from any required getter below aborts the rest of the
                        // JSON branch. These required values are s, fl, dltype, ip, vl, and the ul
                        // and wl of the first vi. Fields set before the failure stay on mdl.
                        JSONObject dsl = new JSONObject(xmlData);
                        // Only a status of "o" is parsed. Any other status leaves mdl holding just
                        // the raw text, which fillDefaultDefinition then gives a default hd
                        // definition.
                        if ("o".equals(dsl.getString("s"))) {
                            // audio track
                            if (dsl.has("al") && dsl.getJSONObject("al") != null) {
                                // Each ai entry becomes one AudioTrackInfo. Each field is set only
                                // when its key is present, so a missing field keeps the object's
                                // own default rather than a value from another track.
                                JSONArray aiJsonArray = dsl.getJSONObject("al").getJSONArray("ai");
                                for (int j = 0; j < aiJsonArray.length(); j++) {

                                    TVKNetVideoInfo.AudioTrackInfo infoItem = new TVKNetVideoInfo.AudioTrackInfo();

                                    if (aiJsonArray.getJSONObject(j).has("audio")) {
                                        infoItem.setAudioType(aiJsonArray.getJSONObject(j).optInt("audio"));
                                    }
                                    if (aiJsonArray.getJSONObject(j).has("name")) {
                                        infoItem.setAudioShowName(aiJsonArray.getJSONObject(j).optString("name"));
                                    }
                                    if (aiJsonArray.getJSONObject(j).has("track")) {
                                        infoItem.setAudioTrack(aiJsonArray.getJSONObject(j).optString("track"));
                                    }
                                    if (aiJsonArray.getJSONObject(j).has("keyid")) {
                                        infoItem.setKeyId(aiJsonArray.getJSONObject(j).optString("keyid"));
                                    }
									if (aiJsonArray.getJSONObject(j).has("preview")) {
                                        infoItem.setAudioPrePlayTime(aiJsonArray.getJSONObject(j).optInt("preview"));
                                    }
                                    // Only the url of each ui entry is collected, in order.
                                    // Entries without a url are skipped, so the list can be
                                    // shorter than ui.
                                    if (aiJsonArray.getJSONObject(j).has("ul") && aiJsonArray.getJSONObject(j).getJSONObject("ul") != null ) {
                                        JSONArray ilJsonArray = aiJsonArray.getJSONObject(j).getJSONObject("ul").getJSONArray("ui");
                                        int linkNum = ilJsonArray.length();
                                        ArrayList<String> mUrlList = new ArrayList<String>();
                                        for (int i = 0; i < linkNum; ++i) {

                                            if (ilJsonArray.getJSONObject(i).has("url")) {
                                                String url = ilJsonArray.getJSONObject(i).getString("url");
                                                mUrlList.add(url);
                                            }
                                        }
                                        infoItem.setAudioUrlList(mUrlList);
                                    }
                                    if (aiJsonArray.getJSONObject(j).has("action")) {
                                        infoItem.setAction(aiJsonArray.getJSONObject(j).getString("action"));
                                    }

                                    // A positive lmt becomes 1, while 0 and negative values are
                                    // kept as they are. For example, 5 becomes 1 and -1 stays -1.
                                    // The definition loop below instead maps every non-zero value
                                    // to 1.
                                    if (aiJsonArray.getJSONObject(j).has("lmt")) {
                                        int lmt = aiJsonArray.getJSONObject(j).optInt("lmt");
                                        if (lmt > 0) {
                                            lmt = 1;
                                        }
                                        infoItem.setVip(lmt);
                                    }
                                    // A track with sl 1 becomes the current track and is still
                                    // added to the list. If several tracks have sl 1, the last one
                                    // wins.
                                    if (aiJsonArray.getJSONObject(j).has("sl") && aiJsonArray.getJSONObject(j).optInt("sl") == 1) {
                                        mdl.setCurAudioTrack(infoItem);
                                    }
                                    mdl.addAudioTrack(infoItem);
                                }
                            }

                            // defn
                            JSONArray fiJsonArray = dsl.getJSONObject("fl").getJSONArray("fi");

                            // The values are reset per definition, as in the xml branch, so a
                            // definition missing a field does not inherit the previous one's.
                            for (int i = 0; i < fiJsonArray.length(); i++) {
                                String defn = "";
                                String cname = "";
                                int lmt = 0;
                                int sl = 0;
                                int audioCodec = 1;
                                int videoCodec = 1;
                                int drm = 0;
                                int id = 0;
                                long fs = 0;

                                TVKNetVideoInfo.DefnInfo infoItem = new TVKNetVideoInfo.DefnInfo();
                                if (fiJsonArray.getJSONObject(i).has("name")) {
                                    defn = fiJsonArray.getJSONObject(i).optString("name");
                                }
                                if (fiJsonArray.getJSONObject(i).has("cname")) {
                                    cname = fiJsonArray.getJSONObject(i).optString("cname");
                                }
                                if (fiJsonArray.getJSONObject(i).has("id")) {
                                    id = fiJsonArray.getJSONObject(i).optInt("id");
                                }
                                if (fiJsonArray.getJSONObject(i).has("lmt")) {
                                    lmt = fiJsonArray.getJSONObject(i).optInt("lmt");
                                    // Every non-zero lmt becomes 1, negative values included. For
                                    // example, 2 becomes 1 and -1 becomes 1, so the stored vip
                                    // flag is always 0 or 1.
                                    if (lmt == 0) lmt = 0;
                                    else
                                        lmt = 1;
                                }
                                if (fiJsonArray.getJSONObject(i).has("fs")) {
                                    fs = fiJsonArray.getJSONObject(i).optLong("fs");
                                }
                                if (fiJsonArray.getJSONObject(i).has("video")) {
                                    // Here a non-numeric video or audio value also falls back to 1
                                    // through optInt's default, just as a missing key does.
                                    videoCodec = fiJsonArray.getJSONObject(i).optInt("video", 1);
                                }
                                if (fiJsonArray.getJSONObject(i).has("audio")) {
                                    audioCodec = fiJsonArray.getJSONObject(i).optInt("audio", 1);
                                }
                                if (fiJsonArray.getJSONObject(i).has("drm")) {
                                    drm = fiJsonArray.getJSONObject(i).optInt("drm");
                                }

                                infoItem.setDefn(defn);
                                infoItem.setVip(lmt);
                                infoItem.setDefnId(id);
                                infoItem.setFileSize(fs);
                                infoItem.setVideoCodec(videoCodec);
                                infoItem.setAudioCodec(audioCodec);
                                infoItem.setDrm(drm);
                                // A server-supplied cname is decoded and used as the display name.
                                // Without one, the name comes from DefinitionNameMapper for the
                                // defn code.
                                if (!TextUtils.isEmpty(cname)) {
                                    infoItem.setDefnName(ParseUtils.decodeString(cname));
                                } else {
                                    infoItem.setDefnName(DefinitionNameMapper.getDisplayName(defn));
                                }
                                if(fiJsonArray.getJSONObject(i).has("sl")){
                                    sl =  fiJsonArray.getJSONObject(i).optInt("sl");
                                }
                                // The sl 1 entry is made current before it is added.
                                // addDefinitionInfo normalizes that same object, so an "mp4" entry
                                // that is current also reads as "hd".
                                if (sl == 1) {
                                    mdl.setCurDefinition(infoItem);
                                }
                                // addDefinitionInfo can drop or replace hd entries, so the
                                // definition list may end up shorter than the fi array.
                                mdl = addDefinitionInfo(mdl, infoItem);
                            }

                            // subtitle
							if (dsl.has("sfl") &&
                                    (dsl.getJSONObject("sfl") != null && dsl.getJSONObject("sfl").has("fi")))  {
                                // Each fi adds a subtitle, even one without a name or url. The url
                                // becomes a one-element list only when it is present.
                                JSONArray sflJsonArray = dsl.getJSONObject("sfl").getJSONArray("fi");

                                // These holders live across iterations, but each value is set on
                                // infoItem only when its key is present, so no value carries over
                                // to the next subtitle.
                                String name = "";
                                String url = "";
                                String keyid = "";
                                for (int i = 0; i < sflJsonArray.length(); i++) {
                                    TVKNetVideoInfo.SubTitle infoItem = new TVKNetVideoInfo.SubTitle();
                                    if (sflJsonArray.getJSONObject(i).has("name")) {
                                        name = sflJsonArray.getJSONObject(i).optString("name");
                                        infoItem.setmName(name);
                                    }

                                    if (sflJsonArray.getJSONObject(i).has("url")) {
                                        url = sflJsonArray.getJSONObject(i).optString("url");
                                        ArrayList<String> sUrls = new ArrayList<String>();
                                        sUrls.add(url);
                                        infoItem.setUrlList(sUrls);
                                    }

                                    if (sflJsonArray.getJSONObject(i).has("keyid")) {
                                        keyid = sflJsonArray.getJSONObject(i).optString("keyid");
                                        infoItem.setmKeyId(keyid);
                                    }
                                    mdl.addSubTitle(infoItem);
                                }
                            }

                            // dltype is required here. It is overridden to 4 below when the first
                            // vi reports clips.
                            mdl.setDownloadType(dsl.getInt("dltype"));

                            // ip
                            mdl.setWanIP(dsl.getString("ip"));

                            //VL
                            JSONArray viJsonArray = dsl.getJSONObject("vl").getJSONArray("vi");
                            // Only the first vi is read. An empty vi array skips all the per-video
                            // fields, the clips, the refer URLs and the logos in this block.
                            if(viJsonArray.length() >0){
                                JSONObject vi = viJsonArray.getJSONObject(0);
                                // Each per-video field is set only when its key exists, so absent
                                // keys leave the info's own defaults. optInt, optLong and
                                // optString fall back to 0 or an empty string for values of the
                                // wrong type. getInt on vr, vst and tie throws for a non-numeric
                                // value, which ends the JSON branch.
                                if(vi.has("br")){
                                    mdl.setBitrate(vi.optString("br"));
                                }

                                if(vi.has("iflag")){
                                    mdl.setIFlag(vi.optInt("iflag"));
                                }

                                if(vi.has("td")){
                                    mdl.setDuration(vi.optInt("td"));
                                }

                                if(vi.has("vw")){
                                    mdl.setVideoWidth(vi.optInt("vw"));
                                }

                                if(vi.has("vh")){
                                    mdl.setVideoHeight(vi.optInt("vh"));
                                }

                                if(vi.has("vid")){
                                    mdl.setVid(vi.getString("vid"));
                                }

                                if(vi.has("fs")){
                                    mdl.setFileSize(vi.optLong("fs"));
                                }

                                if (vi.has("ch")) {
                                    mdl.setPayCh(vi.optInt("ch"));
                                }

                                if (vi.has("st")) {
                                    mdl.setSt(vi.optInt("st"));
                                }

                                if(vi.has("type")){
                                    mdl.setType(vi.optInt("type"));
                                }

                                if(vi.has("drm")){
                                    mdl.setDrm(vi.optInt("drm"));
                                }

                                if(vi.has("enc")){
                                    mdl.setEnc(vi.optInt("enc"));
                                }
                                if(vi.has("token")){
                                    mdl.setToken(vi.optString("token"));
                                }
                                if(vi.has("fvkey")){
                                    mdl.setFvKey(vi.optString("fvkey"));
                                }

                                if(vi.has("fsha")){
                                    mdl.setFsha(vi.optString("fsha"));
                                }
                                if(vi.has("level")){
                                    mdl.setLevel(vi.optString("level"));
                                }
                                if(vi.has("sp")){
                                    mdl.setSp(vi.optString("sp"));
                                }
                                if(vi.has("videotype")){
                                    mdl.setVideoType(vi.optInt("videotype"));
                                }
                                // base is stored as a flag: any non-empty value counts as true.
                                if(vi.has("base")){
                                    mdl.setBase(!vi.optString("base").isEmpty());
                                }
                                if(vi.has("mst")){
                                    mdl.setMediaVideoState(vi.optInt("mst"));
                                }
                                if(vi.has("wh")){
                                    // wh is parsed as a float, with 0 as the fallback when it is
                                    // not numeric.
                                    mdl.setWHRadio(ParseUtils.parseFloat(vi.getString("wh"), 0));
                                }

                                if(vi.has("vr")){
                                    mdl.setMediaVideoType(vi.getInt("vr"));
                                }

                                if(vi.has("head")){
                                    mdl.setStartPos(vi.optInt("head"));
                                }

                                if (vi.has("tail")) {
                                    mdl.setEndPos(vi.optInt("tail"));
                                }

                                if(vi.has("vst")){
                                    mdl.setVst(vi.getInt("vst"));
                                }

                                if (vi.has("tie")) {
                                    mdl.setTie(vi.getInt("tie"));
                                }

                                // fn is kept in a local because the clip names below are built
                                // from it. If fn is absent, the clip names start from an empty
                                // string.
                                String fn = "";
                                if (vi.has("fn")) {
                                    fn = vi.optString("fn");
                                    mdl.setFileName(fn);
                                }

                                if (vi.has("cl")) {
                                    // fc counts clips. A positive value switches the download type
                                    // to 4, which overrides dltype, and turns each ci entry into a
                                    // Section in array order.
                                    int fc = vi.getJSONObject("cl").optInt("fc");
                                    if (fc > 0) {
                                        mdl.setDownloadType(4);
                                        JSONArray ciJsonArray = vi.getJSONObject("cl").getJSONArray("ci");
                                        int fileSize = ciJsonArray.length();
                                        for (int i = 0; i < fileSize; ++i) {
                                            TVKVideoInfo.Section section = new TVKVideoInfo.Section();
                                            if (ciJsonArray.getJSONObject(i).has("cd")) {
                                                section.setDuration(ciJsonArray.getJSONObject(i).optDouble("cd"));
                                            }
                                            if (ciJsonArray.getJSONObject(i).has("cs")) {
                                                section.setSize(ciJsonArray.getJSONObject(i).optInt("cs"));
                                            }
                                            if (ciJsonArray.getJSONObject(i).has("idx")) {
                                                // Example: fn "a.mp4" with idx "3" gives the clip
                                                // name "a.3.mp4". Without fn, the same clip is named
                                                // ".3.mp4".
                                                String region = fn.replace(".mp4", "");
                                                section.setFileName(region + "." + ciJsonArray.getJSONObject(i).optString("idx") + ".mp4");
                                            }
                                            if (ciJsonArray.getJSONObject(i).has("keyid")) {
                                                section.setKeyId(ciJsonArray.getJSONObject(i).optString("keyid"));
                                            }
                                            mdl.addSection(section);
                                        }
                                    }
                                }

                                // url list
                                JSONArray uiJsonArray = viJsonArray.getJSONObject(0).getJSONObject("ul").getJSONArray("ui");
                                // Each ui becomes a ReferUrl stored at its array index i. The
                                // indexes run from 0 with no gaps, and index 0 is the one the HLS
                                // play URL reads.
                                int uiLen = uiJsonArray.length();
                                for (int i = 0; i < uiLen; ++i) {
                                    TVKVideoInfo.ReferUrl item = new TVKVideoInfo.ReferUrl();

                                    if (uiJsonArray.getJSONObject(i).has("url")) {
                                        item.setUrl(uiJsonArray.getJSONObject(i).getString("url"));
                                        String url = uiJsonArray.getJSONObject(i).getString("url");
                                        Pattern p = Pattern.compile("(?<=//|)((\\w)+\\.)+\\w+");
                                        if (url != null && !TextUtils.isEmpty(url)) {
                                            Matcher m = p.matcher(url);
                                            if (m.find() && m.group() != null) {
                                                mdl.addVideoDownloadHostItem(i, m.group());
                                            }
                                        }
                                    }

                                    if (uiJsonArray.getJSONObject(i).has("dt")) {
                                        item.setDt(uiJsonArray.getJSONObject(i).optInt("dt"));
                                    }
                                    if (uiJsonArray.getJSONObject(i).has("vt")) {
                                        item.setVt(uiJsonArray.getJSONObject(i).optInt("vt"));
                                    }
                                    if (uiJsonArray.getJSONObject(i).has("hls")) {
                                        // The hls object goes through parseHlsNode. getJSONObject
                                        // throws if hls is not an object, which ends the JSON
                                        // branch.
                                        item.setHlsNode(parseHlsNode(uiJsonArray.getJSONObject(i).getJSONObject("hls")));
                                    }
                                    if (uiJsonArray.getJSONObject(i).has("path")) {
                                        item.setPath(uiJsonArray.getJSONObject(i).optString("path"));
                                    }
                                    if (uiJsonArray.getJSONObject(i).has("spip")) {
                                        item.setSpIp(uiJsonArray.getJSONObject(i).optString("spip"));
                                    }
                                    if (uiJsonArray.getJSONObject(i).has("spport")) {
                                        item.setSpPort(uiJsonArray.getJSONObject(i).optInt("spport"));
                                    }
                                    if (uiJsonArray.getJSONObject(i).has("dtc")) {
                                        item.setDtc(uiJsonArray.getJSONObject(i).optInt("dtc"));
                                    }
                                    // The ReferUrl is stored even when it has no url, so its index
                                    // still lines up with the position in ui.
                                    mdl.addReferUrl(i, item);

                                }

                                // logo list
                                JSONObject wl = dsl.getJSONObject("vl").getJSONArray("vi").getJSONObject(0).getJSONObject("wl");
                                // wl is required for the first vi. If it is missing, the call
                                // throws, which skips the logos and every field read after this
                                // point.
                                if (wl.has("action")) {
                                    mdl.setAction(wl.getString("action"));
                                }

                                // wl
                                JSONArray wiJsonArray = dsl.getJSONObject("vl").getJSONArray("vi")
                                        .getJSONObject(0).getJSONObject("wl").getJSONArray("wi");
                                int settingLength = wiJsonArray.length();
                                for (int j = 0; j < settingLength; j++) {
                                    TVKLogo info = new TVKLogo();
                                    if (wiJsonArray.getJSONObject(j).has("y")) {
                                        info.setY(wiJsonArray.getJSONObject(j).optInt("y"));
                                    }

                                    if (wiJsonArray.getJSONObject(j).has("x")) {
                                        info.setX(wiJsonArray.getJSONObject(j).optInt("x"));
                                    }

                                    if (wiJsonArray.getJSONObject(j).has("w")) {
                                        info.setWidth(wiJsonArray.getJSONObject(j).optInt("w"));
                                    }

                                    if (wiJsonArray.getJSONObject(j).has("h")) {
                                        info.setHeight(wiJsonArray.getJSONObject(j).optInt("h"));
                                    }

                                    if (wiJsonArray.getJSONObject(j).has("id")) {
                                        info.setId(wiJsonArray.getJSONObject(j).optInt("id"));
                                    }

                                    if (wiJsonArray.getJSONObject(j).has("a")) {
                                        info.setAlpha(wiJsonArray.getJSONObject(j).optInt("a"));
                                    }

                                    if (wiJsonArray.getJSONObject(j).has("md5")) {
                                        info.setMd5(wiJsonArray.getJSONObject(j).getString("md5"));
                                    }

                                    if (wiJsonArray.getJSONObject(j).has("url")) {
                                        info.setUrl(wiJsonArray.getJSONObject(j).getString("url"));
                                    }

                                    if (wiJsonArray.getJSONObject(j).has("surl")) {
                                        info.setSurl(wiJsonArray.getJSONObject(j).getString("surl"));
                                    }

                                    // Every logo is marked to show, whatever the payload says.
                                    info.setShow(true);
                                    mdl.addLogo(info);
                                }
                            }

                            // dm
                            if (viJsonArray.getJSONObject(0).has("dm")) {
                                // dm and hevc are read as strings and then parsed, so a
                                // non-numeric value becomes 0. For hevc, 0 gives false and any
                                // other number gives true.
                                mdl.setDanmuState(ParseUtils.parseInt(viJsonArray.getJSONObject(0).optString("dm"), 0));
                            }

                            if (viJsonArray.getJSONObject(0).has("hevc")) {
                                if (ParseUtils.parseInt(viJsonArray.getJSONObject(0).optString("hevc"), 0) == 0) {
                                    mdl.setIsHevc(false);
                                } else {
                                    mdl.setIsHevc(true);
                                }
                            }
                            // others
                            if(viJsonArray.getJSONObject(0).has("lnk")){
                                mdl.setLnk(viJsonArray.getJSONObject(0).optString("lnk"));
                            }

                            if(viJsonArray.getJSONObject(0).has("ti")){
                                mdl.setTitle(viJsonArray.getJSONObject(0).optString("ti"));
                            }

                            if(viJsonArray.getJSONObject(0).has("targetid")){
                                mdl.setTargetId(viJsonArray.getJSONObject(0).optString("targetid"));
                            }

                            if (viJsonArray.getJSONObject(0).has("ch")) {
                                mdl.setPayCh(viJsonArray.getJSONObject(0).optInt("ch"));
                            }

                            if (viJsonArray.getJSONObject(0).has("st")) {
                                mdl.setSt(viJsonArray.getJSONObject(0).optInt("st"));
                            }

                            // td is read a second time, as a double, and truncated: 5400.8 becomes
                            // 5400, replacing the value set above. ch, st and fs are likewise read
                            // twice, with the same result.
                            if (viJsonArray.getJSONObject(0).has("td")) {
                                double duration = viJsonArray.getJSONObject(0).optDouble("td");
                                mdl.setDuration((int) duration);
                            }

                            if (viJsonArray.getJSONObject(0).has("fs")) {
                                long fileSize = viJsonArray.getJSONObject(0).optLong("fs");
                                mdl.setFileSize(fileSize);
                            }
                            // pl is stored as its raw JSON text here. The XML branch instead
                            // rebuilds it with nodeToXmlString.
                            if (viJsonArray.getJSONObject(0).has("pl")) {
                                mdl.setPLString(viJsonArray.getJSONObject(0).optString("pl"));
                            }
                            // Only the first li is read. show is true for any non-zero value, and
                            // a missing ll leaves all five fields at their defaults.
                            if(viJsonArray.getJSONObject(0).has("ll")){
                                JSONArray liJsonArray = viJsonArray.getJSONObject(0).getJSONObject("ll").getJSONArray("li");
                                int h =  liJsonArray.getJSONObject(0).optInt("h");
                                int w =  liJsonArray.getJSONObject(0).optInt("w");
                                int x =  liJsonArray.getJSONObject(0).optInt("x");
                                int y =  liJsonArray.getJSONObject(0).optInt("y");
                                boolean show =  liJsonArray.getJSONObject(0).optInt("show") == 0 ? false :true;

                                mdl.setLlHeight(h);
                                mdl.setLlWidth(w);
                                mdl.setLlX(x);
                                mdl.setLlY(y);
                                mdl.setLlShow(show);
                            }

                            // exem must be read before the preview decision below, which depends
                            // on exem and on the st and duration set above.
                            if(dsl.has("exem")){
                                mdl.setExem(dsl.optInt("exem"));
                            }
                            // Preview time rules when dolby preview is on: a positive exem or st 8
                            // takes the payload's preview, kept unchanged when preview is absent,
                            // and every other case uses the full duration. When the flag is off:
                            // st 2 uses the duration, st 8 takes preview, and other st values take
                            // preview only when exem is positive, else the duration. Example with
                            // the flag off, st 1, exem 0 and duration 600: the preview time
                            // becomes 600.
                            boolean enableDolbyPreview = TVKMediaPlayerConfig.PlayerConfig.enable_dolby_preview.getValue().booleanValue();
                            if (enableDolbyPreview){

                                if (mdl.getExem() > 0 ||8 == mdl.getSt()) { //如果有付费或者杜比类型，才读取preview

                                    if(dsl.has("preview")){
                                        mdl.setPrePlayTime(dsl.optInt("preview"));
                                    }

                                } else {

                                    if (2 == mdl.getSt()) {

                                        mdl.setPrePlayTime(mdl.getDuration());
                                    } else if(1 == mdl.getSt()){

                                        mdl.setPrePlayTime(mdl.getDuration());
                                    }
                                    else {

                                        mdl.setPrePlayTime(mdl.getDuration());
                                    }


                                }

                            }else{
                                if(2 == mdl.getSt()){

                                    mdl.setPrePlayTime(mdl.getDuration());
                                }else if(8 == mdl.getSt()){

                                    if(dsl.has("preview")){
                                        mdl.setPrePlayTime(dsl.optInt("preview"));
                                    }
                                } else{
                                    if (mdl.getExem() > 0) {
                                        if(dsl.has("preview")){
                                            mdl.setPrePlayTime(dsl.optInt("preview"));
                                        }
                                    } else {
                                        mdl.setPrePlayTime(mdl.getDuration());
                                    }
                                }
                            }

                            // PL type 1 marks info built from JSON. The XML branch sets 2 instead.
                            mdl.setPLType(1);
                        }

                    } catch (Exception err) {
                        // Errors are only logged. The partly filled mdl still goes through
                        // fillDefaultDefinition at the end.
                        Logger.printException("MediaPlayermgr", err);
                    }
                }
                /* 伪xml请求*/
                else {
                    // Declared outside the try because the subtitle block and the later blocks
                    // reuse the parsed document. If parsing fails, the catch returns early, so
                    // these are never read unassigned.
                    Document videoInfoDocument;
                    NodeList root;
                    try {
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        // reject DTDs so that no external entity is ever resolved
                        try {
                            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        } catch (ParserConfigurationException featureError) {
                            // Parsers that do not know this feature throw
                            // ParserConfigurationException. The fallback then only turns off
                            // entity-reference expansion.
                            factory.setExpandEntityReferences(false);
                        }
                        DocumentBuilder db = factory.newDocumentBuilder();
                        // Any parse error, including a rejected DOCTYPE, jumps to the catch. That
                        // catch returns the default-filled info without reading subtitles or any
                        // later field.
                        videoInfoDocument = db.parse(new InputSource(new StringReader(xmlData)));
                        root = videoInfoDocument.getChildNodes();

                        // audio track
                        NodeList alList = videoInfoDocument.getElementsByTagName("al");
                        // Only the first al is read. Child lists include whitespace text nodes,
                        // which is why each child is matched by name before it is used.
                        if (alList != null && alList.getLength() > 0) {
                            NodeList aiList = videoInfoDocument.getElementsByTagName("al")
                                    .item(0).getChildNodes();
                            for (int j = 0; j < aiList.getLength(); ++j) {
                                if (aiList.item(j).getNodeName().equalsIgnoreCase("ai")) {

                                    NodeList ai = aiList.item(j).getChildNodes();

                                    // Values are reset for each ai. A track missing a field
                                    // therefore gets an empty string, 0, or a null URL list, never
                                    // the previous track's value.
                                    String showName = "";
                                    String track = "";
                                    String keyid = "";
                                    int selected = 0;
                                    int lmt = 0;
                                    int radioType = 0;
                                    int preview =0;
                                    ArrayList<String> arrayList = null;
                                    String action = "";

                                    for (int k = 0; k < ai.getLength(); ++k) {
                                        if (ai.item(k).getNodeName().equalsIgnoreCase("name")) {
                                            showName = ai.item(k).getTextContent();
                                        } else if (ai.item(k).getNodeName().equalsIgnoreCase("audio")) {
                                            radioType = ParseUtils.parseInt(ai.item(k).getTextContent(), 0);
                                        } else if (ai.item(k).getNodeName().equalsIgnoreCase("keyid")) {
                                            keyid = ai.item(k).getTextContent();
                                        } else if (ai.item(k).getNodeName().equalsIgnoreCase("sl")) {
                                            selected = ParseUtils.parseInt(ai.item(k).getTextContent(), 0);
                                        } else if (ai.item(k).getNodeName().equalsIgnoreCase("track")) {
                                            track = ai.item(k).getTextContent();
                                        } else if (ai.item(k).getNodeName().equalsIgnoreCase("lmt")) {
                                            lmt = ParseUtils.parseInt(ai.item(k).getTextContent(), 0);
                                            // Any non-zero lmt, negative values included, becomes
                                            // 1 here. The JSON audio path maps only positive
                                            // values.
                                            if (lmt == 0) lmt = 0;
                                            else
                                                lmt = 1;
                                        } else if (ai.item(k).getNodeName().equalsIgnoreCase("preview")) {
                                            preview = ParseUtils.parseInt(ai.item(k).getTextContent(), 0);
                                        } else if (ai.item(k).getNodeName().equalsIgnoreCase("ul")) {
                                            // For each child of ul, only the first grandchild is
                                            // checked, and its text is taken when it is named url.
                                            // A ul with no children leaves the URL list null.
                                            NodeList child = ai.item(k).getChildNodes();
                                            if (child.getLength() > 0) {
                                                arrayList = new ArrayList<String>();
                                                for (int i = 0; i < child.getLength(); i++) {
                                                    NodeList gchild = child.item(i).getChildNodes();
                                                    if (gchild.item(0).getNodeName().equals("url")) {
                                                        arrayList.add(gchild.item(0).getTextContent());
                                                    }
                                                }
                                            }
                                        } else if (ai.item(k).getNodeName().equalsIgnoreCase("action")) {
                                            action = ai.item(k).getTextContent();
                                        }
                                    }

                                    TVKNetVideoInfo.AudioTrackInfo audioTrackInfo = new TVKNetVideoInfo.AudioTrackInfo();
                                    audioTrackInfo.setAudioShowName(showName);
                                    audioTrackInfo.setAudioTrack(track);
                                    audioTrackInfo.setKeyId(keyid);
                                    audioTrackInfo.setAudioPrePlayTime(preview);
                                    audioTrackInfo.setAudioType(radioType);
                                    audioTrackInfo.setVip(lmt);
                                    audioTrackInfo.setAudioUrlList(arrayList);
                                    audioTrackInfo.setAction(action);

                                    // As in JSON, a track with sl 1 becomes current and is still
                                    // added to the list. The last such track wins.
                                    if (selected == 1) {
                                        mdl.setCurAudioTrack(audioTrackInfo);
                                    }
                                    mdl.addAudioTrack(audioTrackInfo);
                                }
                            }
                        }
                        // defn
                        NodeList flList = videoInfoDocument.getElementsByTagName("fl");
                        // Only the first fl is read. Children that are not fi, such as whitespace
                        // text nodes, are skipped by the name check.
                        if (flList != null && flList.getLength() > 0) {
                            NodeList fiList = videoInfoDocument.getElementsByTagName("fl").item(0).getChildNodes();

                            // Codec and other values are reset per fi, so fields do not leak
                            // between definitions. A missing video or audio value stays at 1,
                            // while an unparsable one becomes 0.
                            for (int i = 0; i < fiList.getLength(); ++i) {
                                String name = "";
                                String drName = "";
                                String id = "";
                                int set = 0;
                                int lmt = 0;
                                long fs = 0;
                                int audioCodec = 1;
                                int videoCodec = 1;
                                int drm = 0;

                                if (fiList.item(i).getNodeName().equalsIgnoreCase("fi")) {
                                    NodeList setTmp = fiList.item(i).getChildNodes();
                                    TVKNetVideoInfo.DefnInfo dr;
                                    for (int j = 0; j < setTmp.getLength(); j++) {
                                        if (setTmp.item(j).getNodeName().equalsIgnoreCase("name")) {
                                            name = setTmp.item(j).getTextContent();
                                        } else if (setTmp.item(j).getNodeName().equalsIgnoreCase("br")) {
                                            // br is ignored
                                        } else if (setTmp.item(j).getNodeName().equalsIgnoreCase("id")) {
                                            id = setTmp.item(j).getTextContent();
                                        } else if (setTmp.item(j).getNodeName().equalsIgnoreCase("sl")) {
                                            // sl is parsed leniently: anything but the text "1"
                                            // leaves this definition non-current.
                                            set = ParseUtils.parseInt(setTmp.item(j).getTextContent(), 0);
                                        } else if (setTmp.item(j).getNodeName().equalsIgnoreCase("cname")) {
                                            drName = setTmp.item(j).getTextContent();
                                        } else if (setTmp.item(j).getNodeName().equalsIgnoreCase("lmt")) {
                                            lmt = ParseUtils.parseInt(setTmp.item(j).getTextContent(), 0);
                                            if (lmt == 0) lmt = 0;
                                            else
                                                lmt = 1;
                                        } else if (setTmp.item(j).getNodeName().equalsIgnoreCase("fs")) {
                                            fs = ParseUtils.parseLong(setTmp.item(j).getTextContent(), 0L);
                                        } else if (setTmp.item(j).getNodeName().equalsIgnoreCase("video")) {
                                            videoCodec = ParseUtils.parseInt(setTmp.item(j).getTextContent(), 0);
                                        } else if (setTmp.item(j).getNodeName().equalsIgnoreCase("audio")) {
                                            audioCodec = ParseUtils.parseInt(setTmp.item(j).getTextContent(), 0);
                                        } else if (setTmp.item(j).getNodeName().equalsIgnoreCase("drm")) {
                                            drm = ParseUtils.parseInt(setTmp.item(j).getTextContent(), 0);
                                        }
                                    }

                                    dr = new TVKNetVideoInfo.DefnInfo();
                                    dr.setDefn(name);
                                    dr.setVip(lmt);
                                    // id is kept as text while scanning and parsed once here.
                                    // Non-numeric text gives 0.
                                    dr.setDefnId(ParseUtils.parseInt(id, 0));
                                    dr.setFileSize(fs);
                                    dr.setAudioCodec(audioCodec);
                                    dr.setVideoCodec(videoCodec);
                                    dr.setDrm(drm);
                                    if (!TextUtils.isEmpty(drName)) {
                                        dr.setDefnName(ParseUtils.decodeString(drName));
                                    } else {
                                        dr.setDefnName(DefinitionNameMapper.getDisplayName(name));
                                    }

                                    // An fi with sl 1 becomes current. If several have it, the
                                    // last one wins.
                                    if (1 == set) {
                                        mdl.setCurDefinition(dr);
                                        mdl.setCurDefinition(dr);
                                    }

                                    // The same hd replace-or-drop rules as in JSON apply, so the
                                    // list can be shorter than the number of fi elements.
                                    mdl = addDefinitionInfo(mdl, dr);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Returning here matters: videoInfoDocument may be unset, and every later
                        // block needs it. Tracks and definitions parsed before the error are kept.
                        Logger.printException("MediaPlayermgr", e);
                        return fillDefaultDefinition(mdl);
                    }

                    // subtitle
                    try {
                        NodeList sflList = videoInfoDocument.getElementsByTagName("sfl");
                        // sfl is optional. item(0) is null when the tag is absent, and then the
                        // block is skipped.
                        if (sflList != null && sflList.item(0) != null) {
                            NodeList fiList = videoInfoDocument.getElementsByTagName("sfl").item(0).getChildNodes();

                            for (int i = 0; i < fiList.getLength(); ++i) {
                                String name = "";
                                String url = "";
                                String keyid = "";

                                if (fiList.item(i).getNodeName().equalsIgnoreCase("fi")) {
                                    NodeList setTmp = fiList.item(i).getChildNodes();
                                    TVKNetVideoInfo.SubTitle dr;
                                    for (int j = 0; j < setTmp.getLength(); j++) {
                                        if (setTmp.item(j).getNodeName().equalsIgnoreCase("name")) {
                                            name = setTmp.item(j).getTextContent();
                                        } else if (setTmp.item(j).getNodeName().equalsIgnoreCase("url")) {
                                            url = setTmp.item(j).getTextContent();
                                        } else if (setTmp.item(j).getNodeName().equalsIgnoreCase("keyid")) {
                                            keyid = setTmp.item(j).getTextContent();
                                        }
                                    }
                                    // An fi with neither name nor url is dropped. Otherwise the
                                    // url always becomes a one-element list, even when it is
                                    // empty.
                                    if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(url)) {
                                        dr = new TVKNetVideoInfo.SubTitle();
                                        dr.setmName(name);
                                        List<String> urls = new ArrayList<String>();
                                        urls.add(url);
                                        dr.setUrlList(urls);
                                        dr.setmKeyId(keyid);
                                        mdl.addSubTitle(dr);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // subtitles are optional, a broken list is skipped
                    }

                    // All remaining fields share this one try. The first exception ends parsing of
                    // everything after it, while values set before it remain on mdl.
                    try {
                        NodeList dltypeList = videoInfoDocument.getElementsByTagName("dltype");
                        if (dltypeList.getLength() > 0) {
                            // Only the first dltype element is read. Its text is parsed with 0 as
                            // the fallback.
                            String dltype = dltypeList.item(0).getFirstChild().getNodeValue();
                            mdl.setDownloadType(ParseUtils.parseInt(dltype, 0));
                        }

                        // Every cl element in the document is scanned, not only the first. A
                        // positive fc sets download type 4, which overrides dltype.
                        NodeList clList = videoInfoDocument.getElementsByTagName("cl");

                        //取出cl 下 ci的内容
                        for (int ii = 0; ii < clList.getLength(); ii++) {
                            NodeList clTemp = clList.item(ii).getChildNodes();
                            for (int j = 0; j < clTemp.getLength(); j++) {
                                if (clTemp.item(j).getNodeName().equalsIgnoreCase("fc")) {
                                    int cFlag = ParseUtils.parseInt(clTemp.item(j).getTextContent(), 0);
                                    if (cFlag > 0) {
                                        mdl.setDownloadType(4);
                                    }
                                } else if (clTemp.item(j).getNodeName().equalsIgnoreCase("ci")) {
                                    // Each ci becomes one Section, added in document order. The cd
                                    // and cs texts are parsed leniently, so unreadable values give
                                    // 0.
                                    NodeList ciList = clTemp.item(j).getChildNodes();
                                    TVKVideoInfo.Section section = new TVKVideoInfo.Section();
                                    for (int i = 0; i < ciList.getLength(); i++) {
                                        if (ciList.item(i).getNodeName().equalsIgnoreCase("cd")) {
                                            double cDuration = ParseUtils.parseDouble(ciList.item(i).getTextContent(), 0.0);
                                            section.setDuration(cDuration);
                                        } else if (ciList.item(i).getNodeName().equalsIgnoreCase("cs")) {
                                            int cSize = ParseUtils.parseInt(ciList.item(i).getTextContent(), 0);
                                            section.setSize(cSize);
                                        } else if (ciList.item(i).getNodeName().equalsIgnoreCase("idx")) {
                                            // idx is ignored
                                        } else if (ciList.item(i).getNodeName().equalsIgnoreCase("keyid")) {
                                            section.setKeyId(ciList.item(i).getTextContent());
                                        }
                                    }
                                    mdl.addSection(section);
                                }
                            }
                        }

                        // Every vi element in the document is scanned. When there are several,
                        // later values replace earlier ones.
                        NodeList viList = videoInfoDocument.getElementsByTagName("vi");
                        for (int i = 0; i < viList.getLength(); ++i) {
                            NodeList viTemp = viList.item(i).getChildNodes();

                            for (int j = 0; j < viTemp.getLength(); ++j) {
                                if (viTemp.item(j).getNodeName().equalsIgnoreCase("dm")) {
                                    mdl.setDanmuState(ParseUtils.parseInt(viTemp.item(j).getTextContent(), 0));
                                } else if (viTemp.item(j).getNodeName().equalsIgnoreCase("ch")) {
                                    mdl.setPayCh(ParseUtils.parseInt(viTemp.item(j).getTextContent(), 0));
                                } else if (viTemp.item(j).getNodeName().equalsIgnoreCase("st")) {
                                    mdl.setSt(ParseUtils.parseInt(viTemp.item(j).getTextContent(), 0));
                                } else if (viTemp.item(j).getNodeName().equalsIgnoreCase("td")) {
                                    // td is parsed as a double and then truncated: "5400.8"
                                    // becomes 5400.
                                    double duration = ParseUtils.parseDouble(viTemp.item(j).getTextContent(), 0.0);
                                    mdl.setDuration((int) duration);
                                } else if (viTemp.item(j).getNodeName().equalsIgnoreCase("fs")) {
                                    mdl.setFileSize(ParseUtils.parseLong(viTemp.item(j).getTextContent(), 0L));
                                } else if (viTemp.item(j).getNodeName().equalsIgnoreCase("ti")) {
                                    mdl.setTitle(viTemp.item(j).getTextContent());
                                } else if (viTemp.item(j).getNodeName().equalsIgnoreCase("targetid")) {
                                    mdl.setTargetId(viTemp.item(j).getTextContent());
                                } else if (viTemp.item(j).getNodeName().equalsIgnoreCase("pl")) {
                                    // nodeToXmlString serializes pl and removes its children from
                                    // the document while doing so.
                                    mdl.setPLString(nodeToXmlString(viTemp.item(j)));
                                } else if (viTemp.item(j).getNodeName().equalsIgnoreCase("lnk")) {
                                    mdl.setLnk(viTemp.item(j).getTextContent());
                                } else if (viTemp.item(j).getNodeName().equalsIgnoreCase("drm")) {
                                    mdl.setDrm(ParseUtils.parseInt(viTemp.item(j).getTextContent(), 0));
                                } else if (viTemp.item(j).getNodeName().equalsIgnoreCase("enc")) {
                                    mdl.setEnc(ParseUtils.parseInt(viTemp.item(j).getTextContent(), 0));
                                } else if (viTemp.item(j).getNodeName().equalsIgnoreCase("hevc")) {
                                    if (ParseUtils.parseInt(viTemp.item(j).getTextContent(), 0) == 0) {
                                        mdl.setIsHevc(false);
                                    } else {
                                        mdl.setIsHevc(true);
                                    }
                                } else if (viTemp.item(j).getNodeName().equalsIgnoreCase("fn")) {
                                    mdl.setFileName(viTemp.item(j).getTextContent());
                                } else if (viTemp.item(j).getNodeName().equalsIgnoreCase("iflag")) {
                                    mdl.setIFlag(ParseUtils.parseInt(viTemp.item(j).getTextContent(), 0));
                                } else if (viTemp.item(j).getNodeName().equalsIgnoreCase("base")) {
                                    mdl.setBase(!viTemp.item(j).getTextContent().isEmpty());
                                } else if (viTemp.item(j).getNodeName().equalsIgnoreCase("vw")) {
                                    mdl.setVideoWidth(ParseUtils.parseInt(viTemp.item(j).getTextContent(), 0));
                                } else if (viTemp.item(j).getNodeName().equalsIgnoreCase("vh")) {
                                    mdl.setVideoHeight(ParseUtils.parseInt(viTemp.item(j).getTextContent(), 0));
                                }
                                else if (viTemp.item(j).getNodeName().equalsIgnoreCase("vid")) {
                                    mdl.setVid(viTemp.item(j).getTextContent());
                                }else if(viTemp.item(j).getNodeName().equalsIgnoreCase("mst")) {
                                    mdl.setMediaVideoState(ParseUtils.parseInt(viTemp.item(j).getTextContent(), 0));
                                }else if(viTemp.item(j).getNodeName().equalsIgnoreCase("wh")){
                                    mdl.setWHRadio(ParseUtils.parseFloat(viTemp.item(j).getTextContent(), 0));
                                }else if(viTemp.item(j).getNodeName().equalsIgnoreCase("vr")){
                                    mdl.setMediaVideoType(ParseUtils.parseInt(viTemp.item(j).getTextContent(), 0));
                                }else if(viTemp.item(j).getNodeName().equalsIgnoreCase("head")){
                                    mdl.setStartPos(ParseUtils.parseInt(viTemp.item(j).getTextContent(), 0));
                                }else if(viTemp.item(j).getNodeName().equalsIgnoreCase("tail")){
                                    mdl.setEndPos(ParseUtils.parseInt(viTemp.item(j).getTextContent(), 0));
                                }else if(viTemp.item(j).getNodeName().equalsIgnoreCase("videotype")){
                                    mdl.setVideoType(ParseUtils.parseInt(viTemp.item(j).getTextContent(), 0));
                                }else if(viTemp.item(j).getNodeName().equalsIgnoreCase("vst")){
                                    mdl.setVst(ParseUtils.parseInt(viTemp.item(j).getTextContent(), 0));
                                }
								else if(viTemp.item(j).getNodeName().equalsIgnoreCase("tie")){
                                    mdl.setTie(ParseUtils.parseInt(viTemp.item(j).getTextContent(), 0));
                                }
                            }
                        }
                        mdl.setPLType(2);

                        // logo
                        NodeList wlList = videoInfoDocument.getElementsByTagName("wi");
                        for (int j = 0; j < wlList.getLength(); ++j) {
                            NodeList wiList = wlList.item(j).getChildNodes();
                            TVKLogo logo = new TVKLogo();
                            for (int k = 0; k < wiList.getLength(); ++k) {
                                if (wiList.item(k).getNodeName().equalsIgnoreCase("y")) {
                                    logo.setY(ParseUtils.parseInt(wiList.item(k).getTextContent(), 0));
                                }

                                if (wiList.item(k).getNodeName().equalsIgnoreCase("x")) {
                                    logo.setX(ParseUtils.parseInt(wiList.item(k).getTextContent(), 0));
                                }
                                if (wiList.item(k).getNodeName().equalsIgnoreCase("w")) {
                                    logo.setWidth(ParseUtils.parseInt(wiList.item(k).getTextContent(), 0));
                                }
                                if (wiList.item(k).getNodeName().equalsIgnoreCase("h")) {
                                    logo.setHeight(ParseUtils.parseInt(wiList.item(k).getTextContent(), 0));
                                }
                                if (wiList.item(k).getNodeName().equalsIgnoreCase("id")) {
                                    logo.setId(ParseUtils.parseInt(wiList.item(k).getTextContent(), 0));
                                }
                                if (wiList.item(k).getNodeName().equalsIgnoreCase("a")) {
                                    logo.setAlpha(ParseUtils.parseInt(wiList.item(k).getTextContent(), 0));
                                }
                                if (wiList.item(k).getNodeName().equalsIgnoreCase("md5")) {
                                    logo.setMd5(wiList.item(k).getTextContent());
                                }
                                if (wiList.item(k).getNodeName().equalsIgnoreCase("url")) {
                                    logo.setUrl(wiList.item(k).getTextContent());
                                }
                                if (wiList.item(k).getNodeName().equalsIgnoreCase("surl")) {
                                    logo.setSurl(wiList.item(k).getTextContent());
                                }
                            }

                            logo.setShow(true);
                            mdl.addLogo(logo);
                        }

                        // Walks from the document's first child to its first vl, then to that vl's
                        // first vi, then to that vi's wl and ul. Each search leaves its index
                        // equal to the list length when nothing matches. That turns into null here
                        // and makes the later steps skip.
                        NodeList children = root.item(0).getChildNodes();
                        int vlIndex = 0;
                        for (; vlIndex < children.getLength(); vlIndex++) {
                            if (children.item(vlIndex).getNodeName().equalsIgnoreCase("vl")) {
                                break;
                            }
                        }

                        NodeList vlChildren = (vlIndex == children.getLength() ? null : children.item(vlIndex).getChildNodes());
                        int viIndex = 0;
                        for (; vlChildren != null && viIndex < vlChildren.getLength(); viIndex++) {
                            if (vlChildren.item(viIndex).getNodeName().equalsIgnoreCase("vi")) {
                                break;
                            }
                        }

                        NodeList viChildren = (vlChildren != null && viIndex != vlChildren.getLength() ? vlChildren.item(viIndex).getChildNodes() : null);
                        int wiIndex = 0;
                        for (; viChildren != null && wiIndex < viChildren.getLength(); wiIndex++) {
                            if (viChildren.item(wiIndex).getNodeName().equalsIgnoreCase("wl")) {
                                break;
                            }
                        }

                        // The wl children are used only for the action value read below. The logos
                        // were already taken from every wi.
                        NodeList wiChildren = (viChildren != null && wiIndex != viChildren.getLength() ? viChildren.item(wiIndex).getChildNodes() : null);

                        int uiIndex = 0;
                        for (; viChildren != null && uiIndex < viChildren.getLength(); uiIndex++) {
                            if (viChildren.item(uiIndex).getNodeName().equalsIgnoreCase("ul")) {
                                break;
                            }
                        }

                        NodeList uiChildren = (viChildren != null && uiIndex != viChildren.getLength() ? viChildren.item(uiIndex).getChildNodes() : null);

                        // url list
                        if (uiChildren != null) {
                            // j is the position among all children of ul, text nodes included. The
                            // same j is used both as the ReferUrl index and as the host index.
                            for (int j = 0; j < uiChildren.getLength(); ++j) {
                                if (uiChildren.item(j).getNodeName().equalsIgnoreCase("ui")) {
                                    TVKVideoInfo.ReferUrl info = new TVKVideoInfo.ReferUrl();
                                    NodeList uiItem = uiChildren.item(j).getChildNodes();
                                    for (int k = 0; k < uiItem.getLength(); ++k) {
                                        if (uiItem.item(k).getNodeName().equalsIgnoreCase("dt")) {
                                            info.setDt(ParseUtils.parseInt(uiItem.item(k).getTextContent(), 0));
                                        }
                                        if (uiItem.item(k).getNodeName().equalsIgnoreCase("dtc")) {
                                            info.setDtc(ParseUtils.parseInt(uiItem.item(k).getTextContent(), 0));
                                        }
                                        if (uiItem.item(k).getNodeName().equalsIgnoreCase("url")) {
                                            info.setUrl(uiItem.item(k).getTextContent());

                                            String url = uiItem.item(k).getTextContent();
                                            Pattern p = Pattern.compile("(?<=//|)((\\w)+\\.)+\\w+");
                                            if (url != null && !TextUtils.isEmpty(url)) {
                                                Matcher m = p.matcher(url);
                                                if (m.find() && m.group() != null) {
                                                    mdl.addVideoDownloadHostItem(j, m.group());
                                                }
                                            }
                                        }
                                        if (uiItem.item(k).getNodeName().equalsIgnoreCase("vt")) {
                                            info.setVt(ParseUtils.parseInt(uiItem.item(k).getTextContent(), 0));
                                        }
                                        if (uiItem.item(k).getNodeName().equalsIgnoreCase("path")) {
                                            info.setPath(uiItem.item(k).getTextContent());
                                        }
                                        if (uiItem.item(k).getNodeName().equalsIgnoreCase("spip")) {
                                            info.setSpIp(uiItem.item(k).getTextContent());
                                        }
                                        if (uiItem.item(k).getNodeName().equalsIgnoreCase("spport")) {
                                            info.setSpPort(ParseUtils.parseInt(uiItem.item(k).getTextContent(), 0));
                                        }
                                        // The hls children pt, st, hk and stype fill one HlsNode.
                                        // A non-numeric st becomes 0.
                                        if (uiItem.item(k).getNodeName().equalsIgnoreCase("hls")) {
                                            NodeList hlsList = uiItem.item(k).getChildNodes();
                                            TVKVideoInfo.HlsNode hls = new TVKVideoInfo.HlsNode();
                                            for (int i = 0; i < hlsList.getLength(); ++i) {
                                                if (hlsList.item(i).getNodeName().equalsIgnoreCase("pt")) {
                                                    hls.setPt(hlsList.item(i).getTextContent());
                                                }
                                                if (hlsList.item(i).getNodeName().equalsIgnoreCase("st")) {
                                                    hls.setSt(ParseUtils.parseInt(hlsList.item(i).getTextContent(), 0));
                                                }
                                                if (hlsList.item(i).getNodeName().equalsIgnoreCase("hk")) {
                                                    hls.setHk(hlsList.item(i).getTextContent());
                                                }
                                                if (hlsList.item(i).getNodeName().equalsIgnoreCase("stype")) {
                                                    hls.setStype(hlsList.item(i).getTextContent());
                                                }
                                            }
                                            info.setHlsNode(hls);
                                        }
                                    }

                                    // The ReferUrl is stored even when the ui has no url child.
                                    mdl.addReferUrl(j, info);
                                }
                            }
                        }

                        if (wiChildren != null) {
                            for (int i = 0; i < wiChildren.getLength(); ++i) {
                                if (wiChildren.item(i).getNodeName().equalsIgnoreCase("action")) {
                                    mdl.setAction(wiChildren.item(i).getTextContent());// 只需要设置action即可
                                    break;
                                }
                            }
                        }

                        // exem is read before the preview decision, which depends on it.
                        NodeList exNodeList = videoInfoDocument.getElementsByTagName("exem");
                        if (exNodeList.getLength() > 0) {
                            String exem = exNodeList.item(0).getFirstChild().getNodeValue();
                            mdl.setExem(ParseUtils.parseInt(exem, 0));
                        }

                        // preview time
                        boolean enableDolbyPreview = TVKMediaPlayerConfig.PlayerConfig.enable_dolby_preview.getValue().booleanValue();

                        // Same rules as the JSON branch when dolby preview is on. The difference
                        // is that a preview element whose text is not a number gives 300 rather
                        // than 0.
                        if (enableDolbyPreview){
                            if(mdl.getExem() > 0 || 8== mdl.getSt()) {
                                NodeList previewNodeList = videoInfoDocument.getElementsByTagName("preview");
                                if (previewNodeList.getLength() > 0) {
                                    String preView = previewNodeList.item(0).getFirstChild().getNodeValue();
                                    mdl.setPrePlayTime(ParseUtils.parseInt(preView, 300));
                                }
                            }else {

                                if(2 == mdl.getSt()){
                                    mdl.setPrePlayTime(mdl.getDuration());
                                }else if(1 == mdl.getSt()){
                                    mdl.setPrePlayTime(mdl.getDuration());
                                }
                                else {
                                    mdl.setPrePlayTime(mdl.getDuration());
                                }                            }

                        }else{
                            // Same outcome as the JSON branch's flag-off rules. st 2, or an st
                            // other than 8 with exem at most 0, uses the duration; otherwise the
                            // first preview element is read. Example: st 8 with preview "120"
                            // gives 120.
                            if(2 == mdl.getSt()){
                                mdl.setPrePlayTime(mdl.getDuration());
                            } else if(8 != mdl.getSt() && mdl.getExem() <= 0){
                                mdl.setPrePlayTime(mdl.getDuration());
                            }
                            else{
                                NodeList previewNodeList = videoInfoDocument.getElementsByTagName("preview");
                                if (previewNodeList.getLength() > 0) {
                                    String preView = previewNodeList.item(0).getFirstChild().getNodeValue();
                                    mdl.setPrePlayTime(ParseUtils.parseInt(preView, 300));
                                }
                            }
                        }

                        // Only the first li in the document is read. show is false only when its
                        // text parses to 0.
                        NodeList liList = videoInfoDocument.getElementsByTagName("li");
                        if (liList != null && liList.getLength() >= 1) {
                            NodeList liTemp = liList.item(0).getChildNodes();
                            if (liTemp != null && liTemp.getLength() > 0) {
                                for (int i = 0; i < liTemp.getLength(); i++) {
                                    if (liTemp.item(i).getNodeName().equalsIgnoreCase("h")) {
                                        mdl.setLlHeight(ParseUtils.parseInt(liTemp.item(i).getTextContent(), 0));
                                    } else if (liTemp.item(i).getNodeName().equalsIgnoreCase("w")) {
                                        mdl.setLlWidth(ParseUtils.parseInt(liTemp.item(i).getTextContent(), 0));
                                    } else if (liTemp.item(i).getNodeName().equalsIgnoreCase("x")) {
                                        mdl.setLlX(ParseUtils.parseInt(liTemp.item(i).getTextContent(), 0));
                                    } else if (liTemp.item(i).getNodeName().equalsIgnoreCase("y")) {
                                        mdl.setLlY(ParseUtils.parseInt(liTemp.item(i).getTextContent(), 0));
                                    } else if (liTemp.item(i).getNodeName().equalsIgnoreCase("show")) {
                                        if (ParseUtils.parseInt(liTemp.item(i).getTextContent(), 0) == 0)
                                            mdl.setLlShow(false);
                                        else
                                            mdl.setLlShow(true);
                                    }
                                }
                            }
                        }

                        // The first ip element anywhere in the document gives the WAN IP.
                        NodeList ipList = videoInfoDocument.getElementsByTagName("ip");
                        if(ipList != null && ipList.getLength() > 0){
                            mdl.setWanIP(ipList.item(0).getTextContent());
                        }

                    } catch (Exception e) {
                        Logger.printException("MediaPlayermgr", e);
                    }
                }
            }

            // Both branches end here, so even an empty payload or a failed parse yields an info
            // that has a current definition.
            return fillDefaultDefinition(mdl);
        }

        /***
         * 把hls节点的内容读取出来
         * @param json
         * @return
         */
        private TVKVideoInfo.HlsNode parseHlsNode(JSONObject json) throws JSONException {
            // Reads the optional pt, st, hk and stype fields of a ui's hls object. st falls back
            // to 0 through optInt when it is not numeric.
            TVKVideoInfo.HlsNode item = new TVKVideoInfo.HlsNode();
            if (json.has("pt")) {
                item.setPt(json.getString("pt"));
            }
            if (json.has("st")) {
                item.setSt(json.optInt("st"));
            }
            if (json.has("hk")) {
                item.setHk(json.optString("hk"));
            }
            if (json.has("stype")) {
                item.setStype(json.optString("stype"));
            }
            return item;

        }


        //fill up default defn if no definition found in vinfo
        private  TVKVideoInfo fillDefaultDefinition(TVKVideoInfo info){
            // With no current definition, a free "hd" entry named by DefinitionNameMapper becomes
            // current. Otherwise the existing current definition is normalized in place.
            if(info == null){
                return null;
            }

            if(info.getCurDefinition() == null){
                TVKNetVideoInfo.DefnInfo  dr = new TVKNetVideoInfo.DefnInfo();
                dr.setDefn("hd");
                dr.setDefnName(DefinitionNameMapper.getDisplayName("hd"));
                dr.setVip(0);
                info.setCurDefinition(dr);
            }else{
                info.setCurDefinition( normalizeDefinition(info.getCurDefinition()));
            }

            // The current definition is added to the list only when the list is null. A list that
            // exists but has no sl 1 entry does not gain the default.
            if(info.getDefinitionList() == null){
                info.addDefinition(info.getCurDefinition());
            }

            return info;
        }


        // Mutates and returns the same object. An "mp4" code, in any case, becomes "hd" and takes
        // the mapper's hd name, which overrides a name built from cname. An empty name is then
        // filled from the mapper for its code. Example: defn "MP4" with name "X" ends as "hd" with
        // the mapper's hd name.
        private TVKNetVideoInfo.DefnInfo normalizeDefinition(TVKNetVideoInfo.DefnInfo oldDefn){
            if (oldDefn == null)
                return null;

            // the legacy mp4 definition is treated as hd
            if(oldDefn.getDefn().equalsIgnoreCase("mp4")){
                oldDefn.setDefn("hd");
                oldDefn.setDefnName(DefinitionNameMapper.getDisplayName("hd"));
            }

            //下面将补齐defn对应的名字，主要针对没有name字段的
            if (TextUtils.isEmpty(oldDefn.getDefnName())) {
                oldDefn.setDefnName(DefinitionNameMapper.getDisplayName(oldDefn.getDefn()));
            }

            return oldDefn;
        }


        // adds a definition; a second hd entry with another name replaces the existing hd entry
        private TVKVideoInfo addDefinitionInfo(TVKVideoInfo info, TVKNetVideoInfo.DefnInfo dr){

            // Normalizes first, so an "mp4" entry is compared as hd. When the list already has an
            // hd entry, a new hd with a non-mapper name replaces it, and one with the mapper's hd
            // name is not added. Example: the list holds the mapper-named hd; a new hd named "X"
            // from cname replaces it, while another plain hd is skipped. Non-hd entries, and any
            // entry when the list is null, are always added.
            dr = normalizeDefinition(dr);

            boolean isNeedRemove = false;
            TVKNetVideoInfo.DefnInfo oldDr = null;
            boolean isNeedAdd =true;
            // Only the first hd entry in the list is considered, because of the break below.
            if(dr.getDefn().equalsIgnoreCase("hd") && info.getDefinitionList() != null) {
                for (TVKNetVideoInfo.DefnInfo tempDefn : info.getDefinitionList()) {
                    if (tempDefn.getDefn().compareToIgnoreCase("hd") == 0) {
                        if (dr.getDefnName().compareToIgnoreCase(DefinitionNameMapper.getDisplayName("hd")) != 0) {
                            //need remove old defn
                            isNeedRemove = true;
                            oldDr = tempDefn;
                            isNeedAdd = true;
                        } else {
                            //the same fmt data, not add
                            isNeedAdd = false;
                        }

                        break;
                    }
                }
            }

            if(info.getDefinitionList()!=null && isNeedRemove && oldDr!=null){

                Logger.info(logTag, "isNeedRemove");

                // The old entry is removed by object identity before the new one is appended, so
                // the replacement goes to the end of the list.
                info.getDefinitionList().remove(oldDr);
            }
            if(isNeedAdd){
                info.addDefinition(dr);
            }

            return info;
        }

        // Rebuilds an element as tag text and consumes it: each child is removed from the DOM
        // after it is written, so the node is empty afterwards. A node whose first child has
        // children is wrapped in its own tags, and each element child is handled recursively. A
        // leaf child is written with the parent's tag around its value. Example:
        // <pl><p><c>a</c></p></pl> gives "<pl><p><c>a</c></p></pl>".
        private String nodeToXmlString(final Node element) {
            StringBuilder xmlBuilder = new StringBuilder();
            try {
                boolean isContainSub = false;
                // The wrapping tags are decided from the first child only, before any child is
                // removed.
                if (element.hasChildNodes() && element.getFirstChild().hasChildNodes()) {
                    xmlBuilder.append("<").append(element.getNodeName()).append(">");
                    isContainSub = true;
                }

                while (element.hasChildNodes()) {
                    Node childNode = element.getFirstChild();
                    if (childNode.hasChildNodes()) {
                        xmlBuilder.append(nodeToXmlString(childNode));
                    } else {
                        // For a leaf child the parent's name is used as the tag. That is how a
                        // text child comes out as <name>value</name>.
                        xmlBuilder.append("<").append(element.getNodeName()).append(">");
                        xmlBuilder.append(childNode.getNodeValue());
                        xmlBuilder.append("</").append(element.getNodeName()).append(">");
                    }
                    // Removing the first child is what moves the loop forward. Without it, the
                    // loop would never end.
                    element.removeChild(element.getFirstChild());
                }

                if (isContainSub)
                    xmlBuilder.append("</").append(element.getNodeName()).append(">");
            } catch (Exception e) {
                // On error, the text built so far is returned.
                Logger.error(logTag, "get pl error");
            }
            return xmlBuilder.toString();
        }



        // Builds the main play URL. HLS with direct-URL settings present and a network type other
        // than 1 returns the first refer URL unchanged, or null when there are no refer URLs, and
        // adds no parameters. Other HLS cases start from getHlsUrl. Non-HLS joins the base URL and
        // the file name and adds platform, br, fmt, vkey, level and, when present, sha. Both built
        // forms end with sdtfrom and guid.
        private String buildPlayUrlWithParams(TVKVideoInfo mInfo ){
            Uri.Builder builder;
            if (mInfo.isHls()) {
                if (TextUtils.isEmpty(TVKCommParams.directUrlKey)
                        || null == TVKCommParams.directUrlConfig
                        || CpuUtils.getNetworkType(TVKCommParams.getApplicationContext()) == 1) {
                    // 原始的m3u8的void的url地址
                    builder = Uri.parse(mInfo.getHlsUrl()).buildUpon();

                    // The HLS key comes from the first refer URL's hls node. An empty key or the
                    // literal "empty" gives an empty hlskey value.
                    String keys = mInfo.getReferUrls().get(0).getHlsNode().getHk();
                    if (TextUtils.isEmpty(keys) || "empty".equals(keys)) {
                        builder.appendQueryParameter("hlskey", "");
                    } else {
                        builder.appendQueryParameter("hlskey", mInfo.getReferUrls().get(0).getHlsNode().getHk());
                    }
                } else {
                    return mInfo.getReferUrls().size() > 0 ? mInfo.getReferUrls().get(0).getUrl() : null;
                }
            }else {
                // The base URL and the file name are joined as plain text: a base ending "/vod/"
                // and the file "a.mp4" give ".../vod/a.mp4".
                builder = Uri.parse(mInfo.getBaseUrl() + mInfo.getFileName()).buildUpon();
                builder.appendQueryParameter("platform", BaseInfo.getPlatform());
                builder.appendQueryParameter("br", mInfo.getBitrate());
                // fmt is the current definition's code, which is why callers align the definition
                // first. It is an empty value when there is no current definition.
                builder.appendQueryParameter("fmt", mInfo.getCurDefinition() == null ?
                        "" : mInfo.getCurDefinition().getDefn());
                builder.appendQueryParameter("vkey", mInfo.getFvKey());
                builder.appendQueryParameter("level", mInfo.getLevel());
                if (!TextUtils.isEmpty(mInfo.getFsha())) {
                    builder.appendQueryParameter("sha", mInfo.getFsha());
                }
            }
            // sdtfrom and guid are added last, after both the HLS and non-HLS parameters.
            builder.appendQueryParameter("sdtfrom", BaseInfo.getSdtfrom());
            builder.appendQueryParameter("guid", TVKCommParams.getStaGuid());
            return builder.toString();
        }


        // Builds one backup URL for each refer URL after the first, so refer index i fills slot i
        // - 1. For example, three refer URLs give two backups, from indexes 1 and 2, and a single
        // refer URL gives an empty array. Each backup follows buildPlayUrlWithParams' rules,
        // starting from its own refer URL.
        private  String[] buildSectionUrls(TVKVideoInfo mInfo ){
            // section url 是下标为1开始的
            int refUrlSize = mInfo.getReferUrls().size();
            String[] urls = new String[(refUrlSize - 1)];
            for (int i = 1; i < refUrlSize; i++) {
                Uri.Builder builder;
                if (mInfo.isHls()) {
                    String tmpUrl =mInfo.getReferUrls().get(i).getUrl();
                    // The direct-URL condition is checked for each refer URL, with the same three
                    // tests as the main URL.
                    if (TextUtils.isEmpty(TVKCommParams.directUrlKey)
                            ||null == TVKCommParams.directUrlConfig
                            ||1 == CpuUtils.getNetworkType(TVKCommParams.getApplicationContext())) {
                        // 原始的m3u8
                        builder = Uri.parse((mInfo.getReferUrls().get(i).getHlsNode() == null ? tmpUrl : (tmpUrl + mInfo.getReferUrls().get(i).getHlsNode().getPt()))).buildUpon();

                        // A refer URL without an hls node uses its url alone and gets an empty
                        // hlskey. With a node, pt is appended to the url and hk supplies the key.
                        String keys = mInfo.getReferUrls().get(i).getHlsNode() == null ? null : mInfo.getReferUrls().get(i).getHlsNode().getHk();
                        if (TextUtils.isEmpty(keys) || "empty".equals(keys)) {
                            builder.appendQueryParameter("hlskey", "");
                        } else {
                            builder.appendQueryParameter("hlskey", mInfo.getReferUrls().get(i).getHlsNode().getHk());
                        }
                    }else{
                        // In the direct-URL case the refer URL is copied unchanged, with no
                        // sdtfrom or guid added.
                        urls[i - 1] = tmpUrl;
                        continue;
                    }

                }else {
                    // Here the refer URL itself serves as the base for the file name, with the
                    // same parameters as the main non-HLS URL.
                    builder = Uri.parse(mInfo.getReferUrls().get(i).getUrl() + mInfo.getFileName()).buildUpon();
                    builder.appendQueryParameter("platform", BaseInfo.getPlatform());
                    builder.appendQueryParameter("br", mInfo.getBitrate());
                    builder.appendQueryParameter("fmt", mInfo.getCurDefinition() == null ?
                            "" : mInfo.getCurDefinition().getDefn());
                    builder.appendQueryParameter("vkey", mInfo.getFvKey());
                    builder.appendQueryParameter("level", mInfo.getLevel());
                    if (!TextUtils.isEmpty(mInfo.getFsha())) {
                        builder.appendQueryParameter("sha", mInfo.getFsha());
                    }
                }
                builder.appendQueryParameter("sdtfrom", BaseInfo.getSdtfrom());
                builder.appendQueryParameter("guid", TVKCommParams.getStaGuid());
                urls[i - 1] = builder.toString();
            }
            return urls;
        }
    };

    /**
     * the download proxy instance
     */
    protected ITVKPlayManager playManager = DownloadManagerFactory.getPlayManager();

    /**
     * start play with format, the first format to try comes from the player strategy
     */
    protected boolean startPlayWithFormat(final Context context, final TVKPlayerVideoInfo playerVideoInfo,
            final String format, final SparseArray<Object> vBackupInfo, final CgiCallback callback) {
        // Config and proxy-extra params are applied to playerVideoInfo before it is read, because
        // the maps passed on are taken from it afterwards. TVKPlayerStrategy picks the first
        // format type to try for format. usecacheflag is parsed as an int, so "1" gives 1 and a
        // missing or non-numeric value gives 0. The request is never a preload.
        EffectChecker.applyConfigParams(playerVideoInfo);
        EffectChecker.applyProxyExtraParams(playerVideoInfo);
        int dlType = TVKPlayerStrategy.getFirstTryFormatForVOD(context, playerVideoInfo, format);
        int useCacheFlag = ParseUtils.parseInt(playerVideoInfo.getConfigMapValue("usecacheflag", ""), 0);
        return startOnlinePlay(context, dlType, playerVideoInfo.getCid(), playerVideoInfo.getVid(), format,
                playerVideoInfo.isNeedCharge(), false, useCacheFlag,
                playerVideoInfo.getProxyExtraMap(), playerVideoInfo.getExtraRequestParamsMap(), vBackupInfo, callback);
    }




    /**
     * start play with a given format type
     */
    protected boolean startPlayWithFormatId(final Context context, final int formatType,
            final TVKPlayerVideoInfo playerVideoInfo, final String format,
            SparseArray<Object> vBackupInfo,
            final CgiCallback callback) {
        // Same as startPlayWithFormat, except that the caller picks formatType, so no strategy
        // lookup is done.
        EffectChecker.applyConfigParams(playerVideoInfo);
        EffectChecker.applyProxyExtraParams(playerVideoInfo);
        int useCacheFlag = ParseUtils.parseInt(playerVideoInfo.getConfigMapValue("usecacheflag", ""), 0);
        return startOnlinePlay(context, formatType, playerVideoInfo.getCid(), playerVideoInfo.getVid(), format,
                playerVideoInfo.isNeedCharge(), false, useCacheFlag,
                playerVideoInfo.getProxyExtraMap(), playerVideoInfo.getExtraRequestParamsMap(), vBackupInfo, callback);
    }

    /**
     * start play with a given format type and explicit proxy parameter maps
     */
    protected boolean startPlayWithProxyMaps(final Context context, final int formatType,
            final TVKPlayerVideoInfo playerVideoInfo, final String format,
            final Map<String, String> paramsMap, final Map<String, String> extraPrarmsMap,
            SparseArray<Object> vBackupInfo,
            final CgiCallback callback) {

        // Same again, except that the proxy receives the caller's maps instead of
        // playerVideoInfo's. The two apply calls still update playerVideoInfo.
        EffectChecker.applyConfigParams(playerVideoInfo);
        EffectChecker.applyProxyExtraParams(playerVideoInfo);
        int useCacheFlag = ParseUtils.parseInt(playerVideoInfo.getConfigMapValue("usecacheflag", ""), 0);

        return startOnlinePlay(context, formatType, playerVideoInfo.getCid(), playerVideoInfo.getVid(), format,
                playerVideoInfo.isNeedCharge(), false, useCacheFlag, paramsMap, extraPrarmsMap, vBackupInfo, callback);
    }

    /**
     * start play through the download proxy
     */
    protected boolean startOnlinePlay(final Context context, final int formatType, final String cid, final String vid,
            final String format, final boolean isNeedPay, final boolean isPreload, int useCacheFlag,
            final Map<String, String> paramsMap,
            final Map<String, String> extraParamsMap,
            SparseArray<Object> preloadInfo, final CgiCallback callback) {

        // callback is replaced before the proxy call. The listener's query methods read it without
        // any play-id check.
        this.callback =callback;
        boolean result = true;
        try {
            // 获取视频vinfo相关的值
            playId = playManager.startOnlineOrOfflinePlay(context, formatType,
                    cid, vid, format, isNeedPay, isPreload, useCacheFlag, playListener, paramsMap,extraParamsMap);
            // The proxy's id becomes playId, which every listener callback is compared against
            // from now on.
            Logger.info(logTag, "startOnlineOrOfflinePlay mVodPlayDWID=" + playId + "| dlType=" + formatType
                    + "| cid=" + cid + "| vid=" + vid + "| format=" + format + "| isChange=" + isNeedPay);
            // A returned id of -1 is reported as failure type 200 with extra 111011. result stays
            // true, because it reports only whether the call threw, and setPreloadInfo still runs
            // with -1.
            if (playId == -1) {
                Logger.error(logTag, "dealVideoRequest, mVodPlayDWID ==" + playId);
                if (callback != null) {
                    CgiResponseWrapper responseWrapper = new CgiResponseWrapper(getSessionId(), playId);
                    responseWrapper.setErrorType(200);
                    responseWrapper.setExtra(Integer.valueOf(111011));
                    callback.onFailure(responseWrapper);
                }
            }

            // Preload state is sent only after the id is known, since it is keyed by that id.
            setPreloadInfo(playId, preloadInfo);
        } catch (Throwable e) {
            // Any throwable is reported as type 200 with extra 111009 and makes the method return
            // false. If the start call itself threw, playId still holds its previous value.
            Logger.printException(logTag, e);
            result = false;
            Logger.error(logTag, "dealVideoRequest, download start failed, " + e.toString());
            if (callback != null) {

                CgiResponseWrapper responseWrapper = new CgiResponseWrapper(getSessionId(), playId);
                responseWrapper.setErrorType(200);
                responseWrapper.setExtra(Integer.valueOf(111009));
                callback.onFailure(responseWrapper);
            }
        }

        return result;
    }

    @Override
    public void stopPlay() {
        // Ids of 0 or below count as no active play, so nothing is sent. After stopping, the
        // listener is detached and playId is reset to -1, so any late callback fails the id check
        // in playListener.
        if (playId > 0 && playManager != null) {
            Logger.info(logTag, "mIDownloadProxy.stopPlay(mPlayID=" + playId);
            playManager.stopPlay(playId);
            playManager.setPlayListener(null);
            playId = -1;
        }
    }

    @Override
    public boolean isCurrentRequest(CgiResponseWrapper responseWrapper) {
        // A null wrapper is never current. Otherwise the wrapper's play id must equal the live
        // playId, so wrappers from a stopped play do not match.
        return responseWrapper != null && playId == responseWrapper.getPlayId();
    }

    /**
     * get the session id
     *
     * @return session id
     */
    public abstract int getSessionId();

    /**
     * 和sdk层的用户信息同步
     *
     * @param userInfo
     */
    protected void setUserInfo(TVKUserInfo userInfo) {
        // Forwarded only when the use_proxy config is on. EffectChecker converts the user info
        // into the map the proxy takes.
        if (TVKMediaPlayerConfig.PlayerConfig.use_proxy.getValue().booleanValue()
                && null != playManager) {
            Map<String, Object> params = EffectChecker.buildUserData(userInfo);
            playManager.setUserData(params);
        }
    }

    /**
     * 是否要把预加载的参数设置到下载sdk中
     *
     * @param preloadInfo
     */
    private void setPreloadInfo( final int dwID, final SparseArray<Object> preloadInfo) {

        // Key 1 of preloadInfo holds the flag: 0 sets playing state 101 for the play, 1 sets 100,
        // and any other integer does nothing. A missing or non-integer value is only logged.
        if (null == playManager || null == preloadInfo) {
            return;
        }
        if (null != preloadInfo.get(1, null)
                && preloadInfo.get(1) instanceof Integer) {

            int value = (Integer) preloadInfo.get(1);
            Logger.info(logTag, "setPreloadInfo2Download, value is: " + value +", dwID: "+dwID);

            if (value == 0) {
                playManager.setPlayingState(dwID, 101);
            } else if (value == 1) {
                playManager.setPlayingState(dwID, 100);
            }
        } else {
            Logger.error(logTag, "setPreloadInfo2Download, value is null or not integer: ");
        }

    }

    @Override
    public void setPlayingState(int state) {
        // Uses the current playId, which is -1 before a start and after stopPlay.
        if(null != playManager){
            playManager.setPlayingState(playId, state);
        }
    }

    /**
     * 调用代理的方法，把一些信息传递给下载代理
     *
     * @param params
     */
    @Override
    public void setUserData(Map<String, Object> params) {
        if (null != playManager) {
            playManager.setUserData(params);
        }
    }

    @Override
    public void pauseDownload() {
        // Not tied to a play id: pause and resume act on the manager as a whole.
        if (playManager != null) {
            playManager.pauseDownloadOn3G();
        }
    }

    @Override
    public void resumeDownload() {
        if (playManager != null) {
            playManager.resumeDownloadOn3G();
        }
    }

    @Override
    public int getDownloadSpeed(int videoType) {
        // The forwarding methods below pass the current playId. Without a manager, each returns a
        // neutral value: 0, -1, an empty string, an empty array or false.
        return playManager != null ? playManager.GetDownloadSpeed(playId,videoType) : 0;
    }

    @Override
    public int getDwType() {
        return playManager != null ? playManager.getDWType() : -1;
    }

    @Override
    public long getCurrentOffset() {
        return playManager != null ? playManager.getCurrentOffset(playId) : 0;
    }

    @Override
    public long getTotalOffset() {
        return playManager != null ? playManager.getTotalOffset(playId) : 0;
    }

    @Override
    public String buildPlayUrl(boolean isFirst) {
        // isFirst is passed through unchanged. The URL is built by the proxy, not by
        // buildPlayUrlWithParams.
        return playManager != null ? playManager.buildPlayURLMP4(playId, isFirst) : "";
    }

    @Override
    public String buildCaptureImageUrl(boolean isCurrentPlay) {
        return playManager != null ? playManager.buildCaptureImageURLMP4(playId, isCurrentPlay) : "";
    }

    @Override
    public String[] buildPlayUrlBackups() {
        return playManager != null ? playManager.buildPlayURLMP4Back(playId) : new String[0];
    }

    @Override
    public void prepareMp4() {
        if (playManager != null) {
            playManager.prepareMP4(playId);
        }
    }

    @Override
    public String getCurrentCdnUrl() {
        return playManager != null ? playManager.getCurrentPlayCDNURL(playId) : "";
    }

    @Override
    public String getPlayErrorCode() {
        return playManager != null ? playManager.getPlayErrorCodeStr(playId) : "";
    }

    @Override
    public void setRemainTime(int seconds) {
        if (playManager != null) {
            playManager.setRemainTime(playId, seconds);
        }
    }

    @Override
    public boolean isPermitForceOnline() {
        return playManager != null ? playManager.isPermitForceOnline(playId) : false;
    }

    @Override
    public int getPlayPropertyInfo(int key) {
        return playManager != null ? playManager.getPlayPropertyInfo(playId, key) : 0;
    }

    @Override
    public void setPlayInfo(String json, String vid) {
        if (playManager != null) {
            playManager.setPlayInfo(playId, json, vid);
        }
    }

    @Override
    public String getPlayInfo2(String vid) {
        return playManager != null ? playManager.getPlayInfo(playId, vid) : "";
    }

    @Override
    public int startDownloadUrlByProxy(Context context, int id, int viewType, int cid, String strVid, String videoPlayUrl, ITVKPlayListener listener, Map<String, String> map) {
        // Replaces playId with the new download id and registers the caller's listener, not
        // playListener. As a result, callbacks to playListener for the earlier id no longer match.
        // Without a manager, -1 is returned and playId is left as it was.
        if (playManager != null) {
            playId = playManager.startDownloadUrlByProxy(context, id, viewType, cid, strVid, videoPlayUrl,
                        listener, map);
            return playId;
        }
        return -1;
    }

    @Override
    public boolean isLocalVideo() {
        return (null != playManager) ? playManager.isLocalVideo(playId) : false;
    }

    @Override
    public int getAppCurrentSpeed() {
        return playManager != null ? playManager.getAppCurrentSpeed() : 0;
    }

    @Override
    public boolean requestVideoInfo(Context context, TVKPlayerVideoInfo videoInfo, CgiRequestParams cgiUrlParams, CgiCallback callback) {
        // Always returns false. Its arguments are not used.
        return false;
    }
}
