package evlaria.providers;

import androidx.annotation.NonNull;

import evlaria.controllers.monitored_objects.BatteryState;

/** The device's current battery level and charging state. */
public interface BatteryStateProvider {
    @NonNull
    BatteryState getBatteryState();
}
