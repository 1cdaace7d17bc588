/*
 * Pairs a Bluetooth device with its service UUIDs. Identity is the device address alone, so the
 * same device seen twice collapses in sets and maps. Ordering is by case-insensitive name, with
 * ties broken by address, so compareTo returns zero only for equal addresses and agrees with
 * equals.
 */
package evlaria.bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.UUID;

/**
 * A paired Bluetooth device with the service UUIDs it offers. Equal by device address; sorted by
 * name (then address).
 */
public class BluetoothDeviceProfileData implements Comparable<BluetoothDeviceProfileData> {
    @NonNull
    public final BluetoothDevice device;
    @NonNull
    public final List<UUID> uuids;

    public BluetoothDeviceProfileData(@NonNull BluetoothDevice device, @NonNull List<UUID> uuids) {
        this.device = device;
        this.uuids = uuids;
    }

    @NonNull
    public BluetoothDevice getDevice() {
        return device;
    }

    @NonNull
    public List<UUID> getUuids() {
        return uuids;
    }

    private String name() {
        String name = device.getName();
        // A device without a name sorts as the empty string, so it comes before every named
        // device.
        return name == null ? "" : name;
    }

    @Override
    public int compareTo(BluetoothDeviceProfileData other) {
        int byName = name().compareToIgnoreCase(other.name());
        // For example, "Car" and "car" tie on name and are then ordered by address.
        return byName != 0 ? byName : device.getAddress().compareTo(other.device.getAddress());
    }

    @Override
    public boolean equals(Object o) {
        // The UUID lists are not compared; two entries for one address are equal even when their
        // UUIDs differ.
        return o instanceof BluetoothDeviceProfileData
                && device.getAddress().equals(((BluetoothDeviceProfileData) o).device.getAddress());
    }

    @Override
    public int hashCode() {
        return device.getAddress().hashCode();
    }
}
