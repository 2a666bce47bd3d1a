/*
 * Stand-in for the ad SDK's log: its lines go to the listener the host sets.
 */
package com.tencent.tads.main;

public class SLog {

    public interface OnLogListener {
        void v(String tag, String msg);

        void d(String tag, String msg);

        void i(String tag, String msg);

        void w(String tag, String msg);

        void e(String tag, String msg);

        void e(String tag, String msg, Throwable e);
    }

    private static OnLogListener listener;

    public static synchronized void setOnLogListener(OnLogListener logListener) {
        listener = logListener;
    }

    public static synchronized void i(String tag, String msg) {
        if (listener != null) {
            listener.i(tag, msg);
        }
    }
}
