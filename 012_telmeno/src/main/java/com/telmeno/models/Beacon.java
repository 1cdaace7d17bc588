/*
 * Holds beacon identity fields and adds every constructed beacon to the static beacons list.
 * Proximity decides the sort order, and attachToRegion links every beacon in that list to one
 * region.
 */
package com.telmeno.models;

import java.util.ArrayList;
import java.util.List;

public class Beacon implements Comparable {
    public static List<Beacon> beacons = new ArrayList<Beacon>();

    private int beaconId;
    private String label;
    private int babId;
    private String macAddress;
    private String uuidString;
    private Proximity proximity;
    private String displayName;

    public static Beacon defaultBeacon = null;

    public static List<Beacon> allBeacons = new ArrayList<Beacon>();

    public Beacon(int id, String lbl, int babid, String macAddress, String uuid, String displayName) {
        super();
        this.beaconId = id;
        this.label = lbl;
        this.babId = babid;
        this.macAddress = macAddress;
        this.uuidString = uuid;
        this.displayName = displayName;
        Beacon.beacons.add(this);
    }

    public boolean hasProximity() {
        return this.proximity != null;
    }

    public int getBabId() {
        return this.babId;
    }

    @Override
    public String toString() {
        return this.displayName + " (" + this.babId + ")";
    }

    /**
     * Beacons without a proximity sort last. When both have one, the larger proximity id comes
     * first: this id 1 against another id 3 gives 2, which places this one after the other.
     */
    public int compareProximity(Beacon another) {
        if (!this.hasProximity() && !another.hasProximity()) return 0;
        else if (!this.hasProximity() && another.hasProximity()) return 1;
        else if (this.hasProximity() && !another.hasProximity()) return -1;
        else if (this.hasProximity() && another.hasProximity()) return another.proximity.getId()-this.proximity.getId();
        else return 0;
    }

    @Override
    public int compareTo(Object o) {
        // Passing anything but a Beacon throws ClassCastException.
        return this.compareProximity((Beacon)o);
    }

    /**
     * Each link registers itself in its constructor, so the created objects need not be kept here.
     */
    public static void attachToRegion(Region region) {
        for (Beacon beacon : beacons)
            new AlertBeaconLink(beacon,region);
    }
}
