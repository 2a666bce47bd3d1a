package com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live;

import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.logo.TVKLogo;

import java.util.ArrayList;

import java.util.ArrayList;

/**
 * The video info of a live stream: its URLs, definitions, logos and pay state, or, on failure,
 * the module that failed (10000 the request, 10001 the live service) and its code (getRetCode).
 */
public class TVKLiveVideoInfo extends TVKNetVideoInfo {

    /** A logo that changes with the stream's time: scenes of logos shown in turn. */
    public static class DynamicsLogo {

        /** One scene: its logo, shown from in to out (seconds) within start..end. */
        public static class Scenes {
            /**
             * Raw values from the scene's JSON, 0 when absent.
             */
            private int in;
            private int out;
            private int start;
            private int end;
            private TVKLogo logo;

            public int getIn() {
                return in;
            }

            public void setIn(int in) {
                this.in = in;
            }

            public int getOut() {
                return out;
            }

            public void setOut(int out) {
                this.out = out;
            }

            public int getStart() {
                return start;
            }

            public void setStart(int start) {
                this.start = start;
            }

            public int getEnd() {
                return end;
            }

            public void setEnd(int end) {
                this.end = end;
            }

            public TVKLogo getLogo() {
                return logo;
            }

            public void setLogo(TVKLogo logo) {
                this.logo = logo;
            }
        }

        /**
         * Raw values from the dlogo JSON, 0 when absent.
         */
        private int runMode;
        private int duration;
        private int start;
        private int rw;
        private int repeat;
        /**
         * Scenes in the service's order. The live list is returned, so changes through getScenes
         * show here.
         */
        private final ArrayList<Scenes> scenes = new ArrayList<>();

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

        public int getStart() {
            return start;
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

        public ArrayList<Scenes> getScenes() {
            return scenes;
        }
    }

    private String playUrl;
    /**
     * Null on failures; an empty array when a success lists no backup URLs.
     */
    private String[] backupUrls;
    /**
     * Defaults to 0, which answer() reads as success.
     */
    private int errorModule;
    private Object previewInfo;
    private DynamicsLogo dynamicsLogo;

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public String[] getBackupUrls() {
        return backupUrls;
    }

    public void setBackupUrls(String[] backupUrls) {
        this.backupUrls = backupUrls;
    }

    /** The module that failed: 10000 the request, 10001 the live service; 0 on success. */
    public int getErrorModule() {
        return errorModule;
    }

    /**
     * Same as getErrorModule.
     */
    public int getModule() {
        return getErrorModule();
    }

    public void setErrorModule(int errorModule) {
        this.errorModule = errorModule;
    }

    /** What the service says of a preview of a paid stream; null when it gives none. */
    public Object getPreviewInfo() {
        return previewInfo;
    }

    public void setPreviewInfo(Object previewInfo) {
        this.previewInfo = previewInfo;
    }

    /**
     * Null when the service sent no dlogo.
     */
    public DynamicsLogo getDynamicsLogo() {
        return dynamicsLogo;
    }

    /**
     * Same as getDynamicsLogo.
     */
    public DynamicsLogo getDynamicLogo() {
        return getDynamicsLogo();
    }

    public void setDynamicsLogo(DynamicsLogo dynamicsLogo) {
        this.dynamicsLogo = dynamicsLogo;
    }
}
