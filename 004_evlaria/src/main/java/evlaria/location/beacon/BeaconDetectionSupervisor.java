/*
 * Builds the set of beacon detectors for one home from that home's BeaconConfig, starts them, and
 * relays their callbacks. connect rebuilds everything only when the home differs or no detector
 * reports being connected, and it calls disconnect first to stop the previous set. Region enter
 * and leave events are tracked per API and beacon id in detectedBeaconKeys, then forwarded to the
 * beacon event listener and afterwards to the debugging listeners. connectedDetectors follows the
 * detectors' own connect and disconnect callbacks. disconnect stops connected detectors, closes
 * the event listener, and clears the detector list, the detections and home.
 */
package evlaria.location.beacon;

import beacon.AltBeaconDetector;
import beacon.BeaconDetectorListener;
import beacon.IntentBeaconDetector;
import beacon.NativeBeaconDetector;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.http.api.ApiManager;
import evlaria.location.DebuggingHomeDetectionListener;
import evlaria.location.home.HomeBaseGeofenceManager;
import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;
import evlaria.models.BeaconConfig;
import evlaria.models.BeaconDetectorConfig;
import evlaria.models.Home;
import evlaria.providers.ConfigProvider;
import evlaria.providers.LocationProvider;
import evlaria.util.BluetoothStateProvider;
import evlaria.util.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Responsible to decide which type of beacon detector to use, based on the {@link BeaconConfig}
 * of the home.
 */

public class BeaconDetectionSupervisor implements BeaconDetectorListener {

    public static final int BEACON_ENTER = 1;
    public static final int BEACON_LEFT = 2;

    /**
     * Filled by connect and by addDebuggingHomeDetectionListener, and never cleared by disconnect;
     * being a Set, it ignores a listener that is added twice.
     */
    public final Set<DebuggingHomeDetectionListener> debuggingHomeDetectionListeners = new HashSet<>();

    /**
     * Can hold several detectors of the same API, such as the flag-driven AltBeacon detector plus
     * AltBeacon detectors from detector entries.
     */
    public final List<BeaconDetector> beaconDetectors = new LinkedList<BeaconDetector>();
    @Nullable
    public BringgBeaconEventListener beaconEventListener;
    /**
     * One shared record that every region-enter event overwrites, so it holds only the latest
     * beacon id and distance.
     */
    public final BeaconDetails beaconDetails = new BeaconDetails();
    /**
     * Keys have the form "<api id>_<beacon id>". For example, NATIVE seeing beacon "A" gives
     * "2_A". A present key means that API currently sees that beacon.
     */
    public final Set<String> detectedBeaconKeys = new HashSet<String>();
    /**
     * Backed by a ConcurrentHashMap, so iterating the set (it is handed out as-is) does not throw
     * while callbacks change it. disconnect never clears it; entries leave only through
     * onDetectorDisconnected.
     */
    public final Set<BeaconDetector> connectedDetectors = Collections.newSetFromMap(new ConcurrentHashMap<BeaconDetector, Boolean>());

    /**
     * Null before the first connect and after disconnect; while it is null, disconnect only logs a
     * warning.
     */
    public Home home;

    public void connect(@NonNull Context context,
                        @NonNull ConfigProvider configurationProvider,
                        @NonNull HomeBaseGeofenceManager homeBaseGeofenceManager,
                        @NonNull LocationProvider locationProvider,
                        @NonNull ApiManager apiManager,
                        @NonNull Collection<DebuggingHomeDetectionListener> homeDetectionListeners,
                        @NonNull Home home) {

        // Detection keeps running when the home is the same and at least one detector is
        // connected. In every other case the previous setup is torn down first.
        if (isDetectingBeaconForHome(home)) {
            return;
        }
        disconnect();

        boolean bluetoothEnabled = BluetoothStateProvider.isBluetoothEnabled();
        BringgLog.info(LogTag.BEACON_SCAN_START, "starting beacon detection, bluetoothEnabled = " + bluetoothEnabled + " for homeId [" + home.getId() + "]");
        // Set before the empty-ids check, so even an early return leaves the home recorded for a
        // later disconnect.
        this.home = home;
        BeaconConfig beaconConfig = home.getBeaconConfig();

        Collection<String> beaconIds = beaconConfig.getBeaconIds();
        // Without beacon ids no detector is built, the event listener is cleared, and home stays
        // set.
        if (beaconIds.isEmpty()) {
            BringgLog.error("evlaria.location.beacon.BeaconDetectionSupervisor", "no beacons id when starting beaconManager");
            beaconEventListener = null;
            return;
        }

        final boolean hasBLE = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        final boolean altBeaconEnabled = beaconConfig.isBeaconDetectionApiSupported(BeaconDetectionApi.ALT_BEACON);
        final boolean nativeBeaconEnabled = beaconConfig.isBeaconDetectionApiSupported(BeaconDetectionApi.NATIVE);
        final boolean intentBeaconEnabled = beaconConfig.isBeaconDetectionApiSupported(BeaconDetectionApi.INTENT);


        // if this device supports AltBeacon api, use it.
        if (altBeaconEnabled) {
            // Uses the config-wide region exit period, separately from any AltBeacon detectors
            // that the detector entries add below.
            beaconDetectors.add(new AltBeaconDetector(context, beaconIds, this,beaconConfig.getRegionExitPeriodSeconds()));
        }

        // Only logged: AltBeacon and intent detectors are still built without BLE.
        if(!hasBLE){
            BringgLog.error("evlaria.location.beacon.BeaconDetectionSupervisor", "ble not supported on this device");
        }

        // the native beacon api is used only when the device reports BLE support
        if (hasBLE && nativeBeaconEnabled) {
            int sdkInt = Build.VERSION.SDK_INT;
            // Native detection needs Android 8.0 (API 26); on older versions it is only logged.
            if (sdkInt >= Build.VERSION_CODES.O ){
                beaconDetectors.add(new NativeBeaconDetector(context, beaconIds, this,
                        beaconConfig.getRegionExitPeriodSeconds(), beaconConfig.getNativeBeaconScanMode(), beaconConfig.getNativeBeaconMatchMode()));
            } else {
                BringgLog.error("evlaria.location.beacon.BeaconDetectionSupervisor", "ble detection not supported on android sdk "+sdkInt );
            }

        }

        // Each detector entry adds one more detector of its API. AltBeacon entries need the
        // AltBeacon flag, and native entries need BLE, the native flag and Android 8.0. Intent
        // entries are added without checking the intent flag. Entries of any other API add
        // nothing.
        for (BeaconDetectorConfig detectorParam : beaconConfig.getDetectorParams()) {

            if (BeaconDetectionApi.ALT_BEACON == detectorParam.getDetectionApi()) {
                if(!altBeaconEnabled){
                    BringgLog.error("evlaria.location.beacon.BeaconDetectionSupervisor", "altBeacon detection not supported, skipping detector ["+detectorParam.getDisplayName()+"]");
                    continue;
                }

                AltBeaconDetector detector = new AltBeaconDetector(context, beaconIds, this, detectorParam);
                beaconDetectors.add(detector);

            } else if (BeaconDetectionApi.NATIVE == detectorParam.getDetectionApi()) {

                if(!hasBLE){
                    BringgLog.error("evlaria.location.beacon.BeaconDetectionSupervisor", "ble not supported on this device, skipping detector ["+detectorParam.getDisplayName()+"]");
                    continue;
                }

                if(!nativeBeaconEnabled){
                    BringgLog.error("evlaria.location.beacon.BeaconDetectionSupervisor", "native beacon detection not supported, skipping detector ["+detectorParam.getDisplayName()+"]");
                    continue;
                }

                // verify correct API version
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NativeBeaconDetector detector = new NativeBeaconDetector(context, beaconIds, this, detectorParam);
                    beaconDetectors.add(detector);
                }else {
                    BringgLog.error("evlaria.location.beacon.BeaconDetectionSupervisor", "android os doesn't support native detection, skipping detector ["+detectorParam.getDisplayName()+"]");
                    continue;
                }

            } else if (BeaconDetectionApi.INTENT == detectorParam.getDetectionApi()) {
                beaconDetectors.add(new IntentBeaconDetector(context,beaconIds,this));
            }

        }

        // add the intent detector when the intent api is supported
        if (intentBeaconEnabled){
            // Added on top of any intent entries, so an intent entry combined with an enabled flag
            // gives two intent detectors.
            beaconDetectors.add(new IntentBeaconDetector(context,beaconIds,this));
        }

        // When no detector was built it returns before the event listener is created, so later
        // events are only logged as errors.
        if (beaconDetectors.size() == 0) {
            BringgLog.error("evlaria.location.beacon.BeaconDetectionSupervisor", "no beacons detectors when starting beaconManager");
            return;
        }

        debuggingHomeDetectionListeners.addAll(homeDetectionListeners);

        // Created before any detector connects, so callbacks raised during connect() already find
        // a listener.
        beaconEventListener = new BringgBeaconEventListener(context, this, homeBaseGeofenceManager,
                configurationProvider, locationProvider, apiManager);

        for (BeaconDetector detector : beaconDetectors) {
            try {
                // Each detector starts on its own, and a failure is logged without stopping the
                // others. connectedDetectors changes only through onDetectorConnected, not here.
                detector.connect();
            } catch (Throwable e) {
                BringgLog.error("evlaria.location.beacon.BeaconDetectionSupervisor", "error starting beacon detector [" + detector.getDisplayName()+"] " + Utils.stackTraceToString(e));
            }
        }


    }

    public void disconnect() {
        if (home == null) {
            BringgLog.warn("evlaria.location.beacon.BeaconDetectionSupervisor", "disconnect() called when home = null");
            return;
        }
        BringgLog.info("evlaria.location.beacon.BeaconDetectionSupervisor", "calling detectors disconnect, connected detectors = " + connectedDetectors.size() + ", detections = " + detectedBeaconKeys.size());
        // Detectors whose isConnected() is false are skipped, and a failing detector is logged
        // while the rest continue.
        for (BeaconDetector detector : beaconDetectors) {
            try {
                if (!detector.isConnected()) {
                    BringgLog.warn("evlaria.location.beacon.BeaconDetectionSupervisor", "detector " + detector.getDisplayName() + " is not connected yet");
                    continue;
                }
                detector.disconnect();
            } catch (Throwable e) {
                BringgLog.error("evlaria.location.beacon.BeaconDetectionSupervisor", "Error disconnecting beacon detector " + detector.getDisplayName());
            }
        }

        if (beaconEventListener != null) {
            beaconEventListener.close();
            beaconEventListener = null;
        }

        // Dropping the detections means a leave event for a beacon seen before reconnecting is
        // ignored afterwards.
        beaconDetectors.clear();
        detectedBeaconKeys.clear();

        home = null;

    }

    @Override
    public void onBeaconRegionEnter(@NonNull BeaconDetectionApi detectionApi, @NonNull String id, @Nullable Double distance) {

        // beaconDistance is used only for the log and the debugging listeners; the event listener
        // receives the raw distance.
        BeaconDistance beaconDistance = BeaconUtil.getDistance(distance);
        String beaconCompoundKey = detectionApi.getId()+"_"+id;
        // The log line is limited to the first sighting, but every enter event, repeated ones
        // included, updates beaconDetails and is forwarded.
        if(detectedBeaconKeys.add(beaconCompoundKey)){
            // log only the first detection of this beacon by this api
            BringgLog.info("evlaria.location.beacon.BeaconDetectionSupervisor", detectionApi.name() +" found " + id+", distance="+beaconDistance+"-"+distance);
        }

        beaconDetails.beaconId = id;
        beaconDetails.distance = distance;
        // Without an event listener the method returns early, so the debugging listeners are not
        // told either.
        if(this.beaconEventListener != null) {
            beaconEventListener.onBeaconDetected(detectionApi.name(), id, distance);
        }else{
            BringgLog.error("evlaria.location.beacon.BeaconDetectionSupervisor", "no beacon listener found");
            return;
        }

        for (DebuggingHomeDetectionListener listenerRef : debuggingHomeDetectionListeners) {
            listenerRef.onBeaconDetected(detectionApi, id, beaconDistance, distance);
        }
    }

    @Override
    public void onBeaconRegionLeave(@NonNull BeaconDetectionApi detectionApi, @NonNull String id) {
        String beaconCompoundKey = detectionApi.getId()+"_"+id;
        // A leave with no matching enter, or a second leave, is ignored, so the event listener
        // sees at most one leave per enter.
        if(!detectedBeaconKeys.remove(beaconCompoundKey)){
            // this beacon was not being tracked
            return;
        }

        BringgLog.info("evlaria.location.beacon.BeaconDetectionSupervisor", "stopped seeing beacon [" + id + "]");

        if(beaconEventListener != null) {
            beaconEventListener.onBeaconLeft(detectionApi.name(), id);
        } else {
            BringgLog.error("evlaria.location.beacon.BeaconDetectionSupervisor", "no beacon listener found to notify left id=" + id);
            return;
        }

        for (DebuggingHomeDetectionListener listenerRef : debuggingHomeDetectionListeners) {
            listenerRef.onLeftBeacon(id);
        }
    }

    @Override
    public void onDetectorConnected(@NonNull BeaconDetector beaconDetector, @NonNull BeaconDetectionApi detectionApi) {

        BringgLog.info("evlaria.location.beacon.BeaconDetectionSupervisor", "detector [" + beaconDetector.getDisplayName() + "] is Connected");

        if (!connectedDetectors.add(beaconDetector)){
            // this detector was already added
            return;
        }

        // Listeners receive the live set, not a copy.
        for (DebuggingHomeDetectionListener listenerRef : debuggingHomeDetectionListeners) {
            listenerRef.onConnectedDetectorsChanged(connectedDetectors);
        }
    }

    @Override
    public void onDetectorDisconnected(@NonNull BeaconDetector beaconDetector, @NonNull BeaconDetectionApi detectionApi) {
        BringgLog.info("evlaria.location.beacon.BeaconDetectionSupervisor", "detector [" + beaconDetector.getDisplayName() + "] is Disconnected");

        if (!connectedDetectors.remove(beaconDetector)) {
            // this detector was already removed
            return;
        }

        for (DebuggingHomeDetectionListener listenerRef : debuggingHomeDetectionListeners) {
            listenerRef.onConnectedDetectorsChanged(connectedDetectors);
        }
    }

    public void addDebuggingHomeDetectionListener(DebuggingHomeDetectionListener debuggingHomeDetectionListener) {
        debuggingHomeDetectionListeners.add(debuggingHomeDetectionListener);
    }

    public void removeDebuggingHomeDetectionListener(DebuggingHomeDetectionListener debuggingHomeDetectionListener) {
        debuggingHomeDetectionListeners.remove(debuggingHomeDetectionListener);
    }

    /**
     * Returns the live set, which keeps changing as detectors connect and disconnect.
     */
    public Collection<BeaconDetector> getConnectedDetectors() {
        return connectedDetectors;
    }

    /**
     * Returns true only when the given home equals the current one and at least one detector is
     * connected; while no home is set it returns false.
     */
    public boolean isDetectingBeaconForHome(@NonNull Home home) {
        if(!home.equals(this.home)){
            BringgLog.info("evlaria.location.beacon.BeaconDetectionSupervisor", "restarting detection, home is changed, lastHome = " + this.home);
            return false;
        }
        if(connectedDetectors.isEmpty()){
            BringgLog.info("evlaria.location.beacon.BeaconDetectionSupervisor", "restarting detection, home is same but no connected detectors");
            return false;
        }

        return true;
    }
}
