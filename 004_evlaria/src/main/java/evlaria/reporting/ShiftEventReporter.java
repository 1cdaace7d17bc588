/*
 * Builds one EventReport for each shift start or end and hands it to the EventReporter set through
 * setEventReporter. Nothing is sent until a reporter is set, and setting null stops reporting
 * again. Device state (battery, network, car Bluetooth, home, last location) is read when the
 * event is reported, not stored with the shift.
 */
package evlaria.reporting;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;

import evlaria.bluetooth.CarBluetoothDetector;
import evlaria.connection.NetworkState;
import evlaria.connection.NetworkStateProvider;
import evlaria.controllers.LastLocationProvider;
import evlaria.controllers.monitored_objects.BatteryState;
import evlaria.location.home.HomeStateProvider;
import evlaria.providers.BatteryStateProvider;
import evlaria.providers.ShiftStateProvider;
import evlaria.shift.Shift;

/**
 * Reports shift starts and ends to the host's event reporter, with the device state at that time.
 */
public class ShiftEventReporter {
    /**
     * Event names passed to EventReport.Builder by onShiftStarted and onShiftEnded.
     */
    public static final String EVENT_SHIFT_STARTED = "Shift Started";
    public static final String EVENT_SHIFT_ENDED = "Shift Ended";

    @NonNull
    private final CarBluetoothDetector carBluetoothDetector;
    @NonNull
    private final BatteryStateProvider batteryStateProvider;
    @NonNull
    private final NetworkStateProvider networkStateProvider;
    @NonNull
    private final HomeStateProvider homeStateProvider;
    @NonNull
    private final ShiftStateProvider shiftStateProvider;
    @NonNull
    private final LastLocationProvider lastLocationProvider;
    /**
     * Mutable and nullable, unlike the other fields, which are fixed at construction.
     */
    @Nullable
    private EventReporter eventReporter;

    public ShiftEventReporter(@NonNull CarBluetoothDetector carBluetoothDetector, @NonNull BatteryStateProvider batteryStateProvider,
                              @NonNull NetworkStateProvider networkStateProvider, @NonNull HomeStateProvider homeStateProvider,
                              @NonNull ShiftStateProvider shiftStateProvider, @NonNull LastLocationProvider lastLocationProvider) {
        this.carBluetoothDetector = carBluetoothDetector;
        this.batteryStateProvider = batteryStateProvider;
        this.networkStateProvider = networkStateProvider;
        this.homeStateProvider = homeStateProvider;
        this.shiftStateProvider = shiftStateProvider;
        this.lastLocationProvider = lastLocationProvider;
    }

    public void setEventReporter(@Nullable EventReporter eventReporter) {
        this.eventReporter = eventReporter;
    }

    public void onShiftStarted(@NonNull Shift shift) {
        report(EVENT_SHIFT_STARTED, shift);
    }

    public void onShiftEnded(@NonNull Shift shift) {
        report(EVENT_SHIFT_ENDED, shift);
    }

    private void report(@NonNull String name, @NonNull Shift shift) {
        // Read into a local once, so a concurrent setEventReporter(null) between the check and the
        // report call can't cause a null dereference.
        EventReporter reporter = eventReporter;
        if (reporter == null) {
            return;
        }
        BatteryState battery = batteryStateProvider.getBatteryState();
        // Unlike the battery state, the network state and last location are checked for null
        // below.
        NetworkState network = networkStateProvider.getCurrentNetworkState();
        Location location = lastLocationProvider.getLastLocation();
        // A null network or location still puts its keys, with null values, so each shift event
        // has the same set of keys; e.g. with no location fix, both "Lat" and "Lng" are null.
        EventReport report = new EventReport.Builder(name)
                .put("Shift Id", shift.getId())
                .put("On Shift", shiftStateProvider.isOnShift())
                .put("Battery Level", battery.getLevel())
                .put("Charger State", battery.isCharging())
                .put("Car Bluetooth Connected", carBluetoothDetector.isConnectedToCarBT())
                .put("In Home", homeStateProvider.isInAnyHome())
                .put("Network State", network == null ? null : network.type)
                .put("Lat", location == null ? null : location.getLatitude())
                .put("Lng", location == null ? null : location.getLongitude())
                .build();
        // The reporter takes a collection, so the single report is wrapped in a one-item list.
        reporter.report(Collections.singletonList(report));
    }
}
