/*
 * Supplies what a transition report needs: its event names, whether it is a home transition,
 * device readings, and optional location, charging and network state.
 */
package evlaria.location.reporting;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.NetworkState;
import evlaria.controllers.monitored_objects.ChargingState;
import evlaria.reporting.EventReport;

public interface TransitionDataProvider {

    @NonNull
    String getEventName();

    @NonNull
    String getTransitionEventName();

    boolean isHomeTransition();

    int getCurrentActivity();

    int getCarBTConnectionState();

    int getBatteryLevel();

    @Nullable
    Location getLocation();

    @Nullable
    ChargingState getChargingState();

    @Nullable
    NetworkState getNetworkState();

    /**
     * The reporter calls this first on every report it builds, then appends location accuracy when
     * a location is set.
     */
    void addEventParams(@NonNull EventReport.Builder event);

}
