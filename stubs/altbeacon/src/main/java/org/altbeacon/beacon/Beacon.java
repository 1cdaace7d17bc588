// Stand-in for the AltBeacon library: one beacon seen by a scan, with its identifiers and distance.
package org.altbeacon.beacon;

import java.util.ArrayList;
import java.util.List;

public class Beacon {
    private final List<Identifier> identifiers;
    private final double distance;

    public Beacon(List<Identifier> identifiers, double distance) {
        this.identifiers = new ArrayList<>(identifiers);
        this.distance = distance;
    }

    public List<Identifier> getIdentifiers() {
        return identifiers;
    }

    public Identifier getIdentifier(int i) {
        return i < identifiers.size() ? identifiers.get(i) : null;
    }

    public Identifier getId1() {
        return getIdentifier(0);
    }

    /** Estimated distance in meters. */
    public double getDistance() {
        return distance;
    }

    @Override
    public String toString() {
        return "Beacon" + identifiers + " at " + distance + "m";
    }
}
