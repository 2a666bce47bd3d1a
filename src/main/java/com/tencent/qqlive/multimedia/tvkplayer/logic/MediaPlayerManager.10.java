package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamBuilder;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkmonet.api.TVKPlayerEffect;
import com.tencent.qqlive.multimedia.tvkmonet.process.MonetProcess;
import com.tencent.qqlive.multimedia.tvkmonet.process.MonetProcessFactory;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginManager;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.logo.LogoManagerFactory;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.subtitle.SubtitleManager;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdItem;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdManager2;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class MediaPlayerManager implements ITVKMediaPlayer {

    /**
     * 上下文
     */
    private Context                                 context;
    private String                                  logTag                     = "MediaPlayerMgr[TVKMediaPlayerManager.java]";
    /**
     * 广告列表
     */
    private List<AdItem>                            adItems2                   = null;

    /**
     * 广告管理类
     */
    private AdManager2                              adManager2;


    /**
     * 当前视频信息
     */
    private TVKVideoInfo                            videoInfo;

    /**
     * 视频信息
     */
    private TVKPlayerVideoInfo                      playerVideoInfo            = null;
    /*
     * 标记播放时序的id
     */
    private int                                     playId                     = -1;

    /**
     * 扩展接口参数列表
     */
    private SparseArray<Object>                     extraParams                = null;

    /**
     * 当前logo
     */
    private PlayerPlugin                            logoPlugin                 = null;

    /**
     * 字幕管理
     */
    private PlayerPlugin                            subtitlePlugin             = null;

    /**
     * 动态logo
     */
    private PlayerPlugin                            dynamicLogoPlugin          = null;

    // 秒拍开始时间
    private long                                    startPosition              = 0;
    // 秒拍结束时间
    private long                                    endPosition                = 0;
    private int                                     drmFlags                   = 0;                                                              // drm
                                                                                                                                                 // 加解密标志位
    private String                                  drmUrl                     = null;                                                           // DRM路径
    private String                                  audioTrack                 = null;
    private MonetProcess                            monetProcess               = null;
    private TVKPlayerEffect                         playerEffect               = null;

    /**
     * 播放器事件监听
     */
    private PlayerListener                          playerListener;

    /**
     * 播放画面
     */
    private TVKPlayerVideoView                      videoView;

    /**
     * 插件管理
     */
    private PluginManager                           pluginManager;

    private void applyStartEndPos(TVKVideoInfo I_videoInfo) {
        // 从Getvinfo结果中获取片头片尾时间
        if (null != I_videoInfo && null != playerVideoInfo
                && !TextUtils.isEmpty(playerVideoInfo.getConfigMapValue("vinfo_key_previd", ""))) {
            long start = 0, end = 0;
            // The server gives start and end in seconds; they become milliseconds here, e.g. 90
            // becomes 90000. A 0 from the server leaves 0, meaning no skip.
            if (0 != I_videoInfo.getStartPos())
                start = I_videoInfo.getStartPos() * 1000;
            if (0 != I_videoInfo.getEndPos())
                end = I_videoInfo.getEndPos() * 1000;
            // previd is consumed once: both the request parameter and the config flag are removed,
            // so a later call with new info does not re-enter this block.
            playerVideoInfo.getExtraRequestParamsMap().remove("previd");
            playerVideoInfo.removeConfigMap("vinfo_key_previd");
            // 当前vid与历史vid不同时，重新设置片头片尾
            if (!TextUtils.isEmpty(I_videoInfo.getVid()) && null != playerVideoInfo && !playerVideoInfo.getConfigMapValue("historyVid", "").equals(I_videoInfo.getVid())) {
                // Skip points are only honoured when the caller opted in with skip_start_end
                // "true" and st is 2; a new vid otherwise resets both positions to 0, so values
                // from the previous video never carry over.
                if (playerVideoInfo.getConfigMapValue("skip_start_end", "").equals("true") && I_videoInfo.getSt() == 2) {
                    this.startPosition = start;
                    this.endPosition = end;
                } else {
                    this.startPosition = 0;
                    this.endPosition = 0;
                }
            } else if (playerVideoInfo != null && playerVideoInfo.getConfigMapValue("skip_start_end", "").equals("true") && I_videoInfo.getSt() == 2) {
                // For the same vid as historyVid, positions already set (for example restored by
                // the caller) win; server values only fill a position that is still 0.
                if (this.startPosition == 0 && start != 0)
                    this.startPosition = start;
                if (this.endPosition == 0 && end != 0)
                    this.endPosition = end;
            }
        }

        // st不为2时，片头超过预播放时长则从0开始
        if (I_videoInfo != null) {
            if (I_videoInfo.getSt() != 2) {
                // When st is not 2, a start at or past the pre-play limit could never be reached.
                // With a pre-play time of 360 s, a start of 360000 ms or more resets to 0.
                if (this.startPosition >= I_videoInfo.getPrePlayTime() * 1000) {
                    this.startPosition = 0;
                }
            }
        }

        // exem特殊视频不播放片尾
        if (isSpecialVideo((TVKNetVideoInfo) I_videoInfo)) {
            // This runs last and overrides any end point set above.
            this.endPosition = 0; 
        }
    }

    /**
     * 动态调用hdr sdk增强画面
     * 
     */
    private void updateHdrEffect(TVKVideoInfo I_vidInfo, int I_updateType) {
        // Any exception in the effect pipeline is swallowed, so a failure leaves playback
        // unaffected but the effect silently missing.
        try {
            if (I_vidInfo != null) {
                // defn == "hdr10" && hdr10_enhance==1 && videoCodec != 3
                if (I_vidInfo.getCurDefinition() != null && I_vidInfo.getCurDefinition().getDefn().equals("hdr10") && 
                        I_vidInfo.getCurDefinition().getVideoCodec() != 3 && I_vidInfo.getCurDefinition().getHdr10EnHance() == 1) {
                    if (monetProcess == null) {
                        // The process is created once and reused; prepare() is still called on
                        // every qualifying update.
                        monetProcess = MonetProcessFactory.createProcess(context);
                    }
                    monetProcess.prepare();
                    // Only update type 10001 adds the effect; other types just prepare the
                    // process. The effect object is reused, and its tone-map parameters are reread
                    // from config on each call.
                    if (I_updateType == 10001) {
                        if (playerEffect == null)
                            playerEffect = new TVKPlayerEffect(4);
                        TVKPlayerEffect.TVKTonemapEnhanceParam tonemapEnhanceParam = new TVKPlayerEffect.TVKTonemapEnhanceParam(
                                TVKMediaPlayerConfig.PlayerConfig.hdr_enhance_video_parmas_gamma.getValue(),
                                TVKMediaPlayerConfig.PlayerConfig.hdr_enhance_video_parmas_curve.getValue(),
                                TVKMediaPlayerConfig.PlayerConfig.hdr_enhance_video_parmas_brightness.getValue(),
                                TVKMediaPlayerConfig.PlayerConfig.hdr_enhance_video_parmas_detail.getValue());
                        playerEffect.setEffectParam(tonemapEnhanceParam);
                        monetProcess.addEffect(playerEffect);
                    }
                } else {
                    // The effect is dropped only on an update of type 10001, so other update types
                    // leave a previously added effect in place.
                    if (I_updateType == 10001 && monetProcess != null && playerEffect != null) {
                        monetProcess.removeEffect(playerEffect);
                        playerEffect = null;
                    }
                }
            }
        } catch (Exception e) {
            // do nothing
        }
    }
    
    private void handleDrm(final int requestPlayId, final TVKVideoInfo serverInfo) {
        if (serverInfo == null) {
            return;
        }

        // getCurDefinition() is not null-checked; a server response without a current definition
        // throws here.
        final int drm = serverInfo.getCurDefinition().getDrm();
        final String ckc = serverInfo.getCkc();
        if (drm != 0) {
            if (TVKMediaPlayerConfig.PlayerConfig.widevine_drm_enable.getValue().booleanValue() && drm == 5
                    && !TextUtils.isEmpty(ckc)) {
                // The mask test is "> 1", not "!= 0": 0x20 is the only bit tested, so any value
                // with it set passes. The last character of ckc is dropped before it is stored as
                // drmUrl.
                if ((this.drmFlags & 0x20) > 1) {
                    this.drmUrl = ckc.substring(0, ckc.length() - 1);
                    Logger.info(this.logTag, "Getvinfo widevine DRM request ok, ckc:" + ckc);
                    // This check against the current playId keeps a reply from an earlier play
                    // request from acting on the current one.
                    if (requestPlayId == this.playId) {
                    }
                }
                else {
                    Logger.error(this.logTag, "Getvinfo widevine DRM request err.");
                }
            }
            else if (TVKMediaPlayerConfig.PlayerConfig.china_drm_enable.getValue().booleanValue() && drm == 2) {
                this.drmUrl = TVKCommParams.getHostConfigValue("chinadrm", "https://192.168.127.204:443/proxy");
                Logger.info(this.logTag, "Getvinfo ChinaDRM request ok.");
            }
            else {
                Logger.error(this.logTag, "no support DRM, drmType:" + drm + ", ckc:" + ckc);
            }
        }
    }

    private void updateLogo(TVKVideoInfo curInfo) {
        if (TVKMediaPlayerConfig.PlayerConfig.is_use_logo.getValue().booleanValue()) {
            // A dynamic logo takes precedence over the static logo list; the two are never kept at
            // once, so each branch releases the other plugin.
            if (curInfo.getDynamicLogoUrl() != null) {
                // 动态logo
                Logger.info(logTag, "handleOnPlayInfoData, add dynamic logo ");
                if (dynamicLogoPlugin == null) {
                    dynamicLogoPlugin = LogoManagerFactory.createDynamicLogoMgr(context, this, videoView);

                    if (pluginManager != null) {
                        pluginManager.addPlugin(dynamicLogoPlugin);
                    }
                }

                // 通知动态logo信息
                Map<String, String> eventMap = new ParamBuilder().put("vid", curInfo.getVid())
                        .put("def", curInfo.getCurDefinition().getDefn()).put("audiotrack", audioTrack)
                        .put("url", curInfo.getDynamicLogoUrl()).build();
                dispatchEventWithList(5901, 0, 0, "", eventMap, false, null);

                // The static logo is released here without checking pluginManager, unlike the
                // dynamic-logo removal.
                if (logoPlugin != null) {
                    logoPlugin.release();
                    pluginManager.removePlugin(logoPlugin);
                    logoPlugin = null;
                }

            } else if (curInfo.getLogoList() != null && curInfo.getLogoList().size() > 0) {

                // 普通图片logo
                Logger.info(logTag, "handleOnPlayInfoData, add logo ");
                if (logoPlugin == null) {
                    int mode = 0;
                    try {
                        // extraParams key 8 selects the logo mode; a value that is not an Integer
                        // keeps mode 0.
                        if (extraParams != null && extraParams.get(8) != null) {
                            Object objMode = extraParams.get(8);
                            if (objMode instanceof Integer) {
                                mode = (Integer) objMode;
                            }
                        }

                        logoPlugin = LogoManagerFactory.createLogoMgr(context, mode, videoView);
                    } catch (Exception e) {
                        // A failed creation leaves logoPlugin null, so the next update tries
                        // again.
                        logoPlugin = null;
                    }

                    if (pluginManager != null && logoPlugin != null) {
                        pluginManager.addPlugin(logoPlugin);
                    }
                }

                if (dynamicLogoPlugin != null && pluginManager != null) {
                    dynamicLogoPlugin.release();
                    pluginManager.removePlugin(dynamicLogoPlugin);
                    dynamicLogoPlugin = null;
                }
            } else {
                if (dynamicLogoPlugin != null && pluginManager != null) {
                    dynamicLogoPlugin.release();
                    pluginManager.removePlugin(dynamicLogoPlugin);
                    dynamicLogoPlugin = null;
                }

                if (logoPlugin != null) {
                    logoPlugin.release();
                    pluginManager.removePlugin(logoPlugin);
                    logoPlugin = null;
                }
            }
        }
    }

    private void updateSubtitle(TVKVideoInfo info) {
        if (TVKMediaPlayerConfig.PlayerConfig.is_use_subtitle.getValue().booleanValue()
                && null != info && null != info.getSubTitleList() && info.getSubTitleList().size() > 0) {
            // The first subtitle is the default; a caller-set subtitle_language replaces it only
            // if the info has a matching entry.
            TVKNetVideoInfo.SubTitle subTitle = (TVKNetVideoInfo.SubTitle) info.getSubTitleList().get(0);
            // 外部传入字幕默认语言
            String subtitleLanguage = playerVideoInfo.getConfigMapValue("subtitle_language", "");
            if (!TextUtils.isEmpty(subtitleLanguage)) {
                TVKNetVideoInfo.SubTitle subtitleDefLan = info.getSubIndex(subtitleLanguage);
                // 如果找到外部设置的默认字幕，则使用指定的默认字幕，否则使用默认的 第一个字幕
                if (null != subtitleDefLan) {
                    subTitle = subtitleDefLan;
                }
            }
            // 更新当前字幕
            info.setCurSubtitle(subTitle);
            // The current subtitle is already recorded before this check, so it stays set even
            // when no plugin can start.
            if (!TVKPlayerStrategy.isSelfPlayerAvailable(context)) {
                Logger.error(logTag, "dealSubTitle failed. selfPlayer is not available.");
                return;
            }
            // 第一次字幕控制实例还未存在
            if (subTitle != null && subtitlePlugin == null) {
                startSubtitlePlugin(subTitle, info.getVid());
            }
            // 切换字幕,即字幕控制实例已存在
            else {

                if (null != videoInfo) {
                    // 原视频的当前字幕
                    TVKNetVideoInfo.SubTitle curSubtitle = videoInfo.getCurSubtitle();
                    // 切换更新字幕
                    if (null != curSubtitle && null != subTitle) {
                        // A switch event goes out only when the language of the previous video's
                        // subtitle differs from the new one; a null old language never triggers
                        // it.
                        if (curSubtitle.getmLang() != null && !curSubtitle.getmLang().equals(subTitle.getmLang())) {
                            dispatchEvent(6301, 0, 0, null, subTitle); // 切换字幕
                        }
                    }
                }
            }
        }
        // 关闭字幕插件
        else if (subtitlePlugin != null) {
            if (null != pluginManager) {
                pluginManager.removePlugin(subtitlePlugin);
            }
            subtitlePlugin = null;
        }
    }

    private void startSubtitlePlugin(final TVKNetVideoInfo.SubTitle subTitle, final String vid) {
        subtitlePlugin = new SubtitleManager(context, this, videoView, subTitle, new SubtitleManager.SubtitleListener() {
            @Override
            public void onLoadStart() {
                Logger.info(logTag, "subtitle load success for the first time.");
                if (null != playerListener) {
                    playerListener.onInfo(MediaPlayerManager.this, 72, Boolean.TRUE);
                }
            }

            @Override
            public void onCloseSubtitle() {
                Logger.error(logTag, "subtitle load failed for the first time.");
                if (null != playerListener) {
                    playerListener.onInfo(MediaPlayerManager.this, 72, Boolean.FALSE);
                }
            }

            @Override
            public void onLoadSuccess() {
                Logger.info(logTag, "subtitle select success.");
                if (null != playerListener) {
                    playerListener.onInfo(MediaPlayerManager.this, 65, Boolean.TRUE);
                }
            }

            @Override
            public void onLoadError() {
                Logger.error(logTag, "subtitle select failed.");
                if (null != playerListener) {
                    playerListener.onInfo(MediaPlayerManager.this, 65, Boolean.FALSE);
                }
            }

        }, pluginManager);
        if (pluginManager != null) {
            pluginManager.addPlugin(subtitlePlugin);
        }
        // This is sent after the plugin is registered, so the plugin can receive it.
        dispatchEvent(5200, 0, 0, vid, null);
    }

    /**
     * 设置预播放的起止范围
     */
    private void setPrePlayRange(TVKVideoInfo info) {

        // Only special videos (exem > 0 or st == 8) get a pre-play window; others keep whatever
        // range they already had.
        if (!isSpecialVideo((TVKNetVideoInfo)info)) {
            return;
        }

        if (info.getPrePlayTime() > 0) {
            // A missing or unparsable atime falls back to 0.
            long tmpStart = ParseUtils.parseNumber(playerVideoInfo.getExtraRequestParamValue("atime", "0"), 0);
            // Only exem 3 starts the window at the caller's atime. Every other case starts at 0,
            // so atime 120 with pre-play 360 gives 120..480 for exem 3, and 0..360 otherwise.
            if (info.getExem() != 3) {
                tmpStart = 0;
            }

            long tmpEnd = info.getPrePlayTime() + tmpStart;
            info.setPrePlayStartPos(tmpStart);
            info.setPrePlayEndPos(tmpEnd);
        }

    }

    /**
     * 是否是特殊视频 exem > 0 或 st == 8
     */
    private boolean isSpecialVideo(TVKNetVideoInfo info) {
        return (null != info && (info.getExem() > 0 || info.getSt() == 8));
    }
}
