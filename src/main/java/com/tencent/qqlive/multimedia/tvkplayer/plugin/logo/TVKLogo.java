package com.tencent.qqlive.multimedia.tvkplayer.plugin.logo;

/** One logo the video info lists for a video; what it holds comes with the logo plugins. */
public class TVKLogo {
}
