/*
 * Detects beacons through the AltBeacon library, keeping one monitoring region and one ranging
 * region per parsed beacon id, and turns library callbacks into onRegionEnter and onRegionExit
 * calls on the base detector. connect binds the beacon manager with this object as its consumer.
 * Once the service connects, onBeaconServiceConnect registers notifiers, starts monitoring and
 * ranging every region and asks for each region's current state. Ranging fills the distances map
 * that region enters read. The inRegion flag, shared by the monitor and range notifiers, decides
 * whether a state report or ranging result counts as a new enter. disconnect stops all regions,
 * drops the notifiers and unbinds.
 */
package beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import evlaria.location.beacon.BeaconDetectionApi;
import evlaria.location.beacon.BeaconDetector;
import evlaria.location.beacon.BeaconDetectorParams;
import evlaria.logging.BringgLog;
import evlaria.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

public class AltBeaconDetector extends BeaconDetector implements BeaconConsumer {
    private static final String BEACON_EVENTS = "AltBeacon";

    @NonNull public final BeaconManager beaconManager;
    /**
     * Holds the last ranged distance per id1 string; entries are only added or overwritten by
     * ranging and never removed, so getDistance returns null for a beacon that has not been ranged
     * yet.
     */
    @NonNull public final Map<String, Double> distances = new HashMap<>();

    //regions for monitoring and ranging separately, one of each per beacon id
    @NonNull public final List<Region> monitoringRegions = new ArrayList<>();
    @NonNull public final List<Region> rangingRegions = new ArrayList<>();

    /**
     * Set true by startMonitoring or startRanging once a region has started, and false by
     * disconnect; isConnected reports it.
     */
    public boolean connected;
    /**
     * Set on a region enter and by a ranging result that sees beacons; cleared on a region exit
     * and by an empty ranging result.
     */
    public boolean inRegion;

    /**
     * Disables the library's manifest check, takes the application-wide beacon manager, builds the
     * regions and adds a parser for the beacon layout; the display name and exit period come from
     * params.
     */
    public AltBeaconDetector(@NonNull Context context,
                      @NonNull Collection<String> beaconIds,
                      @NonNull BeaconDetectorListener listner,
                      @NonNull BeaconDetectorParams params) {
        super(context, beaconIds, listner, params.getDisplayName(), params.getRegionExitPeriodSeconds());
        BeaconManager.setManifestCheckingDisabled(true);

        beaconManager = BeaconManager.getInstanceForApplication(context);
        initRegions(beaconIds);

        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
    }

    public AltBeaconDetector(@NonNull Context context,
                      @NonNull Collection<String> beaconIds,
                      @NonNull BeaconDetectorListener listner,
                      int exitPeriodSeconds) {
        super(context, beaconIds, listner, "AltBeacon", exitPeriodSeconds);
        BeaconManager.setManifestCheckingDisabled(true);

        beaconManager = BeaconManager.getInstanceForApplication(context);
        initRegions(beaconIds);

        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
    }

    @Override
    public void connect() {
        beaconManager.bind(this);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @NonNull
    @Override
    public BeaconDetectionApi getDetectionApi() {
        return BeaconDetectionApi.ALT_BEACON;
    }

    /**
     * Each loop has its own try, so a RemoteException ends the rest of that loop while the ranging
     * regions are still stopped. Unbinding happens even when the manager reports this consumer as
     * unbound, after an error is logged.
     */
    @Override
    public void disconnect() {
        connected = false;
        try {
            for (Region monitoringRegion : monitoringRegions) {
                beaconManager.stopMonitoringBeaconsInRegion(monitoringRegion);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        try {
            for (Region rangingRegion : rangingRegions) {
                beaconManager.stopRangingBeaconsInRegion(rangingRegion);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }


        beaconManager.removeAllMonitorNotifiers();
        beaconManager.removeAllRangeNotifiers();

        if (!beaconManager.isBound(this)) BringgLog.error(BEACON_EVENTS, "disconnect called before service is bound");
        beaconManager.unbind(this);
        notifyConnectionChanged();
    }

    /**
     * Monitoring and ranging start before the state requests because those requests are answered
     * through the monitor notifier registered in startMonitoring. An IllegalArgumentException from
     * any step is logged and skips the remaining steps, but listeners are still told of the
     * connection change.
     */
    @Override
    public void onBeaconServiceConnect() {
        try {
            startMonitoring();
            startRanging();
            for (Region rangingRegion : rangingRegions) {
                beaconManager.requestStateForRegion(rangingRegion);
            }
            for (Region monitoringRegion : monitoringRegions) {
                beaconManager.requestStateForRegion(monitoringRegion);
            }
        } catch (IllegalArgumentException e) {
            BringgLog.error(BEACON_EVENTS, "onBeaconServiceConnect error, " + Utils.stackTraceToString(e));
        }
        notifyConnectionChanged();
    }

    @Override
    public long getDelay() {
        return 0;
    }

    /**
     * Registers a monitor notifier, then starts monitoring every region; a RemoteException ends
     * the loop, which leaves later regions unmonitored, and connected stays true if an earlier
     * region had started.
     */
    public void startMonitoring() {
        beaconManager.addMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(@NonNull Region region) {
                String beaconId = region.getId1().toString();
                Double distance = getDistance(beaconId);
                onRegionEnter(beaconId, distance);
                inRegion = true;
            }

            // The state request is answered in didDetermineStateForRegion, which reports a new
            // enter when the state is positive and inRegion is false.
            @Override
            public void didExitRegion(@NonNull Region region) {
                String beaconId = region.getId1().toString();
                beaconManager.requestStateForRegion(region);
                onRegionExit(beaconId);
                inRegion = false;
            }

            // Any positive state while inRegion is false reports an enter with the last ranged
            // distance. For example, state 1 for a region whose id1 is X calls onRegionEnter(X,
            // distances.get(X)). inRegion is not set here, so ranging can still report the same
            // beacon.
            @Override
            public void didDetermineStateForRegion(int state, Region region) {
                BringgLog.debug(BEACON_EVENTS, "I have just switched from seeing/not seeing beacons: " + state);
                if (!inRegion && state > 0) {
                    if (region != null && region.getId1() != null) {
                        final String beaconId = region.getId1().toString();
                        Double distance = getDistance(beaconId);
                        onRegionEnter(beaconId, distance);
                    }
                }
            }
        });

        try {
            for (Region monitoringRegion : monitoringRegions) {
                beaconManager.startMonitoringBeaconsInRegion(monitoringRegion);
                connected = true;
            }
        } catch (RemoteException e) {
            BringgLog.error(BEACON_EVENTS, "startMonitoringBeaconsInRegion error, " + Utils.stackTraceToString(e));
        }
    }

    /**
     * Registers a range notifier, then starts ranging every region, with the same loop and error
     * handling as startMonitoring.
     */
    public void startRanging() {
        beaconManager.addRangeNotifier((beacons, region) -> {
            // Distances are refreshed before enters are reported, so the enters carry the new
            // values. For example, if A is ranged at 1.5 and B at 3.0 while inRegion is false,
            // onRegionEnter runs for A with 1.5 and for B with 3.0.
            if (!beacons.isEmpty()) {
                for (Beacon beacon: beacons) {
                    distances.put(beacon.getId1().toString(), beacon.getDistance());
                }
                if (!inRegion) {
                    //beacons ranged while not marked as inside a region are reported as region enters
                    inRegion = true;
                    for (Beacon beacon: beacons) {
                        String beaconId = beacon.getId1().toString();
                        Double distance = getDistance(beaconId);
                        onRegionEnter(beaconId, distance);
                    }
                }
            } else {
                // An empty result clears inRegion and, for a region with an id1, asks for that
                // region's state and reports an exit for that id1.
                inRegion = false;
                if (region != null && region.getId1() != null) {
                    beaconManager.requestStateForRegion(region);
                    onRegionExit(region.getId1().toString());
                }
            }
        });

        try {
            for (Region rangingRegion : rangingRegions) {
                beaconManager.startRangingBeaconsInRegion(rangingRegion);
                connected = true;
            }
        } catch (RemoteException e) {
            BringgLog.error(BEACON_EVENTS, "monitorBeaconRange error, " + Utils.stackTraceToString(e));
        }
    }

    /**
     * The BeaconConsumer methods delegate to the detector's context, so the library binds its
     * service through that context.
     */
    @Override
    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        context.unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        return context.bindService(intent, serviceConnection, flags);
    }

    /**
     * Null when the beacon has not been ranged since this detector was built.
     */
    public Double getDistance(String beaconId) {
        return distances.get(beaconId);
    }

    /**
     * Ids that Identifier.parse rejects are logged and skipped, so the region lists can hold fewer
     * entries than beaconIds; a duplicate id yields duplicate regions.
     */
    public final void initRegions(@NonNull Collection<String> beaconIds) {
        List<Identifier> list = new ArrayList<>(beaconIds.size());
        for (String id: beaconIds) {
            try {
                list.add(Identifier.parse(id));
            } catch (IllegalArgumentException e) {
                BringgLog.error("Parse beacon ids", id);
            }
        }
        // a region's identifiers are a beacon's id1, id2, id3, so each beacon id gets regions of its own
        for (Identifier identifier : list) {
            monitoringRegions.add(new Region("monitoring_region_id_" + identifier, Collections.singletonList(identifier)));
            rangingRegions.add(new Region("range_region_id_" + identifier, Collections.singletonList(identifier)));
        }
    }
}
