package com.tencent.odk.player;

/**
 * How the stat SDK sends its events: each at once, or gathered and sent in batches.
 */
public enum OdkStatReportStrategy {
    /**
     * Each event is sent on its own as soon as it happens.
     */
    INSTANT,
    /**
     * Events are held back and sent together rather than one by one.
     */
    BATCH
}
