package com.telmeno.models;

public class RegionEventRule extends RuleBase {

    public RegionEventRule(String uuid, Fence region) {
        this.name = uuid;
        this.region = region;
    }

    @Override
    public boolean matches(AlertEvent event) {
        return super.matches(event)
                && (event.getType().equalsIgnoreCase("EnterRule") || event.getType().equalsIgnoreCase("ExitRule"));
    }

    /**
     * Active only when the event type equals this rule's name (its type) and the region is not a
     * GeofenceRegion; any other matching event clears it.
     */
    @Override
    public void update(AlertEvent event) {
        this.triggered = !(this.region instanceof GeofenceRegion) && event.getType().equalsIgnoreCase(this.name);
    }
}
