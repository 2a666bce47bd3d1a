/*
 * Finds the calling process's name by matching its pid against the running-process list from
 * ActivityManager. The first non-empty name found is cached in the static processName, so later
 * calls return it without another lookup.
 */
package com.tencent.qqlive.moduleupdate;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;

public class ProcessUtils {
    /**
     * Public and static, so the cache is shared by every caller in the process and can be set from
     * outside.
     */
    public static String processName = "";

    public ProcessUtils() {
    }

    public static String getProcessName(Context context) {
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        } else if (context == null) {
            return "";
        } else {
            try {
                int pid = android.os.Process.myPid();
                ActivityManager mActivityManager = (ActivityManager)context.getSystemService("activity");
                List descriptions = mActivityManager.getRunningAppProcesses();
                if(descriptions != null){
                    Iterator iterator = descriptions.iterator();

                    while(iterator.hasNext()) {
                        ActivityManager.RunningAppProcessInfo appProcess = (ActivityManager.RunningAppProcessInfo)iterator.next();
                        // Only an entry whose pid equals this process's pid is accepted; its name
                        // is cached before being returned.
                        if(appProcess.pid == pid) {
                            processName = appProcess.processName;
                            return processName;
                        }
                    }
                }
            } catch (Throwable ignored) {
                ;
            }
            // Reached when the list is null, no entry matches, or the lookup throws; nothing is
            // cached, so the next call tries again.
            return "";
        }
    }
}
