/*
 * Picks out paired Bluetooth devices that match the audio filter below and hands the list to a
 * detection listener on the main thread. getPairedAudioDevices keeps devices whose major class is
 * in audioDeviceClasses, that offer audio without telephony and that report UUIDs. It drops
 * duplicates through a set and sorts by BluetoothDeviceProfileData's natural order.
 * findPairedCarDevices reads the adapter's bonded devices, runs that filter, and passes the result
 * with the user selection listener only when something matched.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;

import evlaria.SDKExecutors;
import evlaria.bluetooth.BluetoothDeviceProfileData;
import evlaria.bluetooth.CarBTDetectionListener;
import evlaria.bluetooth.CarBTUserSelectionListener;
import evlaria.logging.BringgLog;
import evlaria.util.UUIDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class CarBtDeviceFinder {

    /**
     * Class constants compared against each paired device's major device class in
     * getPairedAudioDevices.
     */
    public static final Set<Integer> audioDeviceClasses = new HashSet<>(Arrays.asList(
            BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO,
            BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE,
            BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED));

    @NonNull
    public final SDKExecutors sdkExecutors;
    @NonNull
    public final CarBTDetectionListener detectionListener;
    @NonNull
    public CarBTUserSelectionListener userSelectionListener;

    public CarBtDeviceFinder(@NonNull final SDKExecutors sdkExecutors,
                             @NonNull final CarBTUserSelectionListener userSelectionListener,
                             @NonNull final CarBTDetectionListener detectionListener) {
        this.sdkExecutors = sdkExecutors;
        this.userSelectionListener = userSelectionListener;
        this.detectionListener = detectionListener;
    }

    /**
     * returns the paired audio bluetooth devices that offer the audio service and not the telephony service, sorted
     */
    @NonNull
    public static ArrayList<BluetoothDeviceProfileData> getPairedAudioDevices(@NonNull final Collection<BluetoothDevice> pairedDevices) {
        //no paired devices, nothing to filter
        if (pairedDevices.isEmpty()) {
            return new ArrayList<>(0);
        }

        // A HashSet removes entries that are equal by BluetoothDeviceProfileData's equals and
        // hashCode; its iteration order is arbitrary, hence the sort below.
        final Set<BluetoothDeviceProfileData> audioDevices = new HashSet<>();

        for (final BluetoothDevice device : pairedDevices) {
            final BluetoothClass bluetoothClass = device.getBluetoothClass();

            boolean isSupportListClass = false;
            final int majorDeviceClass = bluetoothClass.getMajorDeviceClass();

            //check deviceClasses
            if (audioDeviceClasses.contains(majorDeviceClass)) {
                isSupportListClass = true;
            }

            //if device class is irrelevant to us, ignore
            if (!isSupportListClass) {
                continue;
            }

            final boolean hasAudio = bluetoothClass.hasService(BluetoothClass.Service.AUDIO);

            //exclude telephony devices
            final boolean hasTelephony = bluetoothClass.hasService(BluetoothClass.Service.TELEPHONY);

            // Example: a device with the audio service bit and no telephony bit is kept; one with
            // both bits, or without audio, is skipped.
            final boolean showDevice = hasAudio && !hasTelephony;

            if (!showDevice) {
                continue;
            }

            final ParcelUuid[] parcelUuids = device.getUuids();
            // Devices with no UUIDs are logged by name and left out, since each profile data entry
            // is built from its UUID list.
            if (parcelUuids == null) {
                BringgLog.error("BluetoothProfileData", "no uuids for device " + device.getName());
                continue;
            }
            final List<UUID> uuids = UUIDUtil.getUUIDs(parcelUuids);

            audioDevices.add(new BluetoothDeviceProfileData(device, uuids));
        }

        //no audio devices after filtering
        if (audioDevices.isEmpty()) {
            BringgLog.warn("CarBtFinder", "No matching paired devices, total paired devices: " + pairedDevices.size());
            return new ArrayList<>(0);
        } else {
            final List<BluetoothDeviceProfileData> audioDevicesList = new ArrayList<>(audioDevices);
            Collections.sort(audioDevicesList);
            // The cast holds because audioDevicesList was created as an ArrayList just above.
            return (ArrayList<BluetoothDeviceProfileData>) audioDevicesList;
        }
    }

    public void findPairedCarDevices(@NonNull final BluetoothAdapter bluetoothAdapter) {
        final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // Null and empty bonded sets both end here, without notifying the listener.
        if (pairedDevices == null || pairedDevices.isEmpty()) {
            return;
        }
        final ArrayList<BluetoothDeviceProfileData> audioDevices = getPairedAudioDevices(pairedDevices);

        if (audioDevices.isEmpty()) {
            return;
        }
        // The listener is only ever invoked through the main-thread executor, never directly on
        // the thread calling this method.
        sdkExecutors.mainThread().execute(() -> detectionListener.onDetectionListReady(audioDevices, userSelectionListener));
    }

}
