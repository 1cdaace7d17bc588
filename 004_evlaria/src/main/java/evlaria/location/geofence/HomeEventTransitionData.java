/*
 * Wraps a home geofence transition as TransitionData, adding the home and its geofence state so
 * the transition report can include them.
 */
package evlaria.location.geofence;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.location.home.HomeGeofenceState;
import evlaria.location.regiondetection.SmartAlertData;
import evlaria.location.reporting.TransitionEventReporter;
import evlaria.models.Home;
import evlaria.reporting.EventReport;

/**
 * A home geofence transition that changed whether the driver is at home.
 */
public class HomeEventTransitionData extends TransitionData {
    @Nullable public final Home home;
    @Nullable public final HomeGeofenceState homeGeofenceState;

    public HomeEventTransitionData(@Nullable Home home, @NonNull HomeGeofence geofence, @NonNull SmartAlertData alertData,
                                   @Nullable HomeGeofenceState homeGeofenceState) {
        super(geofence, alertData);
        this.home = home;
        this.homeGeofenceState = homeGeofenceState;
    }

    @Override
    public boolean isHomeTransition() {
        return true;
    }

    @NonNull
    @Override
    public String getEventName() {
        // Every home geofence transition reports under the one event name Home, whether it was an
        // enter or an exit.
        return "Home";
    }

    @Override
    public void addEventParams(@NonNull EventReport.Builder eventBuilder) {
        super.addEventParams(eventBuilder);
        // String.valueOf writes a null state as the text null instead of failing.
        eventBuilder.put(TransitionEventReporter.PARAM_NAME_HOME_GEOFENCE_STATE, String.valueOf(homeGeofenceState));
    }
}
