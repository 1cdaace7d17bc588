/*
 * Records that a beacon belongs to a region: each construction appends the link to the static
 * links list and files the beacon in a set kept under the region's id, which lookups by region id
 * read later.
 */
package com.telmeno.models;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlertBeaconLink {

    public static List<AlertBeaconLink> links = new ArrayList<AlertBeaconLink>();
    public static SparseArray<Set<Beacon>> beaconsByRegionId = new SparseArray<Set<Beacon>>();


    private Beacon beacon;
    private Region region;

    public AlertBeaconLink(Beacon beacon, Region region) {
        this.beacon = beacon;
        this.region = region;
        AlertBeaconLink.links.add(this);
        // Linking one beacon to the same region twice leaves it in the set once, but the links
        // list still gains an entry.
        Set<Beacon> beaconSet = beaconsByRegionId.get(region.getId());
        if (beaconSet != null) {
            beaconSet.add(beacon);
            beaconsByRegionId.put(region.getId(),beaconSet);
        } else {
            beaconSet = new HashSet<Beacon>();
            beaconSet.add(beacon);
            beaconsByRegionId.put(region.getId(),beaconSet);
        }
    }
}
