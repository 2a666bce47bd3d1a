/*
 * Stand-in for the TV app shell's audience-measurement (IRS) reporter: it keeps the start and
 * stop reports it is given.
 */
package com.tencent.ktsdk.report;

import java.util.ArrayList;
import java.util.List;

public class IRSIVTDataReport {
    private static final IRSIVTDataReport INSTANCE = new IRSIVTDataReport();
    private final List<String> reports = new ArrayList<>();

    public static IRSIVTDataReport getInstance() {
        return INSTANCE;
    }

    public synchronized void reportIRSStartPlayer(String vid, String cid, long duration, long position) {
        reports.add("start|" + vid + "|" + cid + "|" + duration + "|" + position);
    }

    public synchronized void reportIRSStopPlayer(String vid, String cid, long duration, long position) {
        reports.add("stop|" + vid + "|" + cid + "|" + duration + "|" + position);
    }

    public synchronized List<String> getReports() {
        return new ArrayList<>(reports);
    }
}
