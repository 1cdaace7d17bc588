/*
 * Turns parking and driving detections into a debounced parking state kept in one shared
 * ParkingDetectorData. Detections arrive through onParkingDetected and onDrivingDetected.
 * scheduleStateChange then captures the current user activity and last location in a
 * ParkingEventData. A PARKING event is posted as message 1 on a lazily created ParkingHandler with
 * a two-minute delay. A NOT_PARKING event cancels that pending message and is applied at once.
 * applyParkingEvent records the transition and durations, sends an EventReport and notifies
 * registered listeners, except on the first transition out of UNKNOWN. Car Bluetooth and charger
 * callbacks only update flags and timestamps that later reports include, and reset() returns the
 * data to UNKNOWN.
 */
package evlaria.location.parking_detection;

import app.location.parking.ParkingHandler;

import android.bluetooth.BluetoothDevice;
import android.location.Location;
import android.os.HandlerThread;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.bluetooth.CarBTStateChangedListener;
import evlaria.controllers.LastLocationProvider;
import evlaria.location.activityDetection.ParkingDrivingStateListener;
import evlaria.logging.BringgLog;
import evlaria.providers.ConfigProvider;
import evlaria.providers.LastUserActivityProvider;
import evlaria.reporting.EventReport;
import evlaria.reporting.EventReporter;
import evlaria.util.TimeUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class ParkingDetector implements CarBTStateChangedListener, ParkingActivityProvider, ParkingDrivingStateListener {

    public static final String TAG = "ParkingDetector";

    /**
     * Notified after each reported state change with the detector's own mutable data object, not a
     * snapshot, so it also reflects later changes.
     */
    public interface ParkingStateChangedListener {
        void onParkingActivityStateChanged(@NonNull ParkingDetectorData newData);
    }

    @NonNull
    public final ConfigProvider configProvider;
    @NonNull
    public final LastUserActivityProvider lastUserActivityProvider;
    public final LastLocationProvider lastLocationProvider;
    @NonNull
    public final Collection<ParkingStateChangedListener> parkingStateListeners = new HashSet<>();

    public final ParkingDetectorData detectorData = new ParkingDetectorData();
    /**
     * Created on the first enabled scheduleStateChange call, together with its own started
     * HandlerThread, and reused after that.
     */
    @Nullable
    public ParkingHandler reportingHandler;
    /**
     * Optional; when null, state changes still update the data and reach listeners but send no
     * EventReport.
     */
    public EventReporter eventReporter;

    public ParkingDetector(@NonNull final ConfigProvider configProvider,
                           @NonNull final LastLocationProvider lastLocationProvider,
                           @NonNull final LastUserActivityProvider lastUserActivityProvider) {
        this.configProvider = configProvider;
        this.lastLocationProvider = lastLocationProvider;
        this.lastUserActivityProvider = lastUserActivityProvider;
    }

    @Override
    public void onDrivingDetected(@NonNull String mechanism) {
        scheduleStateChange(ParkingState.NOT_PARKING, mechanism);
    }

    @Override
    public void onParkingDetected(@NonNull String mechanism) {
        scheduleStateChange(ParkingState.PARKING, mechanism);
    }

    public void applyParkingEvent(@NonNull ParkingEventData event) {
        final ParkingDetectorData data = detectorData;
        boolean shouldReport = false;
        final ParkingState previousState = data.currentState;
        // An event that repeats the current state is dropped entirely: no timestamp, location or
        // activity is updated and nothing is reported.
        if (event.getState() != previousState) {
            final long ts = event.getEventTimestamp();
            final String trigger = event.getTriggeredBy();
            // Zero means no state has started since construction or reset(), so the first
            // transition computes no duration. Example: PARKING from ts 1,000,000 then NOT_PARKING
            // at 1,600,000 stores lastParkingDuration 600,000 ms.
            if (data.currentStateStartedTs > 0) {
                //We have a previous state
                if (previousState == ParkingState.PARKING && event.getState() == ParkingState.NOT_PARKING) {
                    data.lastParkingDuration = ts - data.currentStateStartedTs;
                } else if (previousState == ParkingState.NOT_PARKING && event.getState() == ParkingState.PARKING) {
                    data.lastDrivingDuration = ts - data.currentStateStartedTs;
                }
            }
            data.currentState = event.getState();
            data.currentStateStartedTs = ts;
            data.triggeredBy = trigger;
            data.stateChangeLocation = event.getLocation();
            data.currentActivityType = event.getUserActivity();
            data.currentActivityConfidence = event.getUserActivityConfidence();
            // The first state after construction or reset() is recorded silently, because moving
            // out of UNKNOWN is not reported.
            shouldReport = previousState != ParkingState.UNKNOWN;
        }

        if (shouldReport) {
            if (eventReporter != null) {
                final EventReport.Builder builder = new EventReport.Builder(data.getCurrentState().name());
                final String triggeredBy = data.getTriggeredBy();
                if (!TextUtils.isEmpty(triggeredBy)) {
                    builder.put("Triggered by", triggeredBy);
                }
                builder.put("User Activity", data.getCurrentActivityName());
                // When no activity type has ever been recorded, the confidence is reported as 0
                // instead of the stored value.
                builder.put("User Activity Confidence", data.currentActivityType == Integer.MIN_VALUE ? 0 : data.currentActivityConfidence);
                builder.put("Charger Connected", data.chargerConnected);
                builder.put("Headset Connected", data.headsetConnected);
                // Integer division truncates to whole minutes: 600,000 ms gives 10, and 119,999 ms
                // gives 1.
                builder.put("Last Parking Duration Min.", data.getLastParkingDuration()/1000/60);
                builder.put("Last Driving Duration Min.", data.getLastDrivingDuration()/1000/60);

                // The same minute values are put again as strings under separate keys.
                builder.putAsString("Parking Duration Min.", data.getLastParkingDuration()/1000/60);
                builder.putAsString("Driving Duration Min.", data.getLastDrivingDuration()/1000/60);

                eventReporter.report(Collections.singletonList(builder.build()));
            }

            // Listeners run on the same thread as this call, after the report has been sent.
            for (ParkingStateChangedListener parkingStateListener : parkingStateListeners) {
                parkingStateListener.onParkingActivityStateChanged(data);
            }
        }
    }

    @Override
    public int getCurrentUserActivityType() {
        // Reads the live activity from the provider, which can differ from
        // detectorData.currentActivityType, the activity captured at the last state change.
        return lastUserActivityProvider.getCurrentActivity();
    }

    @Override
    @NonNull
    public ParkingState getCurrentParkingState() {
        return detectorData.getCurrentState();
    }

    @Override
    public void onCarBTDeviceConnected(@NonNull BluetoothDevice bluetoothDevice) {
        // A car Bluetooth connection sets the flag reported as "Headset Connected"; it does not
        // change the parking state.
        detectorData.headsetConnected = true;
        detectorData.lastHeadsetChangeTs = System.currentTimeMillis();
        BringgLog.info(TAG, "onCarBTDeviceConnected" +
                " lastTimeBtCarConnectionChanged:" + TimeUtil.getLocalizedDateAndTimeFormat(detectorData.lastHeadsetChangeTs));
    }

    @Override
    public void onCarBTDeviceDisconnected() {
        detectorData.headsetConnected = false;
        detectorData.lastHeadsetChangeTs = System.currentTimeMillis();
        BringgLog.info(TAG, "onCarBTDeviceDisconnected" +
                " lastTimeBtCarConnectionChanged:" + TimeUtil.getLocalizedDateAndTimeFormat(detectorData.lastHeadsetChangeTs));
    }

    /**
     * Charger callbacks only record the flag and the time; the flag appears in the next
     * state-change report.
     */
    public void onChargerConnected() {
        detectorData.chargerConnected = true;
        detectorData.lastChargerChangeTs = System.currentTimeMillis();
        BringgLog.info(TAG, "onChargerConnected" +
                " lastTimeChargerChanged:" + TimeUtil.getLocalizedDateAndTimeFormat(detectorData.lastChargerChangeTs));
    }

    public void onChargerDisconnected() {
        detectorData.chargerConnected = false;
        detectorData.lastChargerChangeTs = System.currentTimeMillis();
        BringgLog.info(TAG, "onChargerDisconnected" +
                " lastTimeChargerChanged:" + TimeUtil.getLocalizedDateAndTimeFormat(detectorData.lastChargerChangeTs));
    }

    public void registerParkingStateChangedListener(@NonNull final ParkingStateChangedListener listener) {
        parkingStateListeners.add(listener);
    }

    public void unRegisterParkingStateChangedListener(@NonNull final ParkingStateChangedListener listener) {
        parkingStateListeners.remove(listener);
    }

    /**
     * chargerConnected, headsetConnected, currentActivityConfidence and stateChangeLocation keep
     * their values. With currentState back to UNKNOWN, the next transition is applied without a
     * report.
     */
    public void reset() {
        final ParkingDetectorData data = detectorData;
        data.currentState = ParkingState.UNKNOWN;
        data.currentActivityType = Integer.MIN_VALUE;
        data.triggeredBy = null;
        data.lastHeadsetChangeTs = 0;
        data.lastChargerChangeTs = 0;
        data.currentStateStartedTs = 0;
        data.lastParkingDuration = 0;
        data.lastDrivingDuration = 0;
        data.closestWaypointId = 0;
        data.closestWaypointGeofenceEnterTs = 0;
        data.activeWaypointId = 0;
        data.activeWaypointGeofenceEnterTs = 0;
    }

    public void setEventReporter(@Nullable EventReporter eventReporter) {
        this.eventReporter = eventReporter;
    }

    public final void scheduleStateChange(@NonNull ParkingState state, @NonNull String trigger) {
        // With parking detection disabled in configuration, detections are ignored before any
        // handler thread is created.
        if (!configProvider.getConfiguration().isParkingDetectorEnabled()) {
            return;
        }
        if (reportingHandler == null) {
            HandlerThread thread = new HandlerThread("ParkingDetectorReportingThread");
            thread.start();
            reportingHandler = new ParkingHandler(this, thread.getLooper());
        }

        // Activity and location are captured when the detection arrives, not when a delayed
        // parking event is later handled.
        int type = lastUserActivityProvider.getCurrentActivity();
        int confidence = lastUserActivityProvider.getCurrentActivityConfidence();
        final Location lastLocation = lastLocationProvider.getLastLocation();

        if (state == ParkingState.PARKING) {
            // While a parking event is pending, further parking detections are ignored. The
            // two-minute delay therefore runs from the first detection and keeps that detection's
            // trigger, activity and location.
            if (reportingHandler.hasMessages(1)) {
                return;
            }
            ParkingEventData eventData = new ParkingEventData(ParkingState.PARKING, trigger, lastLocation, type, confidence);
            reportingHandler.removeMessages(1);
            reportingHandler.sendMessageDelayed(reportingHandler.obtainMessage(1, eventData), ParkingHandler.TWO_MINUTES_MILLIS);
        } else {
            //If new state is rather driving lets report it without delay and remove pending parking messages
            ParkingEventData eventData = new ParkingEventData(ParkingState.NOT_PARKING, trigger, lastLocation, type, confidence);
            // Cancelling the pending message means a stop shorter than the delay never becomes
            // PARKING. Example: parking is detected, then driving one minute later while the state
            // is still NOT_PARKING. The parking message is removed and applyParkingEvent sees no
            // change, so nothing is reported.
            reportingHandler.removeMessages(1);
            // Applied directly on the calling thread rather than through reportingHandler.
            applyParkingEvent(eventData);
        }
    }
}
