/*
 * Gathers playback and ad facts from player events into per-playback state and turns them into
 * quality reports sent through BossReporter. onEvent hands every event to onReport, which
 * subclasses extend. Event 15 starts a playback by resetting state, 16 caches an init snapshot,
 * and 107, 108 or 113 send the basic report once and drop that snapshot. Snapshots sit in one
 * ReportCache shared by all instances and keyed by the statistics command, so a playback that
 * never reaches an end event is sent when an instance in a later run flushes the cache. Device
 * lookups, sending, and cache reads and writes run on MessageUtils.threadPool.
 */
package com.tencent.qqlive.multimedia.tvkplayer.report;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.BaseInfo;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.utils.BossReporter;
import com.tencent.qqlive.multimedia.tvkcommon.utils.CpuUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamsBuilder;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ReportCache;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.TVKLiveVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

/**
 * 视频质量上报
 */
public abstract class QualityReportBase implements PlayerPlugin {
    /**
     * Created by the first constructor to run, with that constructor's context, and shared by
     * every instance and subclass; it is read and written on pool threads.
     */
    private static ReportCache reportCache = null;
    // 是否已经补发过缓存的视频上报
    private static boolean cacheFlushed = false;
    private Context context = null;

    // 是否已经上报过(保证每次播放只上报一次)
    private boolean basicReported = false;

    /**
     * Per-playback facts copied into every report; resetState swaps in a fresh instance rather
     * than clearing fields one by one.
     */
    private ReportState state = new ReportState();

    /**
     * 扩展信息
     */
    private Map<String, String> extraInfo = null;
    /**
     * Command name under which the basic report and every flushed cached report are sent, unlike
     * statCmd, which only keys the cache.
     */
    private String cmd = null;
    /**
     * Survives resetState and is cleared only by event 901, so after a new event 15 no snapshot is
     * cached until 901 arrives.
     */
    private boolean initReported = false;
    /**
     * Elapsed-realtime start of the ad being timed; 0 means no ad is being timed, which
     * accumulateAdPlayTime relies on.
     */
    private long adStartTime = 0;
    private long playStartTime = 0;

    /**
     * 构造函数
     *
     * @param context
     */
    public QualityReportBase(Context context, final String cmd) {
        this.context = context;

        // Class lock, so two constructors on different threads cannot both see null and build two
        // caches.
        synchronized (QualityReportBase.class) {
            if (reportCache == null) {
                reportCache =
                        new ReportCache(context,
                                "TVKPlayerQualityReportBase");
            }
        }

        this.cmd = cmd;

        // 发送前一次缓存的上报数据
        MessageUtils.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                flushCachedReports();
            }
        });
    }

    /** Sends the reports a former run cached, once per process. */
    private void flushCachedReports() {
        // Same class lock as the constructor; holding it across the send makes check-and-set one
        // step, so the constructor task and sendInitReport never send the same batch twice.
        synchronized (QualityReportBase.class) {
            if (cacheFlushed == false) {
                sendCachedReports(context);
                // Set even when the cache was empty or unreadable, so each process tries the flush
                // only once.
                cacheFlushed = true;
            }
        }
    }

    private void sendCachedReports(Context context) {
        ArrayList<Properties> reports = null;
        try {
            // A null result means there is nothing to send; any exception is logged and abandons
            // the flush.
            if ((reports = (ArrayList<Properties>) reportCache.readAll()) == null) {
                return;
            }
        } catch (Exception ex) {
            Logger.error("TVKPlayerQualityReportBase[TVKPlayerQualityReportBase.java]", ex);
            return;
        }
        for (int i = 0; i < reports.size(); i++) {
            Properties report = reports.get(i);
            if (report != null) {
                // Each cached entry goes out under this instance's cmd, whatever statCmd key it
                // was stored with; null entries are skipped, and nothing is removed from the cache
                // here.
                sendReport(context, cmd, report);
            }
        }
    }

    /**
     * Starts a new playback: it keeps only statCmd, restores ReportState defaults such as
     * adPlayStep 50, and clears the basic-report guard, extras and timers; initReported is left as
     * is.
     */
    protected void resetState() {
        String cmd = state.statCmd;
        state = new ReportState();
        state.statCmd = cmd;
        state.playTime = 0;
        basicReported = false;
        extraInfo = null;
        adStartTime = 0;
        playStartTime = 0;
    }

    // 填充通用信息
    protected void fillCommonParams(ParamsBuilder params) {
        // Reads state at call time, so a report reflects only the events handled before it is
        // built.
        params.put("qq", state.uin);
        params.put("sta_guid", TVKCommParams.getStaGuid());
        if (!TextUtils.isEmpty(BaseInfo.getBizType())) {
            params.put("biz_type", BaseInfo.getBizType());
        }
        params.put("app_ver", BaseInfo.getPlayerVersion());
        params.put("th3_app", CpuUtils.getThirdApp(TVKCommParams.getApplicationContext()));
        params.put("player_ver", BaseInfo.getPlayerVersion());
        params.put("play_ver", BaseInfo.getPlayerVersion());
        if (!TextUtils.isEmpty(String.valueOf(CpuUtils.getMarketId(TVKCommParams.getApplicationContext())))) {
            params.put("market_id", String.valueOf(CpuUtils.getMarketId(TVKCommParams.getApplicationContext())));
        }
        params.put("hot_play_flag", state.hotPlayFlag);
        if (!TextUtils.isEmpty(state.album)) {
            params.put("ablum", state.album);
        }
        params.put("openid", state.openId);

        // Play time is the only counter omitted when zero; the ad counters below go out even at 0.
        if (state.playTime > 0) {
            params.put("play", state.playTime);
        }
        params.put("play_status", state.playStatus);
        params.put("adcall", state.adPlayed ? 1 : 0);
        params.put("ad_time", state.adTime);
        params.put("ad_play_time", state.adPlayTime);
        params.put("ad_play_step", state.adPlayStep);
        params.put("vuserid", state.vUserId);
        params.put("is_vip", state.vip ? 1 : 0);
        params.put("pay_type", state.payType);
        params.put("realEventTime", System.currentTimeMillis());
        params.put("main_login", state.mainLogin);
        params.put("qq_openid", state.qqOpenId);
        params.put("wx_openid", state.wxOpenId);


        params.put("current_time", System.currentTimeMillis());
        params.put("devtype", Integer.toString(2));

        // 扩展字段
        if (extraInfo != null && extraInfo.size() > 0) {
            for (Map.Entry<String, String> e : extraInfo.entrySet()) {
                String key = e.getKey();
                String value = e.getValue();
                // Entries with a null key or value are dropped rather than passed to
                // ParamsBuilder.
                if (key == null || value == null) {
                    continue;
                }

                params.put(key, value);
            }
        }
    }

    /**
     * Logs and swallows any exception from BossReporter, so one failing report cannot end
     * sendCachedReports' loop or a pool task; the content is logged either way.
     */
    private void sendReport(Context context, String cmdName, Properties msg) {
        try {
            BossReporter.report(context, cmdName, msg);
        } catch (Exception ex) {
            Logger.error("TVKPlayerQualityReportBase[TVKPlayerQualityReportBase.java]", ex);
        }
        Logger.info("TVKPlayerQualityReportBase[TVKPlayerQualityReportBase.java]", "PlayerQuality, Cmd:" + cmdName + ", Msg Content =>{"
                + msg.toString() + "}");
    }

    /**
     * Takes over params: the device and network fields are added, and the report sent, later on a
     * pool thread, so callers must not touch params afterwards.
     */
    private void sendWithDeviceInfo(final Context context, final ParamsBuilder params,
                                    final String cmdName) {
        MessageUtils.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                params.put("net_type", CpuUtils.getNetType(TVKCommParams.getApplicationContext()));
                params.put("network_type", CpuUtils.getNetworkType(TVKCommParams.getApplicationContext()));
                params.put("os_ver", android.os.Build.VERSION.RELEASE);
                params.put("dev_model", android.os.Build.MODEL);
                // guid and devid carry the same device id, and both are left out when it is null.
                if (CpuUtils.getDeviceId(TVKCommParams.getApplicationContext()) != null) {
                    params.put("guid", CpuUtils.getDeviceId(TVKCommParams.getApplicationContext()));
                    params.put("devid", CpuUtils.getDeviceId(TVKCommParams.getApplicationContext()));
                }

                if (!TextUtils.isEmpty(CpuUtils.getImei(TVKCommParams.getApplicationContext()))) {
                    params.put("imei", CpuUtils.getImei(TVKCommParams.getApplicationContext()));
                }
                if (!TextUtils.isEmpty(CpuUtils.getImsi(TVKCommParams.getApplicationContext()))) {
                    params.put("imsi", CpuUtils.getImsi(TVKCommParams.getApplicationContext()));
                }
                if (!TextUtils.isEmpty(CpuUtils.getMac(TVKCommParams.getApplicationContext()))) {
                    params.put("mac", CpuUtils.getMac(TVKCommParams.getApplicationContext()));
                }
                if (!TextUtils
                        .isEmpty(String.valueOf(CpuUtils.getMcc(TVKCommParams.getApplicationContext())))) {
                    params.put("mcc", String.valueOf(CpuUtils.getMcc(TVKCommParams.getApplicationContext())));
                }
                if (!TextUtils
                        .isEmpty(String.valueOf(CpuUtils.getMnc(TVKCommParams.getApplicationContext())))) {
                    params.put("mnc", String.valueOf(CpuUtils.getMnc(TVKCommParams.getApplicationContext())));
                }

                sendReport(context, cmdName, params.build());
                Logger.info("TVKPlayerQualityReportBase[TVKPlayerQualityReportBase.java]", "PlayerQuality, Cmd:" + cmdName
                        + ", Msg Content =>{" + params.toString() + "}");
            }
        });
    }

    /**
     * Drops the cached init snapshot for this statistics command, so a playback that ended or was
     * cancelled is not sent again by a later flush.
     */
    private void deleteCachedReports(final String cmdName) {
        MessageUtils.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                reportCache.remove(cmdName);
            }
        });
    }

    // 先把上报数据缓存起来, 播放未正常结束时下次启动补发
    private void sendInitReport() {
        final ParamsBuilder params =
                new ParamsBuilder();
        // Common fields are captured now, on the calling thread; only the network and device
        // fields are added on the pool thread.
        fillCommonParams(params);
        MessageUtils.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                params.put("net_type", CpuUtils.getNetType(TVKCommParams.getApplicationContext()));
                params.put("network_type", CpuUtils.getNetworkType(TVKCommParams.getApplicationContext()));
                params.put("os_ver", android.os.Build.VERSION.RELEASE);
                params.put("dev_model", android.os.Build.MODEL);

                // The former run's reports go first, lest their flush take this one for theirs.
                flushCachedReports();
                // Stored under statCmd rather than sent; event 107, 108, 113 or 901 removes it
                // through deleteCachedReports, and otherwise a later run's flush sends it.
                reportCache.put(state.statCmd, params.build());
            }
        });
    }

    private void sendBasicReport() {
        // Once per playback: only resetState clears the guard, so repeated end events send a
        // single report.
        if (basicReported == false) {
            basicReported = true;

            ParamsBuilder params = new ParamsBuilder();
            fillCommonParams(params);
            sendWithDeviceInfo(this.context, params, this.cmd);
        }
    }

    /**
     * Adds the running ad's span and stops the timer. For example, a start at 10000 ms and a call
     * at 25000 ms add 15000 and zero adStartTime, so a second call adds nothing.
     */
    private void accumulateAdPlayTime() {
        if (adStartTime > 0) {
            state.adPlayTime += (SystemClock.elapsedRealtime() - adStartTime);
            adStartTime = 0;
        }
    }

    @Override
    public void onEvent(int what, int arg1, int arg2, String obj, Object object) {
        // PlayerPlugin entry point; all handling lives in onReport so that subclasses can extend
        // it.
        onReport(what, arg1, arg2, obj, object);
    }

    // Each report overrides onReport, so the events reach it; it hands them on with super.
    public void onReport(int what, int arg1, int arg2, String obj, Object object) {
        Logger.info("TVKPlayerQualityReportBase[TVKPlayerQualityReportBase.java]", "MsgID:" + what);


        switch (what) {
            case 1:
                if (object instanceof TVKLiveVideoInfo) {
                    int isPay = ((TVKLiveVideoInfo) object).getIsPay();
                    int needPay = ((TVKLiveVideoInfo) object).getNeedPay();
                    int payType = 0;
                    // Derives the pay type from the live info: not paid but needs pay gives 1,
                    // paid and needs pay gives 2, anything else gives 0. For example, isPay 1 with
                    // needPay 0 gives 0.
                    if (isPay == 0 && needPay == 1) {
                        payType = 1;
                    } else if (isPay == 1 && needPay == 1) {
                        payType = 2;
                    }
                    this.state.payType = payType;
                }
                break;
            case 5:
                if (object != null && object instanceof Map) {
                    state.hotPlayFlag =
                            ParseUtils.optValue(((Map<String, Object>) object), "hotvideoflag",
                                    state.hotPlayFlag);
                }
                break;
            case 202:
                // The payload must be a Map or null; any other type throws ClassCastException at
                // this cast.
                this.state.payType =
                        ParseUtils.optValue(((Map<String, Object>) object), "paytype", state.payType);
                break;

            case 502:
                // Starts ad timing; a second 502 before 503 or 900 restarts the clock, and the
                // earlier span is not counted.
                adStartTime = SystemClock.elapsedRealtime();
                break;
            case 503:
                this.accumulateAdPlayTime();
                // Replaces the default step of 50 once event 503 arrives.
                state.adPlayStep = 60;
                break;

            case 11:

                if (object instanceof TVKUserInfo) {
                    state.uin = ((TVKUserInfo) object).getUin();
                    state.vUserId = ((TVKUserInfo) object).getVUserId();
                    // openId and wxOpenId both come from getWx_openID, while qqOpenId comes from
                    // getOpenId.
                    state.openId = ((TVKUserInfo) object).getWx_openID();
                    state.vip = ((TVKUserInfo) object).isVip();
                    state.qqOpenId = (((TVKUserInfo) object).getOpenId());
                    state.wxOpenId = (((TVKUserInfo) object).getWx_openID());
                    state.mainLogin =
                            ((TVKUserInfo) object).getLoginType() == TVKUserInfo.LoginType.LOGIN_QQ ? 1
                                    : ((TVKUserInfo) object).getLoginType() == TVKUserInfo.LoginType.LOGIN_WX ? 2 : 0;

                }
                break;

            case 12:
                if (object instanceof TVKPlayerVideoInfo) {
                    // The cid becomes the album only when it is non-empty and differs from the
                    // vid; otherwise the earlier album stays.
                    if (!TextUtils.isEmpty(((TVKPlayerVideoInfo) object).getCid())
                            && !(((TVKPlayerVideoInfo) object).getCid()
                            .equals(((TVKPlayerVideoInfo) object).getVid()))) {
                        this.state.album = ((TVKPlayerVideoInfo) object).getCid();
                    }


                    // Replaces the extras wholesale; fillCommonParams copies them into every later
                    // report.
                    extraInfo = ((TVKPlayerVideoInfo) object).getReportInfoMap();
                }
                break;

            case 15:
                // A null payload leaves the current playback state untouched; statCmd is set after
                // resetState, which would otherwise keep the previous command.
                if (object != null) {
                    resetState();
                    this.state.statCmd = (String) object;
                }
                break;

            case 16:
                // Only the first event 16 after construction or after 901 caches a snapshot.
                if (!initReported) {
                    sendInitReport();
                    initReported = true;
                }
                break;

            case 105:
                playStartTime = SystemClock.elapsedRealtime();
                break;

            case 107: {
                if (object != null) {
                    // 切换清晰度时不上报
                    String isSwitchStream = (String) ((Map) object).get("switchDefn");
                    // A definition switch, e.g. switchDefn "TRUE", ends the case with no report;
                    // otherwise control falls through to the end-of-play handling below.
                    if (!TextUtils.isEmpty(isSwitchStream) && isSwitchStream.equalsIgnoreCase("true")) {
                        break;
                    }
                }
            }
            case 108:
            case 113:
                // Ad time is folded in first, so a still-running ad counts in ad_play_time; the
                // cached snapshot is dropped because the basic report now goes out directly.
                accumulateAdPlayTime();
                deleteCachedReports(this.state.statCmd);
                sendBasicReport();
                break;

            case 900:
                // Folds in the running ad's time without sending anything.
                accumulateAdPlayTime();
                break;

            case 901:
                // Rearms the init snapshot for the next event 16 and discards the current one.
                initReported = false;
                deleteCachedReports(this.state.statCmd);
                break;

            case 300:
                this.state.adPlayed = true;
                break;

            case 302: {
                this.state.adTime =
                        ParseUtils.optValue(((Map<String, Object>) object), "adduration", state.adTime);
                break;
            }
            case 103:
                this.state.playStatus =
                        ParseUtils
                                .optValue(((Map<String, Object>) object), "playstatus", state.playStatus);
                playStartTime = SystemClock.elapsedRealtime();
                break;

            default:
                break;
        }
    }

    /**
     * Adds play time measured by the caller; it is reported only once positive and is discarded by
     * resetState.
     */
    public void addPlayTime(long time) {
        this.state.playTime += time;
    }

    public long getPlayTime() {
        return this.state.playTime;
    }

    /**
     * vip is false until the user info arrives, so a report before it says "not vip".
     */
    private static class ReportState {
        private String uin;
        private String statCmd;

        private long playTime;
        private String album;
        private boolean vip;
        private long adTime;
        private long adPlayTime;
        private int adPlayStep = 50;
        private boolean adPlayed;
        private String wxOpenId;
        private String qqOpenId;
        // 1：主登陆方式为QQ 2：主登陆方式为wx 0：主登陆方式未知
        private int mainLogin;
        private int payType = 0;
        private int playStatus;
        private String vUserId;
        private String openId;
        private int hotPlayFlag = 0;
    }
}
