// Stand-in for the native naojni engine: keeps the registered clients and their power modes, runs the sensors and the OS geofencing of the sites for them and answers synchronization from the local data; it computes no positions.
package com.telmeno.naosdk.api;

import android.content.Context;

import com.telmeno.helpers.FileUtils;
import com.telmeno.helpers.Logger;
import com.telmeno.helpers.StoragePaths;
import com.telmeno.naosdk.api.external.TPOWERMODE;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Used by NaoServiceHolder when the naojni library cannot be loaded. The sensors are created
 * through the sensor factory at once; the first registered client starts them all and the last one
 * to leave stops them. A sensor that cannot run is asked for through each registering client's
 * sensor request listener. The sensors' data ends in the observer returned by getSensorObserver.
 * The first client also starts the Android geofencing with the sites (pdbs) of its key's app.json,
 * and the last one to leave stops it.
 */
public class StandInServiceManager extends INAOServiceManager {

    private static final String TAG = "StandInServiceManager";

    private final Context context;
    /** Registered clients with the key they registered with. */
    private final Map<Object, String> clientKeys = new LinkedHashMap<Object, String>();
    /**
     * Each client's power mode, set by the set...PowerMode methods. A client that was never given
     * a mode has no entry, so getClientPowerMode returns null for it.
     */
    private final Map<Object, TPOWERMODE> clientPowerModes = new HashMap<Object, TPOWERMODE>();
    /**
     * One entry per sensor type, filled in the constructor. The factory may return null for a
     * type, and every use of a proxy checks for that.
     */
    private final Map<TSENSORTYPE, ISensorProxy> sensors = new EnumMap<TSENSORTYPE, ISensorProxy>(TSENSORTYPE.class);
    /**
     * Whether each proxy started. It is filled when the first client registers and cleared when
     * the sensors stop. register reads it for every type right after filling it.
     */
    private final Map<TSENSORTYPE, Boolean> sensorsAvailable = new EnumMap<TSENSORTYPE, Boolean>(TSENSORTYPE.class);
    /**
     * Guarded by its own monitor rather than the manager's, so observer calls never wait for a
     * register or unregister in progress.
     */
    private final Map<TSENSORTYPE, byte[]> lastData = new EnumMap<TSENSORTYPE, byte[]>(TSENSORTYPE.class);
    /**
     * Keeps only the newest data per sensor type; a new delivery replaces the previous one.
     */
    private final ISensorObserver observer = new ISensorObserver() {
        @Override
        public void notifyOfNewData(TSENSORTYPE sensor, byte[] data) {
            synchronized (lastData) {
                lastData.put(sensor, data);
            }
        }
    };
    private IAndroidGeofencing androidGeofencing;
    /**
     * Manager-wide mode, separate from the per-client modes; it starts at HIGH and only
     * setPowerMode changes it.
     */
    private TPOWERMODE powerMode = TPOWERMODE.HIGH;
    private String rootURL;

    public StandInServiceManager(Context context, ISensorProxyFactory sensorFactory) {
        this.context = context;
        // Every TSENSORTYPE gets a key, with a null value if the factory gives no proxy.
        for (TSENSORTYPE type : TSENSORTYPE.values()) {
            sensors.put(type, sensorFactory.create(type, observer));
        }
    }

    /** The latest data a sensor of this type handed to the observer, or null. */
    public byte[] getLastData(TSENSORTYPE sensor) {
        synchronized (lastData) {
            return lastData.get(sensor);
        }
    }

    public boolean isRegistered(Object client) {
        return clientKeys.containsKey(client);
    }

    public TPOWERMODE getClientPowerMode(Object client) {
        return clientPowerModes.get(client);
    }

    /**
     * Synchronized so the empty check, the start of sensors and geofencing and the insert form one
     * step; two first clients cannot both start the sensors.
     */
    private synchronized boolean register(String key, Object client, ISensorRequestListener listener) {
        // Only the first client starts things. With A then B, A starts every sensor and the
        // geofencing with the sites of A's key, and B only adds itself.
        if (clientKeys.isEmpty()) {
            for (TSENSORTYPE type : TSENSORTYPE.values()) {
                ISensorProxy proxy = sensors.get(type);
                sensorsAvailable.put(type, proxy != null && proxy.start());
            }
            // androidGeofencing is called here with no null check, so setAndroidGeofenceInterface
            // must come before the first registration.
            androidGeofencing.start(siteGeofences(key));
        }
        clientKeys.put(client, key);
        // Every registering client, not just the first, has its listener asked for each sensor
        // that failed to start.
        for (TSENSORTYPE type : TSENSORTYPE.values()) {
            if (!sensorsAvailable.get(type) && listener != null) {
                requestSensor(type, key, listener);
            }
        }
        // Always true; registering a client again simply replaces its key.
        return true;
    }

    /**
     * The sites of the key's app.json as geofences named by site id; none when the key has no
     * data there.
     */
    private ArrayList<GeofencePDB> siteGeofences(String key) {
        ArrayList<GeofencePDB> geofences = new ArrayList<GeofencePDB>();
        // Internal clients register with a null key, so their geofencing starts with no sites.
        if (key == null) {
            return geofences;
        }
        String config = new StoragePaths(key, context).getConfigPath();
        try {
            // Expects an object with a pdbs array. The item
            // {"id":7,"lat":48.85,"lon":2.35,"radius":100} gives a geofence named "7" with lat and
            // lon cast to float.
            JSONArray pdbs = new JSONObject(FileUtils.readFileToString(config)).getJSONArray("pdbs");
            for (int i = 0; i < pdbs.length(); i++) {
                JSONObject pdb = pdbs.getJSONObject(i);
                int id = pdb.getInt("id");
                geofences.add(new GeofencePDB(id, String.valueOf(id), (float) pdb.getDouble("lat"),
                        (float) pdb.getDouble("lon"), pdb.getInt("radius")));
            }
        } catch (IOException e) {
            // A missing file or bad JSON is logged and returns the sites read before the error,
            // possibly none.
            Logger.warn(TAG, "no sites for key " + key + ": " + e);
        } catch (JSONException e) {
            Logger.warn(TAG, "no sites for key " + key + ": " + e);
        }
        return geofences;
    }

    private void requestSensor(TSENSORTYPE type, String key, ISensorRequestListener listener) {
        // Only WIFI, BLE and LOCOS have a request; other types that fail to start are not
        // reported.
        switch (type) {
            case WIFI:
                listener.onRequestedWifi(key);
                break;
            case BLE:
                listener.onRequestedBle(key);
                break;
            case LOCOS:
                listener.onRequestedLocation(key);
                break;
            default:
                break;
        }
    }

    /**
     * An unknown client returns false. If no clients remain, the sensors are stopped again, but
     * the geofencing only stops when a registered client left.
     */
    private synchronized boolean unregister(Object client) {
        boolean known = clientKeys.containsKey(client);
        clientKeys.remove(client);
        clientPowerModes.remove(client);
        if (clientKeys.isEmpty()) {
            stopSensors();
            // known keeps an unknown client leaving an empty manager from stopping the geofencing
            // a second time.
            if (known) {
                androidGeofencing.stop();
            }
        }
        return known;
    }

    private void stopSensors() {
        for (ISensorProxy proxy : sensors.values()) {
            if (proxy != null) {
                proxy.stop();
            }
        }
        // Cleared so the next first registration records availability afresh.
        sensorsAvailable.clear();
    }

    /**
     * Succeeds when the key's app.json is on the device; there is no server to fetch it from.
     */
    @Override
    public void synchronizeData(String request, INAOSyncListener listener) {
        // request serves as the key for the storage path.
        File config = new File(new StoragePaths(request, context).getConfigPath());
        if (config.exists()) {
            // The listener is called on the caller's thread before this method returns.
            listener.onSyncSuccess();
        } else {
            listener.onSyncFailure("no data for key " + request + " at " + config.getPath());
        }
    }

    @Override
    public synchronized void resetServices() {
        for (ISensorProxy proxy : sensors.values()) {
            if (proxy != null) {
                proxy.reset();
            }
        }
    }

    @Override
    public ISensorObserver getSensorObserver() {
        // The same observer every proxy was created with, so data handed in through it also lands
        // in lastData.
        return observer;
    }

    @Override
    public void setAndroidGeofenceInterface(IAndroidGeofencing geofencingInterface) {
        // Must be set before the first client registers, since register and unregister use it
        // unchecked.
        this.androidGeofencing = geofencingInterface;
    }

    @Override
    public boolean registerLocationClient(String id, INAOLocationClient client, ISensorRequestListener listener) {
        return register(id, client, listener);
    }

    @Override
    public boolean unregisterLocationClient(INAOLocationClient client) {
        return unregister(client);
    }

    @Override
    public synchronized void setLocationClientPowerMode(TPOWERMODE mode, INAOLocationClient client) {
        clientPowerModes.put(client, mode);
    }

    @Override
    public boolean registerGeofencingClient(String id, INAOGeofencingClient client, ISensorRequestListener listener) {
        return register(id, client, listener);
    }

    @Override
    public boolean unregisterGeofencingClient(INAOGeofencingClient client) {
        return unregister(client);
    }

    @Override
    public synchronized void setGeofencingClientPowerMode(TPOWERMODE mode, INAOGeofencingClient client) {
        clientPowerModes.put(client, mode);
    }

    @Override
    public boolean registerBeaconRegionClient(String id, INAOBeaconRegionClient client, ISensorRequestListener listener) {
        return register(id, client, listener);
    }

    @Override
    public boolean unregisterBeaconRegionClient(INAOBeaconRegionClient client) {
        return unregister(client);
    }

    @Override
    public synchronized void setBeaconProximityClientPowerMode(TPOWERMODE mode, INAOBeaconRegionClient client) {
        clientPowerModes.put(client, mode);
    }

    @Override
    public boolean registerAnalyticsClient(String id, INAOAnalyticsClient client, ISensorRequestListener listener) {
        return register(id, client, listener);
    }

    @Override
    public boolean unregisterAnalyticsClient(INAOAnalyticsClient client) {
        return unregister(client);
    }

    @Override
    public synchronized void setAnalyticsClientPowerMode(TPOWERMODE mode, INAOAnalyticsClient client) {
        clientPowerModes.put(client, mode);
    }

    @Override
    public boolean registerBeaconReportingClient(String id, INAOBeaconReportingClient client, ISensorRequestListener listener) {
        return register(id, client, listener);
    }

    @Override
    public boolean unregisterBeaconReportingClient(INAOBeaconReportingClient client) {
        return unregister(client);
    }

    @Override
    public synchronized void setBeaconReportingClientPowerMode(TPOWERMODE mode, INAOBeaconReportingClient client) {
        clientPowerModes.put(client, mode);
    }

    @Override
    public boolean registerInternalClient(INAOInternalClient client, ISensorRequestListener listener) {
        // With a null key, geofencing gets no sites and sensor requests receive null as the key.
        return register(null, client, listener);
    }

    @Override
    public boolean unregisterInternalClient(INAOInternalClient client) {
        return unregister(client);
    }

    /**
     * Does nothing; the sensors start with the first registration instead.
     */
    @Override
    public void start() {
    }

    @Override
    public synchronized void stop() {
        // Geofencing is stopped only while clients remain, because unregister already stopped it
        // when the last registered client left.
        if (!clientKeys.isEmpty()) {
            androidGeofencing.stop();
        }
        clientKeys.clear();
        clientPowerModes.clear();
        // The sensors are stopped even when no clients remain.
        stopSensors();
    }

    @Override
    public void setMainLoopSleepIntervalMs(int sleep) {
    }

    @Override
    public void onNewUserLoc(LocationFix userLocation, int flags) {
        // y is the latitude and x the longitude, so the line reads lat,lon; flags is printed as
        // the floor.
        Logger.debug(TAG, "user location " + userLocation.getY() + "," + userLocation.getX() + " floor " + flags);
    }

    @Override
    public void startLoggingMeasurements(String fileName) {
    }

    @Override
    public void stopLoggingMeasurements() {
    }

    @Override
    public void setMemsRecording(boolean recording) {
    }

    @Override
    public void setPowerMode(TPOWERMODE mode) {
        // Only stored; getPowerMode is its sole reader here.
        powerMode = mode;
    }

    @Override
    public TPOWERMODE getPowerMode() {
        return powerMode;
    }

    @Override
    public String getDatabaseVersions() {
        return null;
    }

    @Override
    public String getExternalIBeaconUUID() {
        return null;
    }

    @Override
    public String getSoftwareVersion() {
        return "naojni stand-in";
    }

    @Override
    public void setRootURL(String newRoot) {
        // Kept for getRootURL only; synchronizeData reads local files and does not use it.
        rootURL = newRoot;
    }

    @Override
    public String getRootURL() {
        return rootURL;
    }
}
