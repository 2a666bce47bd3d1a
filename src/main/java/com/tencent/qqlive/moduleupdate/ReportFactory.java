/*
 * One ReportService is made when the class loads, and getInstance, getReporter and getService all
 * hand out that same object.
 */
package com.tencent.qqlive.moduleupdate;

/** The module updater's one report service. */
public class ReportFactory {
    private static final ReportService SERVICE = new ReportService();

    public static ReportService getInstance() {
        return SERVICE;
    }

    public static ReportService getReporter() {
        return getInstance();
    }

    public static ReportService getService() {
        return getInstance();
    }
}
