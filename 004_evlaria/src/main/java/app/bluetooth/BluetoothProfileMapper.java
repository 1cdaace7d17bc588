/*
 * Builds a read-only lookup from each BluetoothProfileType's UUID to that type once, when the
 * class loads. It then resolves UUIDs against that table, falling back to UNKNOWN with an error
 * log for any UUID the table lacks.
 */
package app.bluetooth;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BluetoothProfileMapper {
    public static final Map<UUID, BluetoothProfileType> profilesByUuid;

    static {
        final Map<UUID, BluetoothProfileType> profilesMap = new HashMap<>();

        for (final BluetoothProfileType type : BluetoothProfileType.values()) {
            // If two types return the same UUID, the type later in values() order replaces the
            // earlier one, because HashMap.put overwrites.
            profilesMap.put(type.getUuid(), type);
        }

        profilesByUuid = Collections.unmodifiableMap(profilesMap);
    }

    /**
     * returns the {@link BluetoothProfileType} that handles this uuid, or {@link BluetoothProfileType#UNKNOWN} if the uuid isn't covered
     */
    @NonNull
    public static BluetoothProfileType profileForUuid(@NonNull final UUID uuid) {
        final BluetoothProfileType profileType = profilesByUuid.get(uuid);
        if (profileType == null) {
            Log.e("BTDeviceProfileMapper", uuid + " is not covered");
            return BluetoothProfileType.UNKNOWN;
        } else {
            return profileType;
        }
    }
}
