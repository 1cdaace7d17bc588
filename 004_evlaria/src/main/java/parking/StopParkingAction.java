/*
 * The stop counterpart of the start-parking action. onActionBackground asks the reporter's server
 * to stop parking with the detector data and returns its JSON reply, which may be null. onResponse
 * forwards the response JSON to the callback unchanged, with no checks of its own.
 */
package parking;

import androidx.annotation.Nullable;

import evlaria.contents.ApiConnectionProvider;
import evlaria.contents.Callback;
import evlaria.contents.ParkingReporter;
import evlaria.location.parking_detection.ParkingDetectorData;

import org.json.JSONObject;

public class StopParkingAction implements ApiConnectionProvider.ActionWithCallbackResponse {
    public final ParkingReporter reporter;
    public final Callback callback;
    public final ParkingDetectorData data;

    public StopParkingAction(ParkingReporter reporter, Callback callback, ParkingDetectorData data) {
        this.reporter = reporter;
        this.callback = callback;
        this.data = data;
    }

    @Override
    public void onResponse(JSONObject response) {
        callback.onResult(response);
    }

    @Nullable
    @Override
    public JSONObject onActionBackground() {
        return reporter.server.stopParking(data);
    }
}
