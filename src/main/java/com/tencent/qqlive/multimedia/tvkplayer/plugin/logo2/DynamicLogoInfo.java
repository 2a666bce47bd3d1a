package com.tencent.qqlive.multimedia.tvkplayer.plugin.logo2;

import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.TVKLiveVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.logo.TVKLogo;

/**
 * A dynamic logo of the third generation: scene groups, each shown for some definitions (type 0)
 * or audio tracks (type 1) of the stream, or for all when it lists none.
 */
public class DynamicLogoInfo {
    /**
     * Null until setSceneGroups is called; the array is kept as given, not copied.
     */
    private SceneGroup[] sceneGroups;

    /**
     * Scenes timed together: every duration ms (repeat times, 0 for ever), from the playback
     * position with run mode 1, else from the clock at the start; logo sizes are given for a
     * picture whose short side is rw pixels.
     */
    public static class SceneGroup {
        /**
         * This is not LogoConfig's run mode, where 2 means the clock: here 1 means the playback
         * position.
         */
        private int runMode;
        /**
         * The length of one cycle in ms; a scene's in and out are offsets within it. With duration
         * 10000, in 2000 and out 5000, the logos show from 2 s to 5 s of every 10 s.
         */
        private int duration;
        private int start;
        private int rw;
        private int repeat;
        /**
         * Says what streams holds: 0 for definitions, 1 for audio tracks.
         */
        private int type;
        private String[] streams;
        private Scene[] scenes;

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

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String[] getStreams() {
            return streams;
        }

        public void setStreams(String[] streams) {
            this.streams = streams;
        }

        /**
         * The array itself, as it was set.
         */
        public Scene[] getScenes() {
            return scenes;
        }

        public void setScenes(Scene[] scenes) {
            this.scenes = scenes;
        }
    }

    /** Logos shown from in to out (ms) of each cycle, in cycles start to end (end 0: all). */
    public static class Scene extends TVKLiveVideoInfo.DynamicsLogo.Scenes {
        /**
         * Null until setLogos is called.
         */
        private Logo[] logos;

        public Logo[] getLogos() {
            return logos;
        }

        public void setLogos(Logo[] logos) {
            this.logos = logos;
        }
    }

    /** One logo image and its place (x from the right edge), size and opacity (0-100). */
    public static class Logo extends TVKLogo {
    }

    public SceneGroup[] getSceneGroups() {
        return sceneGroups;
    }

    public void setSceneGroups(SceneGroup[] sceneGroups) {
        this.sceneGroups = sceneGroups;
    }
}
