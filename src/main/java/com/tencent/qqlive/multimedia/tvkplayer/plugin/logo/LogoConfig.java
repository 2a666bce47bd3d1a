package com.tencent.qqlive.multimedia.tvkplayer.plugin.logo;

import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.TVKLiveVideoInfo;

import java.util.ArrayList;

/**
 * A dynamic logo of the first generation: its scenes repeat every duration ms (repeat times, 0
 * for ever), timed by the playback position or, with run mode 2, by the wall clock; logo sizes
 * are given for a picture whose short side is rw pixels.
 */
public class LogoConfig {
    /**
     * 2 times the scenes by the wall clock; any other value times them by the playback position.
     */
    private int runMode;
    private int duration;
    private int start;
    private int rw;
    private int repeat;
    /**
     * The list itself is returned by getScenes, not a copy, so scenes a caller adds there count as
     * added here. Order is the order of addScene.
     */
    private final ArrayList<LogoScene> scenes = new ArrayList<LogoScene>();

    /** One scene of the logo, with the view its image is shown in. */
    public static class LogoScene extends TVKLiveVideoInfo.DynamicsLogo.Scenes {
        /**
         * Null until setImageView is called.
         */
        private LogoImageView imageView;

        public LogoImageView getImageView() {
            return imageView;
        }

        public void setImageView(LogoImageView imageView) {
            this.imageView = imageView;
        }
    }

    public int getRunMode() {
        return runMode;
    }

    public void setRunMode(int runMode) {
        this.runMode = runMode;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getRw() {
        return rw;
    }

    public void setRw(int rw) {
        this.rw = rw;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    /**
     * The live list, not a copy: changes made through it change this config.
     */
    public ArrayList<LogoScene> getScenes() {
        return scenes;
    }

    public void addScene(LogoScene scene) {
        scenes.add(scene);
    }
}
