package com.telmeno.models;

import com.telmeno.beacon.BeaconProximity;
import com.telmeno.helpers.LogUtils;

// fires for a region when the proximity drops below near after having been near
public class LeavingNearRule extends RuleBase {

    boolean wasNear = false; // was near at least one beacon in the region before

    @Override
    public void update(AlertEvent event) {
        // Any event at or above Near arms the rule and clears triggered.
        if (event.getValue() >= BeaconProximity.NRProximityNear.getValue()) {
            wasNear = true;
            triggered = false;
        } else {
            // Fires only on the first event below Near after a near one. Later low events clear
            // triggered, so it fires once per departure.
            if (wasNear) {
                wasNear = false;
                triggered = true;
            } else {
                triggered = false;
            }
        }
    }

    public LeavingNearRule(Fence region) {
        this.region = region;
        if (region != null) {
            LogUtils.logInfo(getClass().getName(),
                    "NaoMicroService: LeavingNearRule : region. " + region.getName());
        }
    }

    @Override
    public boolean matches(AlertEvent event) {
        return (super.matches(event) && (event.getType().equalsIgnoreCase("Proximity")|| event.getType().equalsIgnoreCase("ExitRule")));
    }

    /**
     * Also clears wasNear, so a new Near event is needed before it can fire again.
     */
    @Override
    public void reset() {
        wasNear = false;
        triggered = false;
    }

}
