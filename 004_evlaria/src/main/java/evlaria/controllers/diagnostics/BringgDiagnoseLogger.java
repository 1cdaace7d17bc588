package evlaria.controllers.diagnostics;

import androidx.annotation.NonNull;

import evlaria.location.updates.LocationManager;
import evlaria.storage.kvs.KeyValueStorage;

/**
 * What the diagnostics report tells beside the test results, kept across restarts: the runs that
 * found no connection, when a connection was last found and when the last location came in.
 */
public class BringgDiagnoseLogger {
    private static final String KEY_ATTEMPTS = "diagnose_attempts";
    private static final String KEY_LAST_CONNECTION = "diagnose_last_connection_ts";

    @NonNull public final KeyValueStorage storage;

    public BringgDiagnoseLogger(@NonNull KeyValueStorage storage) {
        this.storage = storage;
    }

    /** A run found no connection. */
    public synchronized void onAttempt() {
        storage.save(KEY_ATTEMPTS, getAttempts() + 1);
    }

    public int getAttempts() {
        return storage.getInt(KEY_ATTEMPTS, 0);
    }

    public void onConnection() {
        storage.save(KEY_LAST_CONNECTION, System.currentTimeMillis());
    }

    public long getLastCellularConnectionTimestamp() {
        return storage.getLong(KEY_LAST_CONNECTION);
    }

    public long getLastLocationTimestamp() {
        return storage.getLong(LocationManager.PREF_KEY_LAST_LOCATION_UPDATE_AT);
    }
}
