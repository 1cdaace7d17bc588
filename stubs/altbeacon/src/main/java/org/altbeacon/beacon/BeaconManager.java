// Stand-in for the AltBeacon library: keeps the monitored and ranged regions and tells the notifiers
// about the beacons that the device's scanner hands to scanned().
package org.altbeacon.beacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconManager {
    private static BeaconManager instance;
    private static boolean manifestCheckingDisabled;

    private final Context context;
    /**
     * Starts empty in this stub, whereas AltBeacon's BeaconManager begins with its AltBeacon
     * layout parser already in this list.
     */
    private final List<BeaconParser> parsers = new CopyOnWriteArrayList<>();
    private final Set<BeaconConsumer> consumers = new LinkedHashSet<>();
    private final List<MonitorNotifier> monitorNotifiers = new CopyOnWriteArrayList<>();
    private final List<RangeNotifier> rangeNotifiers = new CopyOnWriteArrayList<>();
    private final Map<Region, Boolean> monitored = new LinkedHashMap<>();
    private final Set<Region> ranged = new LinkedHashSet<>();

    protected BeaconManager(Context context) {
        this.context = context;
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) instance = new BeaconManager(context.getApplicationContext());
        return instance;
    }

    /**
     * Only stored here: this stub checks no manifest, unlike AltBeacon, whose constructor verifies
     * the service declarations unless this flag is set.
     */
    public static void setManifestCheckingDisabled(boolean disabled) {
        manifestCheckingDisabled = disabled;
    }

    public static boolean getManifestCheckingDisabled() {
        return manifestCheckingDisabled;
    }

    public List<BeaconParser> getBeaconParsers() {
        return parsers;
    }

    /** Binds the consumer; it is told on the main thread that the scanning service is connected. */
    public void bind(BeaconConsumer consumer) {
        synchronized (consumers) {
            if (!consumers.add(consumer)) return;
        }
        // No service is bound in this stub: the consumer's bindService is never called and
        // onBeaconServiceConnect is just posted to the main looper, while AltBeacon binds its
        // scanning service and calls back once it is connected. Region events come only from
        // scanned(), which AltBeacon does not offer.
        new Handler(Looper.getMainLooper()).post(consumer::onBeaconServiceConnect);
    }

    public void unbind(BeaconConsumer consumer) {
        synchronized (consumers) {
            consumers.remove(consumer);
        }
    }

    public boolean isBound(BeaconConsumer consumer) {
        synchronized (consumers) {
            return consumers.contains(consumer);
        }
    }

    public void addMonitorNotifier(MonitorNotifier notifier) {
        if (notifier != null) monitorNotifiers.add(notifier);
    }

    public boolean removeMonitorNotifier(MonitorNotifier notifier) {
        return monitorNotifiers.remove(notifier);
    }

    public void removeAllMonitorNotifiers() {
        monitorNotifiers.clear();
    }

    public void addRangeNotifier(RangeNotifier notifier) {
        if (notifier != null) rangeNotifiers.add(notifier);
    }

    public boolean removeRangeNotifier(RangeNotifier notifier) {
        return rangeNotifiers.remove(notifier);
    }

    public void removeAllRangeNotifiers() {
        rangeNotifiers.clear();
    }

    public synchronized void startMonitoringBeaconsInRegion(Region region) throws android.os.RemoteException {
        if (!monitored.containsKey(region)) monitored.put(region, false);
    }

    public synchronized void stopMonitoringBeaconsInRegion(Region region) throws android.os.RemoteException {
        monitored.remove(region);
    }

    public synchronized void startRangingBeaconsInRegion(Region region) throws android.os.RemoteException {
        ranged.add(region);
    }

    public synchronized void stopRangingBeaconsInRegion(Region region) throws android.os.RemoteException {
        ranged.remove(region);
    }

    public synchronized Collection<Region> getMonitoredRegions() {
        return new ArrayList<>(monitored.keySet());
    }

    public synchronized Collection<Region> getRangedRegions() {
        return new ArrayList<>(ranged);
    }

    /** Tells the monitor notifiers whether the device is now inside the region. */
    public void requestStateForRegion(Region region) {
        boolean inside;
        synchronized (this) {
            inside = Boolean.TRUE.equals(monitored.get(region));
        }
        for (MonitorNotifier n : monitorNotifiers) {
            n.didDetermineStateForRegion(inside ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, region);
        }
    }

    /**
     * One scan cycle of the device: the beacons it saw. Monitored regions whose state changes are
     * entered or left, and each ranged region gets the beacons that match it.
     */
    public void scanned(Collection<Beacon> beacons) {
        Map<Region, Boolean> changed = new LinkedHashMap<>();
        Map<Region, List<Beacon>> ranges = new LinkedHashMap<>();
        synchronized (this) {
            for (Map.Entry<Region, Boolean> e : monitored.entrySet()) {
                boolean inside = !matching(e.getKey(), beacons).isEmpty();
                if (inside != e.getValue()) {
                    e.setValue(inside);
                    changed.put(e.getKey(), inside);
                }
            }
            for (Region r : ranged) ranges.put(r, matching(r, beacons));
        }
        for (Map.Entry<Region, Boolean> e : changed.entrySet()) {
            for (MonitorNotifier n : monitorNotifiers) {
                if (e.getValue()) n.didEnterRegion(e.getKey());
                else n.didExitRegion(e.getKey());
                n.didDetermineStateForRegion(e.getValue() ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, e.getKey());
            }
        }
        for (Map.Entry<Region, List<Beacon>> e : ranges.entrySet()) {
            for (RangeNotifier n : rangeNotifiers) n.didRangeBeaconsInRegion(e.getValue(), e.getKey());
        }
    }

    private static List<Beacon> matching(Region region, Collection<Beacon> beacons) {
        List<Beacon> out = new ArrayList<>();
        for (Beacon b : beacons) if (region.matchesBeacon(b)) out.add(b);
        return out;
    }
}
