/*
 * Scans for BLE beacons with the platform BluetoothLeScanner, filtered to the configured beacon
 * UUIDs. connect builds the scan settings and one filter for each parseable id, starts the scan
 * and marks the detector connected. The shared ScanCallback sends each match to handleScanResult
 * and each lost match to an exit report. Each sighting re-arms a per-beacon delayed message on
 * BeaconDetectorHandler and reports the id with a distance taken from transmit power and RSSI.
 * disconnect stops the scan, drops pending delayed messages and reports the new state, and
 * onScanFailed clears both flags.
 */
package beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import evlaria.location.beacon.BeaconDetectionApi;
import evlaria.location.beacon.BeaconDetector;
import evlaria.location.beacon.BeaconUtil;
import evlaria.location.beacon.NativeBeaconDetectorParams;
import evlaria.location.beacon.ScanFilterUtils;
import evlaria.logging.BringgLog;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Identifier;

@RequiresApi(api = Build.VERSION_CODES.O)
public class NativeBeaconDetector extends BeaconDetector {

    private static final String TAG = "NativeDetector";
    /**
     * Returned as the exit period, 10 seconds; it does not depend on regionExitPeriodSeconds,
     * which sets the per-beacon message delay.
     */
    public static final long SCAN_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(10);

    @NonNull
    public final ScanCallback scanCallback;
    public final int scanMode;
    public final int matchMode;

    /**
     * Set just before startScan and cleared on disconnect or scan failure; disconnect calls
     * stopScan only while it is true, whereas connected is what isConnected reports.
     */
    public boolean scanning;
    public boolean connected;

    @NonNull
    public final BeaconDetectorHandler handler;


    public NativeBeaconDetector(
            @NonNull Context context,
            @NonNull Collection<String> beaconIds,
            @NonNull BeaconDetectorListener listener,
            @NonNull NativeBeaconDetectorParams params)
    {
        super(context, beaconIds, listener, params.getDisplayName(), params.getRegionExitPeriodSeconds());
        this.scanMode = params.getScanMode();
        this.matchMode = params.getMatchMode();
        // The callback is built once and kept, because stopScan must receive the same ScanCallback
        // instance that startScan was given.
        this.scanCallback = createScanCallback();
        this.handler = new BeaconDetectorHandler(this);
    }

    public NativeBeaconDetector(
            @NonNull Context context,
            @NonNull Collection<String> beaconIds,
            @NonNull BeaconDetectorListener listener,
            int regionExitPeriodSeconds,
            int scanMode,
            int matchMode)
    {
        super(context, beaconIds, listener, TAG, regionExitPeriodSeconds);
        this.scanMode = scanMode;
        this.matchMode = matchMode;
        this.scanCallback = createScanCallback();
        this.handler = new BeaconDetectorHandler(this);
    }

    @Override
    public void connect() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            BringgLog.warn(TAG, "bluetooth adapter not found");
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            BringgLog.warn(TAG, "bluetooth adapter not enabled");
            return;
        }

        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setMatchMode(matchMode);
        builder.setScanMode(scanMode);
        // CALLBACK_TYPE_ALL_MATCHES delivers every matching advertisement, so each sighting
        // reaches handleScanResult and re-arms that beacon's message.
        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);

        ScanSettings scanSettings = builder.build();
        List<ScanFilter> scanFilters = new LinkedList<>();
        for (String beaconId : beaconIds) {
            try {
                // An id that is not a valid UUID string throws and is only logged, so one bad id
                // does not stop the other ids from being scanned.
                ScanFilter scanFilter = ScanFilterUtils.getScanFilter(UUID.fromString(beaconId));
                scanFilters.add(scanFilter);
            }
            catch (Throwable e) {
                BringgLog.error("NativeBeaconScanFilter", "Error parsing beaconId [" + beaconId + "]");
            }
        }

        // With no usable filter the scan never starts and the detector stays disconnected; the
        // error is logged only when ids were given but none could be parsed.
        if (scanFilters.isEmpty()) {
            if (!beaconIds.isEmpty()) {
                BringgLog.error(TAG, "scan filters list is empty, " + Arrays.toString(beaconIds.toArray()));
            }
            return;
        }

        scanning = true;
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);
        // Flushing right after the start asks the controller to deliver any batched results it
        // already holds to this callback.
        bluetoothLeScanner.flushPendingScanResults(scanCallback);

        connected = true;
        reportConnectionStateToCallback();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @NonNull
    @Override
    public BeaconDetectionApi getDetectionApi() {
        return BeaconDetectionApi.NATIVE;
    }

    @Override
    public long getExitPeriodMillis() {
        return SCAN_TIMEOUT_MILLIS;
    }

    @Override
    public void disconnect() {
        connected = false;
        // removeMessages(5) without an object clears the pending message of every beacon, not just
        // one.
        handler.removeMessages(5);

        // The adapter or scanner can be unavailable by now, for example with Bluetooth turned off;
        // scanning is cleared anyway, so a later disconnect does not try to stop the scan again.
        if (scanning) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                if (bluetoothLeScanner != null) {
                    bluetoothLeScanner.stopScan(scanCallback);
                }
            }
            scanning = false;
        }
        reportConnectionStateToCallback();
    }

    public void handleScanResult(@Nullable ScanResult scanResult) {
        if (scanResult == null) {
            return;
        }

        // A result whose record is missing or yields no id is ignored and leaves the handler
        // untouched.
        String beaconId = extractBeaconId(scanResult.getScanRecord());
        if (beaconId == null) {
            return;
        }

        // reschedule the delayed message (what = 5) for this beacon
        handler.removeMessages(5, beaconId.intern());
        // removeMessages(5, id) matches the message object by identity, so the interned id is used
        // and each beacon keeps its own pending message. For example, 30 seconds becomes 30000 ms.
        handler.sendMessageDelayed(handler.obtainMessage(5, beaconId.intern()), regionExitPeriodSeconds * 1000);
        // The id is reported on every sighting, not only the first, with a distance computed by
        // BeaconUtil from the advertised TX power and the received RSSI.
        double distance = BeaconUtil.calculateDistance(scanResult.getTxPower(), scanResult.getRssi());
        reportBeaconIdDetectionToCallback(beaconId,distance);
    }

    @Nullable
    public String extractBeaconId(@Nullable ScanRecord scanRecord) {
        if (scanRecord == null) {
            BringgLog.error(TAG, "got scan result with null scanRecord");
            return null;
        }

        // UUID bytes of the advertisement record
        Identifier beaconIdentifier = Identifier.fromBytes(scanRecord.getBytes(),
                                                            9,
                                                            25,
                                                            false);

        // The bytes from offset 9 up to 25, 16 in all, are read in big-endian order, and the
        // standard string form of the resulting UUID becomes the beacon id.
        String beaconId = beaconIdentifier.toUuid().toString();
        if (beaconId == null) {
            BringgLog.error(TAG, "beaconId extraction error, scanRecord=" + scanRecord.toString());
            return null;
        }
        return beaconId;
    }

    @NonNull
    public final ScanCallback createScanCallback() {
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, @Nullable ScanResult result) {
                if (result == null) {
                    return;
                }

                // A lost match reports an exit for that id directly, without waiting for the
                // delayed handler message.
                if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                    String beaconId = extractBeaconId(result.getScanRecord());
                    if (beaconId != null) {
                        reportBeaconIdExitToCallback(beaconId);
                    }
                }
                else {
                    handleScanResult(result);
                }
            }

            @Override
            public void onBatchScanResults(@Nullable List<ScanResult> results) {
                if (results == null) {
                    return;
                }

                // Each result re-arms the delayed message for its own id.
                for (ScanResult result : results) {
                    handleScanResult(result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Failures are logged and the scanning and connected flags are cleared, since no
                // scan is running.
                BringgLog.error(TAG, "BLE Scan Failed with code " + errorCode);
                scanning = false;
                connected = false;
                reportConnectionStateToCallback();
            }
        };
    }
}
