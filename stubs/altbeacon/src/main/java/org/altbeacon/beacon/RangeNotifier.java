// Stand-in for the AltBeacon library: told which beacons of a ranged region were seen in a scan.
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
