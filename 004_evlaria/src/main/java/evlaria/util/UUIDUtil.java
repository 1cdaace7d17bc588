/*
 * Converts an array of ParcelUuid values into a list of UUIDs in the same order.
 */
package evlaria.util;

import android.os.ParcelUuid;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class UUIDUtil {
    @NonNull
    public static List<UUID> getUUIDs(@NonNull Parcelable[] uuids) {
        List<UUID> serviceUuids = new LinkedList<>();
        // Every element must be a ParcelUuid, or the cast throws ClassCastException. An empty
        // array gives an empty list.
        for (Parcelable parcelable : uuids) {
            serviceUuids.add(((ParcelUuid) parcelable).getUuid());
        }
        return serviceUuids;
    }
}
