/*
 * A bean for one rule of the server config, filled and read through plain getters and setters that
 * check nothing.
 */
package com.tencent.odk.player.client.repository.vo;

/**
 * The server's rule for one event id.
 */
public class EventConfig {
    private String eventId;
    private EventHandleType handleType;
    /**
     * The sampling percent, meaningful with PERCENT; nothing here keeps it within 0 to 100.
     */
    private int percent;
    /**
     * firstFlag and lastFlag hold the start and end an event value is matched against under
     * ENDSWITH.
     */
    private String firstFlag;
    private String lastFlag;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public EventHandleType getHandleType() {
        return handleType;
    }

    public void setHandleType(EventHandleType handleType) {
        this.handleType = handleType;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public String getFirstFlag() {
        return firstFlag;
    }

    public void setFirstFlag(String firstFlag) {
        this.firstFlag = firstFlag;
    }

    public String getLastFlag() {
        return lastFlag;
    }

    public void setLastFlag(String lastFlag) {
        this.lastFlag = lastFlag;
    }
}
