/*
 * Abstract rule fed with AlertEvents: matches filters events, update may set the protected
 * triggered flag that isTriggered reports, and reset or setTriggered clear or force that flag from
 * outside.
 */
package com.telmeno.models;

public abstract class AlertRule {
    protected String name;
    protected boolean triggered;

    public abstract void update(AlertEvent event);
    public abstract Fence getRegion();
    public abstract boolean matches(AlertEvent event);
    public void reset() {
        triggered = false;
    }
    public boolean isTriggered() {
        return triggered;
    }
    public void setTriggered(boolean triggered) {
        this.triggered = triggered;
    }
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
