/*
 * Stand-in for the TV app shell's event reporter: it keeps the events it is given.
 */
package com.tencent.ktsdk.report;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EventReporter {
    private static final List<String> EVENTS = new ArrayList<>();

    public static synchronized void report(Context context, int type, String module, int code, int level, String msg,
                                           Object extra1, Object extra2) {
        EVENTS.add(type + "|" + module + "|" + code + "|" + level + "|" + msg);
    }

    public static synchronized List<String> getEvents() {
        return new ArrayList<>(EVENTS);
    }
}
