package com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live;

import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.logo.TVKLogo;

import java.util.ArrayList;

/** The video info of a live stream. */
public class TVKLiveVideoInfo extends TVKNetVideoInfo {
    private int cdnId;

    public int getCdnId() {
        return cdnId;
    }

    /** A logo that changes with the stream's time: scenes of logos shown in turn. */
    public static class DynamicsLogo {

        /** One scene: its logo, shown from in to out (ms) of each cycle, in cycles start to end. */
        public static class Scenes {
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

        private int runMode;
        private int duration;
        private int start;
        private int rw;
        private int repeat;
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

    private ArrayList<TVKLogo> logoList;
    private DynamicsLogo dynamicsLogo;

    /** Null when the stream has no logo. */
    public ArrayList<TVKLogo> getLogoList() {
        return logoList;
    }

    public void addLogo(TVKLogo logo) {
        if (logoList == null) {
            logoList = new ArrayList<>();
        }
        logoList.add(logo);
    }

    public DynamicsLogo getDynamicsLogo() {
        return dynamicsLogo;
    }

    public DynamicsLogo getDynamicLogo() {
        return getDynamicsLogo();
    }

    public void setDynamicsLogo(DynamicsLogo dynamicsLogo) {
        this.dynamicsLogo = dynamicsLogo;
    }
}
