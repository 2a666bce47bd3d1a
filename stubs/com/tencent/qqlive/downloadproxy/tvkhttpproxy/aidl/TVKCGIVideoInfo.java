/*
 * Stand-in for the download proxy's parcel of a video info it parsed itself (plain data): the
 * video, its current definition and its play addresses.
 */
package com.tencent.qqlive.downloadproxy.tvkhttpproxy.aidl;

import java.util.ArrayList;

public class TVKCGIVideoInfo {
    public String vid = "";
    public String title = "";
    public int duration;
    public String fileName = "";
    public String definition = "";
    public ArrayList<String> urls = new ArrayList<>();
}
