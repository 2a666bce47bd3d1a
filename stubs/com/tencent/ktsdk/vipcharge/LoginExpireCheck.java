/*
 * Stand-in for the TV app shell's login-expiry check (a sign-in service, not rebuilt): it only
 * keeps whether the check runs and with which interval.
 */
package com.tencent.ktsdk.vipcharge;

public class LoginExpireCheck {
    private static boolean running = false;
    private static int interval = 0;

    public static synchronized void StartLoginExpireCheck(int intervalMs, boolean checkNow) {
        running = true;
        interval = intervalMs;
    }

    public static synchronized void StopLoginExpireCheck() {
        running = false;
    }

    public static synchronized boolean isRunning() {
        return running;
    }

    public static synchronized int getInterval() {
        return interval;
    }
}
