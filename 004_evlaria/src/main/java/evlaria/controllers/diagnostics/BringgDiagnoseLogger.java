package evlaria.controllers.diagnostics;

import androidx.annotation.NonNull;

import evlaria.storage.kvs.KeyValueStorage;

/**
 * What the diagnostics report beside their test results: how often a run found no connection,
 * and when the device last had a cellular connection and a location.
 */
public class BringgDiagnoseLogger {
    private static final String KEY_ATTEMPTS = "diagnose_attempts";
    private static final String KEY_LAST_CELLULAR = "diagnose_last_cellular_connection";
    private static final String KEY_LAST_LOCATION = "diagnose_last_location";

    @NonNull
    private final KeyValueStorage storage;

    public BringgDiagnoseLogger(@NonNull KeyValueStorage storage) {
        this.storage = storage;
    }

    /** A run found no connection. */
    public void onAttempt() {
        storage.save(KEY_ATTEMPTS, getAttempts() + 1);
    }

    public int getAttempts() {
        return storage.getInt(KEY_ATTEMPTS, 0);
    }

    public void onCellularConnection(long timestamp) {
        storage.save(KEY_LAST_CELLULAR, timestamp);
    }

    public long getLastCellularConnectionTimestamp() {
        return storage.getLong(KEY_LAST_CELLULAR);
    }

    public void onLocation(long timestamp) {
        storage.save(KEY_LAST_LOCATION, timestamp);
    }

    public long getLastLocationTimestamp() {
        return storage.getLong(KEY_LAST_LOCATION);
    }
}
