/*
 * Stand-in for the TV app shell's log: it prints each line and keeps the recent ones.
 */
package com.tencent.ktsdk.common.log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TVCommonLog {
    private static final int MAX_LINES = 2000;
    private static final LinkedList<String> LINES = new LinkedList<>();

    private static int log(String level, String tag, String msg) {
        String line = level + "/" + tag + ": " + msg;
        System.out.println(line);
        synchronized (LINES) {
            LINES.add(line);
            if (LINES.size() > MAX_LINES) {
                LINES.removeFirst();
            }
        }
        return line.length();
    }

    public static List<String> getLines() {
        synchronized (LINES) {
            return new ArrayList<>(LINES);
        }
    }

    public static int v(String tag, String msg) {
        return log("V", tag, msg);
    }

    public static int d(String tag, String msg) {
        return log("D", tag, msg);
    }

    public static int i(String tag, String msg) {
        return log("I", tag, msg);
    }

    public static int w(String tag, String msg) {
        return log("W", tag, msg);
    }

    public static int e(String tag, String msg) {
        return log("E", tag, msg);
    }

    public static int e(String tag, String msg, Throwable throwable) {
        return log("E", tag, msg + (throwable == null ? "" : " " + throwable));
    }
}
