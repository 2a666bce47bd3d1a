package com.tencent.qqlive.multimedia.tvkplayer.logic;

/**
 * The definition switches of one play, one at a time: a switch asked for while another runs is
 * kept, and handed out when that one ends (done or failed), the latest ask winning.
 */
public class PlaybackStats {

    /** A switch that waited: its definition, the self-adaptive flag and the trigger type. */
    public static class SelfAdaptiveResult {
        public final String definition;
        public final boolean selfAdaptive;
        public final int switchType;

        SelfAdaptiveResult(String definition, boolean selfAdaptive, int switchType) {
            this.definition = definition;
            this.selfAdaptive = selfAdaptive;
            this.switchType = switchType;
        }
    }

    /**
     * This is true from a granted switch until getSelfAdaptiveResult finds nothing kept, or until
     * reset.
     */
    private boolean switching = false;
    private SelfAdaptiveResult pending = null;

    /** True when no switch runs: this one starts now. Otherwise it is kept for later. */
    public synchronized boolean shouldSwitchNow(String definition, int switchType, boolean selfAdaptive) {
        if (switching) {
            // This replaces any switch already kept. Asking for A, then B, then C during one
            // switch leaves only C.
            pending = new SelfAdaptiveResult(definition, selfAdaptive, switchType);
            return false;
        }
        switching = true;
        return true;
    }

    /** The running switch has ended: the kept switch, which starts now, or null. */
    public synchronized SelfAdaptiveResult getSelfAdaptiveResult() {
        SelfAdaptiveResult result = pending;
        pending = null;
        // A handed-out switch counts as running, so a later ask waits for it in turn.
        switching = result != null;
        return result;
    }

    /**
     * Any kept switch is dropped, and the next ask starts at once.
     */
    public synchronized void reset() {
        switching = false;
        pending = null;
    }
}
