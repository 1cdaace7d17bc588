/*
 * Base region with an id, name, priority, optional point list and a proximity that starts as
 * unknown. Its Comparable ordering delegates to BeaconProximity.compareProximity.
 */
package com.telmeno.models;

import android.location.Location;

import com.telmeno.beacon.BeaconProximity;

import java.util.ArrayList;

public class Fence implements Comparable {
    protected int id;
    protected String name;
    protected int priority;
    protected ArrayList<Location> locations;
    protected BeaconProximity proximity = BeaconProximity.NRProximityUnknown;

    public int getPriority() {
        return priority;
    }

    /**
     * Keeps the caller's list itself, so later edits to that list change this fence.
     */
    public void setLocations(ArrayList<Location> locations) {
        this.locations = locations;
    }

    /**
     * A fence whose list was never set reports 0 points.
     */
    public int getPointCount() {
        return (locations == null) ? 0 : locations.size();
    }

    public int compareProximity(Fence other) {
        return BeaconProximity.compareProximity(this.proximity, other.proximity);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    // orders fences by proximity
    @Override
    public int compareTo(Object o) {
        // Any argument that is not a Fence throws ClassCastException.
        return this.compareProximity((Fence) o);
    }
}
