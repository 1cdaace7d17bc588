package evlaria.util;

import androidx.annotation.NonNull;

import evlaria.storage.kvs.KeyValueStorage;

import java.util.UUID;

/**
 * The id of this device (install) that the SDK sends with its requests: made once, kept in the
 * key-value storage (which keeps it on logout).
 */
public class DeviceIdGenerator {
    static final String KEY_DEVICE_ID = "device_id";

    @NonNull
    private final KeyValueStorage storage;

    public DeviceIdGenerator(@NonNull KeyValueStorage storage) {
        this.storage = storage;
    }

    @NonNull
    public synchronized String getDeviceId() {
        String id = storage.getString(KEY_DEVICE_ID);
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            storage.save(KEY_DEVICE_ID, id);
        }
        return id;
    }

    /** Writes the id again (after the storage was cleared), so the device keeps its id. */
    public synchronized void persistDeviceId() {
        storage.save(KEY_DEVICE_ID, getDeviceId());
    }
}
