/*
 * Wraps an AltBeacon BeaconManager for a fixed set of beacon ids. The constructor builds matching
 * monitoring and ranging regions and registers a custom beacon layout. After bind, the consumer
 * calls onBeaconServiceConnect, which installs the listener and starts both scans. Region enter
 * and exit events go to the listener with the region's first identifier, and ranging writes each
 * seen beacon's id and distance into the shared BeaconDetails. onUnbindService stops both scans,
 * removes the notifiers and unbinds.
 */
package evlaria.location.beacon;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BringgBeaconManager {

    private static final String LOG_TAG = BringgBeaconManager.class.getName();
    public static final int BEACON_LEFT = 0x2;
    public static final int BEACON_ENTER = 0x1;
    BeaconManager beaconManager;
    Region monitoringRegion;
    Region rangingRegion;
    /**
     * Written by the ranging callback and read through getBeaconDetails.
     */
    BeaconDetails beaconDetails = new BeaconDetails();
    private BeaconEventListener eventListener;
    private MonitorNotifier monitorNotifier;
    private RangeNotifier rangeNotifier;

    public BringgBeaconManager(Context context, List<String> ids) {

        BeaconManager.setManifestCheckingDisabled(true);
        beaconManager = BeaconManager.getInstanceForApplication(context);
        createRegions(ids);
        // Adds a custom layout so beacons in this format are parsed.
        beaconManager.getBeaconParsers().add(new BeaconParser()
                .setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
    }

    public void bind(BeaconConsumer consumer) {
        beaconManager.bind(consumer);

    }

    /**
     * The listener is set before scanning starts so enter and exit callbacks have a target. An
     * IllegalArgumentException is printed, not rethrown.
     */
    public void onBeaconServiceConnect(BeaconEventListener listener) {

        setEventListener(listener);

        try {
            startMonitoring();
            startRanging();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each stop is guarded separately, so a failure stopping monitoring still lets ranging stop.
     * Notifiers are nulled so a later call skips removing them.
     */
    public void onUnbindService(BeaconConsumer consumer) {
        try {
            if (monitoringRegion != null) {
                beaconManager.stopMonitoringBeaconsInRegion(monitoringRegion);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        try {
            if (rangingRegion != null) {
                beaconManager.stopRangingBeaconsInRegion(rangingRegion);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (monitorNotifier != null) {
            beaconManager.removeMonitorNotifier(monitorNotifier);
            monitorNotifier = null;
        }
        if (rangeNotifier != null) {
            beaconManager.removeRangeNotifier(rangeNotifier);
            rangeNotifier = null;
        }
        beaconManager.unbind(consumer);
    }


    void setEventListener(BeaconEventListener listener) {
        this.eventListener = listener;
    }


    /**
     * Both regions share the same identifiers under different region ids. With null or empty ids
     * no regions are made, and every start and stop call skips them.
     */
    private void createRegions(List<String> ids) {
        List<Identifier> identifiers = null;

        if (ids != null) {
            identifiers = new ArrayList<>(ids.size());

            for (String id : ids) {
                identifiers.add(Identifier.parse(id));
            }
        }

        if (identifiers == null || identifiers.isEmpty()) {
            Log.w(LOG_TAG, "no identifiers for beacons, no regions created");
        } else {
            monitoringRegion = new Region("monitoring_region_id", identifiers);
            rangingRegion = new Region("range_region_id", identifiers);
        }

    }

    /**
     * The notifier is registered even when no region exists, but monitoring only starts with one.
     */
    void startMonitoring() {

        // A new notifier is added on every call; onUnbindService removes it again.
        beaconManager.addMonitorNotifier(monitorNotifier = new MonitorNotifier() {

            @Override
            public void didEnterRegion(Region region) {
                // Reports the region's first identifier rather than the beacon's.
                eventListener.onRegionEnter(
                        region.getId1().toString()
                );
            }

            @Override
            public void didExitRegion(Region region) {
                eventListener.onRegionExit(
                        region.getId1().toString()
                );
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {
                Log.d(LOG_TAG, "I have just switched from seeing/not seeing beacons: " + state);
            }
        });

        try {
            if (monitoringRegion != null) {
                beaconManager.startMonitoringBeaconsInRegion(monitoringRegion);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void startRanging() {

        // Each ranged beacon is passed to setDetails in collection order, and an empty result
        // leaves the details untouched.
        beaconManager.addRangeNotifier(rangeNotifier = new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                if (beacons.size() > 0) {
                    for (Beacon beacon : beacons) {
                        beaconDetails.setDetails(
                                beacon.getId1().toString(),
                                beacon.getDistance()
                        );
                    }
                }
            }
        });
        try {
            if (rangingRegion != null) {
                beaconManager.startRangingBeaconsInRegion(rangingRegion);

            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Package-private access to the details the ranging callback updates.
     */
    BeaconDetails getBeaconDetails() {
        return beaconDetails;
    }


}
