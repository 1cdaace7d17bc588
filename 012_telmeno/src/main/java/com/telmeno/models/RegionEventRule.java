package com.telmeno.models;

public class RegionEventRule extends RuleBase {

    public RegionEventRule(String uuid, Fence region) {
        this.uuid = uuid;
        this.region = region;
    }

    @Override
    public boolean matches(AlertEvent event) {
        return super.matches(event)
                && (event.getType().equalsIgnoreCase("EnterRule") || event.getType().equalsIgnoreCase("ExitRule"));
    }

    /**
     * Active only when the event type equals this rule's uuid and the region is not a
     * GeofenceRegion; any other matching event clears it.
     */
    @Override
    public void updateState(AlertEvent event) {
        this.active = !(this.region instanceof GeofenceRegion) && event.getType().equalsIgnoreCase(this.uuid);
    }
}
