/*
 * Mutable bean that carries a pushed event's id and its target paths; the setter stores the
 * targets array as given, without copying it.
 */
package com.huawei.bsp.biz.rest.push;

/**
 * 推送的事件
 */
public class Event {

    private String eventId;

    private String[] targets;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String[] getTargets() {
        return targets;
    }

    public void setTargets(String[] targets) {
        this.targets = targets;
    }
}
