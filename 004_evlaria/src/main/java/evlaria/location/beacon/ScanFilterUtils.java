package evlaria.location.beacon;

import android.bluetooth.le.ScanFilter;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * BLE scan filters that match the iBeacon advertisement of one proximity UUID.
 */
public final class ScanFilterUtils {
    /** The manufacturer id the iBeacon format is advertised under. */
    public static final int MANUFACTURER_ID = 0x004C;

    private ScanFilterUtils() {
    }

    @NonNull
    public static ScanFilter getScanFilter(@NonNull UUID proximityUuid) {
        // beacon type (0x02 0x15), the 16 UUID bytes, major, minor and power: only type and UUID
        // are matched
        byte[] data = new byte[23];
        byte[] mask = new byte[23];
        data[0] = 0x02;
        data[1] = 0x15;
        ByteBuffer uuid = ByteBuffer.wrap(data, 2, 16);
        uuid.putLong(proximityUuid.getMostSignificantBits());
        uuid.putLong(proximityUuid.getLeastSignificantBits());
        for (int i = 0; i < 18; i++) mask[i] = (byte) 0xFF;
        return new ScanFilter.Builder().setManufacturerData(MANUFACTURER_ID, data, mask).build();
    }
}
