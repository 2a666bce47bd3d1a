/*
 * Shows and hides the logos of one scene on a repeating timeline. Each logo has its own
 * DynamicLogoImageMgr renderer. setTiming fixes the start, cycle length and repeat count, and each
 * update works out the position inside the current cycle and which cycle it is, then adds or
 * removes every renderer's logo.
 */
package com.tencent.qqlive.multimedia.tvkplayer.plugin.logo2;

import android.content.Context;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

public class ScenePlayer {

    private Context context;
    private DynamicLogoInfo.Scene scene;
    private LogoRenderer[] players;
    /** The renderers whose logo is shown: each starts and stops on its own. */
    private final Set<LogoRenderer> playing = new HashSet<>();

    private long startTime = 0;
    private long interval = 0;
    private int repeatCount = 0;

    public ScenePlayer(Context context, DynamicLogoInfo.Scene scene, int logoIndex) {
        if (scene == null || scene.getLogos() == null || scene.getLogos().length <= 0) {
            throw new IllegalArgumentException();
        }

        this.context = context;
        this.scene = scene;
        this.players = new DynamicLogoImageMgr[scene.getLogos().length];

        for (int i = 0; i < scene.getLogos().length; ++i) {
            this.players[i] = new DynamicLogoImageMgr(context, scene.getLogos()[i], logoIndex);
        }
    }

    public void prepare() {
        for (LogoRenderer player : players) {
            player.prepare();
        }
    }

    public void setTiming(long startTime, long interval, int repeatCount) {
        // A zero interval would break the modulo and division in update, so it is refused here.
        if (interval <= 0) {
            throw new IllegalArgumentException();
        }

        this.startTime = startTime;
        this.interval = interval;
        this.repeatCount = repeatCount;
    }

    public void reset() {
    }

    private void startPlayer(LogoRenderer player) {
        // add returns false for a renderer already in the set, so addLogo is not repeated on every
        // tick; remove does the same for removeLogo.
        if (playing.add(player)) {
            player.addLogo();
        }
    }

    private void stopPlayer(LogoRenderer player) {
        if (playing.remove(player)) {
            player.removeLogo();
        }
    }

    public void update(long relativeTimeMS, long absoluteTimeMS) {
        // Until setTiming runs, interval is 0 and update does nothing.
        if (interval > 0) {
            long stopTick;
            long frames;
            long cycle;
            boolean isStarted;

            // A non-positive repeat count means the scene repeats without end
            if (repeatCount > 0) {
                stopTick = startTime + interval * repeatCount;
            } else {
                stopTick = Long.MAX_VALUE;
            }

            // A start of 0 measures from the relative time, otherwise from the absolute time minus
            // the start. With start 0, interval 10000 and repeat 3, stopTick is 30000; relative
            // time 12500 gives cycle 1 and frames 2500, and a scene with start 1, end 2, in 2000
            // and out 5000 shows its logos.
            if (startTime == 0) {
                frames = relativeTimeMS % interval;
                cycle = relativeTimeMS / interval;

                isStarted = (relativeTimeMS < stopTick);
            } else {
                frames = (absoluteTimeMS - startTime) % interval;
                cycle = (absoluteTimeMS - startTime) / interval;

                isStarted = (absoluteTimeMS < stopTick);
            }

            for (LogoRenderer player : players) {
                // End 0 puts the scene in every cycle; otherwise start is inclusive and end
                // exclusive.
                if (isStarted && (scene.getEnd() == 0 || (cycle >= scene.getStart() && cycle < scene.getEnd()))) {
                    // Both bounds are exclusive: frames equal to in or out hides the logos.
                    if (frames > scene.getIn() && frames < scene.getOut()) {
                        startPlayer(player);
                    } else {
                        stopPlayer(player);
                    }
                } else {
                    stopPlayer(player);
                }
            }
        }
    }

    public void attachTo(ViewGroup container) {
        for (LogoRenderer player : players) {
            player.setContainer(container);
        }
    }

    public void setScaleMode(int scaleMode) {
        for (LogoRenderer player : players) {
            player.updateScaleMode(scaleMode);
        }
    }

    public void updateViewSize(int width, int height) {
        for (LogoRenderer player : players) {
            player.updateViewSize(width, height);
        }
    }

    public void updateVideoSize(int width, int height) {
        for (LogoRenderer player : players) {
            player.updateVideoSize(width, height);
        }
    }
}
