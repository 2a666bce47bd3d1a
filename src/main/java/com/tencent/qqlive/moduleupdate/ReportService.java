/*
 * Each report builds its parameter set on the caller's thread, reading the guid and SDK version at
 * that moment. It then queues the send on MessageUtils.threadPool, so report returns without
 * waiting for it.
 */
package com.tencent.qqlive.moduleupdate;

import android.content.Context;

import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.BaseInfo;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.utils.BossReporter;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamsBuilder;

/**
 * Reports what the module updater does (loads, checks, downloads, their error codes and the
 * versions involved) as "boss_cmd_module_update", sent on the background pool.
 */
public class ReportService {
    private static final String TAG = "ModuleUpdate[ReportService.java]";

    /**
     * volatile so that a context set by init, and a value set by setRandomMtaReport, are seen by
     * the threads that read them later.
     */
    private volatile Context context;
    private volatile int randomMtaReport = 0;

    public void init(Context context) {
        this.context = context;
    }

    /** The server config's "randomMTAReport", sent with each report. */
    public void setRandomMtaReport(int randomMtaReport) {
        this.randomMtaReport = randomMtaReport;
    }

    public void report(int code, int codeType, int step, int subStep, String oldVersion, String newVersion,
                       String moduleName, int speed) {
        // Values are fixed here, before queuing, so a later setRandomMtaReport does not change
        // reports already queued.
        final ParamsBuilder params = new ParamsBuilder()
                .put("code", code)
                .put("code_type", codeType)
                .put("step", step)
                .put("sub_step", subStep)
                .put("old_ver", oldVersion)
                .put("new_ver", newVersion)
                .put("module", moduleName)
                .put("speed", speed)
                .put("random_mta", randomMtaReport)
                .put("guid", TVKCommParams.getStaGuid())
                .put("sdk_ver", BaseInfo.getSdkVersion());
        MessageUtils.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The context is read when the task runs, not when report is called, so init
                    // only has to come before the task runs.
                    BossReporter.report(context, "boss_cmd_module_update", params.toProperties());
                } catch (Exception e) {
                    Logger.error(TAG, "report, " + e);
                }
            }
        });
    }
}
