// Stand-in for the AltBeacon library: a set of beacons named by identifiers, null standing for any.
package org.altbeacon.beacon;

import java.util.ArrayList;
import java.util.List;

public class Region {
    private final String uniqueId;
    private final List<Identifier> identifiers;

    public Region(String uniqueId, List<Identifier> identifiers) {
        this.uniqueId = uniqueId;
        this.identifiers = identifiers == null ? new ArrayList<>() : new ArrayList<>(identifiers);
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public Identifier getIdentifier(int i) {
        return i < identifiers.size() ? identifiers.get(i) : null;
    }

    public Identifier getId1() {
        return getIdentifier(0);
    }

    /** A beacon is in the region when each identifier the region sets equals the beacon's at that place. */
    public boolean matchesBeacon(Beacon beacon) {
        for (int i = 0; i < identifiers.size(); i++) {
            Identifier id = identifiers.get(i);
            if (id != null && !id.equals(beacon.getIdentifier(i))) return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Region && uniqueId.equals(((Region) o).uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return "Region " + uniqueId + " " + identifiers;
    }
}
