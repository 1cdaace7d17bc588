/*
 * Decides, for each location fix, whether to send it now through the LocationUpdater, batch it, or
 * drop it. setUpdateParams fills the shared LocationReportFrequencyChooser, whose intervals
 * onLocation reads on every fix; until then the chooser's defaults apply. onLocation compares each
 * fix with the last reported one by time, distance and accuracy. report resets that baseline,
 * while batch leaves it untouched. Accuracy is in meters, where smaller is better and 0 means
 * unknown, so every accuracy check here treats 0 as neither good nor bad.
 */
package evlaria.location.locationreport;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import evlaria.connection.realtime.ReportableLocationRealTime;
import evlaria.location.locationreport.block.LocationBlocker;
import evlaria.location.updates.LocationUpdateParams;
import evlaria.location.updates.LocationUpdater;
import evlaria.logging.BringgLog;
import evlaria.providers.ConfigProvider;
import evlaria.providers.ShiftStateProvider;
import evlaria.providers.TaskProvider;

import java.util.concurrent.TimeUnit;

public class SimpleLocationReporter implements LocationReporter, LocationMonitor, LocationReportInfo {

    @NonNull
    public final LocationUpdater locationUpdater;
    @NonNull
    public final ShiftStateProvider shiftStateProvider;
    @NonNull
    public final ConfigProvider configProvider;

    @NonNull
    public final ReportableLocationRealTime reportableLocationRealTime;
    @NonNull
    public final LocationReportFrequencyChooser frequencyChooser;
    @NonNull
    public final TaskProvider taskProvider;
    @NonNull
    public final LocationBlocker locationBlocker;


    /**
     * Time of the last reported fix, taken from the fix itself, or from the wall clock in the
     * stale-fix path. A value of 0 means nothing has been reported yet or the time was reset, and
     * onLocation then treats the full max interval as passed.
     */
    public long lastReportedTime;
    @Nullable
    public Location lastReportedLocation;
    /**
     * Wall-clock time of the previous onLocation call, used only to measure the gap between
     * callbacks.
     */
    public long lastLocationCallbackTime;

    /**
     * Throttles the info log in onLocation to about once per ten minutes; starting at 0 makes the
     * first call log.
     */
    public long lastLocationLogTime;

    /**
     * Gap between the last two onLocation calls; on the first call it is the whole current time,
     * since the previous-call time starts at 0.
     */
    public long lastUpdateIntervalMillis;

    /**
     * Most accurate fix seen since the last report; report clears it, and it can be reported
     * instead of a newer, less accurate fix.
     */
    @Nullable
    public Location batchedLocation;
    /**
     * Accuracy of the last reported fix; it is 0 before any report, which isBadAccuracy treats as
     * not bad.
     */
    public float lastReportedAccuracy;


    public SimpleLocationReporter(@NonNull LocationBlocker locationBlocker,
                                  @NonNull LocationUpdater locationUpdater,
                                  @NonNull LocationReportFrequencyChooser locationReportFrequencyChooser,
                                  @NonNull ShiftStateProvider shiftStateProvider,
                                  @NonNull ConfigProvider configurationProvider,
                                  @NonNull ReportableLocationRealTime reportableLocationRealTime,
                                  @NonNull TaskProvider taskProvider) {
        this.locationUpdater = locationUpdater;
        this.shiftStateProvider = shiftStateProvider;
        this.configProvider = configurationProvider;
        this.frequencyChooser = locationReportFrequencyChooser;
        this.reportableLocationRealTime = reportableLocationRealTime;
        this.taskProvider = taskProvider;
        this.locationBlocker = locationBlocker;
    }

    /**
     * For example, with a 10 s update interval and a 60 s report interval, the max time between
     * reports becomes 60000 ms on battery and 10000 ms while charging.
     */
    @Override
    public void setUpdateParams(@NonNull LocationUpdateParams locationUpdateParams) {
        LocationReportFrequencyChooser chooser = frequencyChooser;
        long locationUpdateInterval = locationUpdateParams.getLocationUpdateInterval();
        long locationReportInterval = locationUpdateParams.getLocationReportInterval();
        chooser.locationUpdateIntervalMillis = locationUpdateInterval;
        // Charging counts only when the battery is not also low, so a low battery on the charger
        // keeps the report interval.
        boolean charging = chooser.batteryStateProvider.getBatteryState().isCharging()
                && !chooser.batteryStateProvider.getBatteryState().isLow();
        chooser.reportAllUpdates = locationUpdateParams.getReportAllUpdates();
        // report every update while charging or when asked to, otherwise only at the report interval
        if (!chooser.reportAllUpdates && !charging) {
            chooser.maxTimeBetweenReportsMillis = locationReportInterval;
        } else {
            chooser.maxTimeBetweenReportsMillis = locationUpdateInterval;
        }
        String message = "updated from locationUpdateParams locationUpdateInterval=" + chooser.locationUpdateIntervalMillis
                + ", maxTimeBetweenReports=" + chooser.maxTimeBetweenReportsMillis + ", charging=" + charging
                + ", params=" + locationUpdateParams;
    }

    /**
     * Returns true when the fix was reported or batched and false when it was ignored; the
     * callback timing fields update on every call, before any decision.
     */
    @Override
    public boolean onLocation(@NonNull Location location, @NonNull LongSparseArray<Long> startedTasksIds) {
        final long now = System.currentTimeMillis();
        lastUpdateIntervalMillis = now - lastLocationCallbackTime;
        String message = "got location update, update interval=" +
                lastUpdateIntervalMillis;

        lastLocationCallbackTime = now;
        long locationTime = location.getTime();

        long maxTimeBetweenReports = getMaxTimeBetweenReports();
        // Uses the fix's own time, not the clock; with no report yet, the max interval is used so
        // time checks pass at once. Example: last report at 100000 and fix at 130000 gives 30000
        // ms.
        long timePassed = lastReportedTime == 0 ? maxTimeBetweenReports : locationTime - lastReportedTime;

        if (now - lastLocationLogTime > TimeUnit.MINUTES.toMillis(10)) {
            lastLocationLogTime = now;
            BringgLog.info("current location", "location change, updateInterval(sec)=" +
                    TimeUnit.MILLISECONDS.toSeconds(lastUpdateIntervalMillis) + ", location=" + location);
        }

        // Only fixes newer than the last report are evaluated; older or equal ones can only take
        // the stale-fix branch at the end.
        if (locationTime > lastReportedTime) {
            // The fix time is clamped to now and timePassed is recomputed from the clock, so a
            // skewed fix time cannot inflate the interval or become lastReportedTime.
            if (locationTime >= now) { // last location is from the future..
                BringgLog.debug("onLocation", "from the future - time passed: " + timePassed);
                location.setTime(now);
                timePassed = lastReportedTime == 0 ? maxTimeBetweenReports : now - lastReportedTime;
            }

            // lets check the distance
            int DEFAULT_MIN_DISTANCE_REQUIRED_BETWEEN_REPORTS_METERS = getMinDistanceBetweenReports();
            // With no previous report, distance is set to exactly the minimum, so the distance
            // checks that use >= pass.
            final float distance = lastReportedLocation == null ? DEFAULT_MIN_DISTANCE_REQUIRED_BETWEEN_REPORTS_METERS : location.distanceTo(lastReportedLocation);
            final float locationAccuracy = location.getAccuracy();
            // The interval compared here is the update interval from the chooser, not
            // maxTimeBetweenReports; a fresh or reset reporter always counts as passed.
            boolean reportIntervalPassed = lastReportedTime == 0 || (timePassed >= getLocationReportIntervalMillis() && timePassed > 0);

            // A fix inside the interval can only become a batch candidate, unless the last report
            // had bad accuracy; in that case even early fixes go to the full report decision
            // below.
            if (!reportIntervalPassed && !isBadAccuracy(lastReportedAccuracy)) {
                // keep the most accurate location seen since the last report
                if (timePassed < getLocationReportIntervalMillis()
                        && (batchedLocation == null || location.getAccuracy() < batchedLocation.getAccuracy())) {
                    // A lower accuracy value wins, so a fix with accuracy 0 replaces any candidate
                    // with a positive accuracy.
                    batchedLocation = location;
                    // The candidate is also sent to the batch only when its accuracy is known and
                    // not bad, and it moved at least the minimum distance.
                    if (shouldBatch(locationAccuracy, distance)) {
                        message = "batching [time]. accuracy: [" + locationAccuracy + "] time_passed: [" + timePassed + "ms] distance [" + distance + "meters]";
                        batch(location, startedTasksIds);
                    } else {
                        message = "ignored [time]. accuracy: [" + locationAccuracy + "] time_passed: [" + timePassed + "ms] distance [" + distance + "meters]";
                    }
                }
            } else {
                // The blocker gets the fix, timePassed and the max interval and may veto the
                // report; a vetoed fix falls through to batch-or-ignore.
                if (!locationBlocker.shouldBlockReportByHomeInfo(location, timePassed, maxTimeBetweenReports)) {
                    long configMaxDistanceAllowed = configProvider.getConfiguration().getLocationFrequencyConfig().getMaxDistanceAllowedBetweenReports();

                    // Reporting needs an active shift plus any one trigger: no report yet, the max
                    // interval reached, the minimum distance moved with good accuracy, accuracy
                    // better than the last report, or distance minus accuracy reaching the
                    // configured maximum. Example: 500 m moved with 40 m accuracy and a 400 m
                    // maximum gives 460 >= 400, so the fix is reported.
                    boolean shouldReport = shiftStateProvider.isOnShift() &&
                            (lastReportedLocation == null ||
                                    timePassed >= maxTimeBetweenReports ||
                                    ((distance >= DEFAULT_MIN_DISTANCE_REQUIRED_BETWEEN_REPORTS_METERS && isGoodAccuracy(locationAccuracy))) ||
                                    (locationAccuracy != 0f && (lastReportedAccuracy == 0f || locationAccuracy < lastReportedAccuracy)) ||
                                    ((distance - locationAccuracy) >= configMaxDistanceAllowed)
                            );
                    if (shouldReport) {
                        if (batchedLocation != null) {
                            // Only when the candidate beats this fix, and this fix has bad
                            // accuracy during a checked-in task, is the candidate reported in its
                            // place; report then clears the candidate.
                            if (batchedLocation.getAccuracy() < locationAccuracy) {
                                // we have a worse location than last one - lets share last one
                                boolean shouldReportPrevious = isBadAccuracy(location.getAccuracy()) && taskProvider.isCheckedIn();
                                if (shouldReportPrevious) {
                                    message = "sharing previous location " + location.getLatitude() + "," + location.getLongitude() + " accuracy: [" + locationAccuracy + "] + time_passed: [" + timePassed + "ms]";
                                    BringgLog.debug("SimpleLocationReporter", message);
                                    report(batchedLocation, startedTasksIds);
                                    return true;
                                }
                            }
                        }

                        // while disconnected, batch until the current report interval has passed
                        boolean shouldBatchWhileDisconnected;
                        // The wait is measured on the wall clock from the last report. It is the
                        // max time when all updates are reported, the larger of the configured
                        // home interval and the update interval when in any home, and otherwise
                        // the update interval.
                        if (!reportableLocationRealTime.isConnected()) {
                            long timeSinceLastReport = System.currentTimeMillis() - lastReportedTime;
                            long reportInterval;
                            if (frequencyChooser.reportAllUpdates) {
                                reportInterval = frequencyChooser.maxTimeBetweenReportsMillis;
                            } else if (frequencyChooser.homeStateProvider.isInAnyHome()) {
                                reportInterval = Math.max(frequencyChooser.configProvider.getConfiguration().getFeatureFlags().getHomeLocationReportIntervalMillis(),
                                        frequencyChooser.locationUpdateIntervalMillis);
                            } else {
                                reportInterval = frequencyChooser.locationUpdateIntervalMillis;
                            }
                            shouldBatchWhileDisconnected = timeSinceLastReport < reportInterval;
                        } else {
                            shouldBatchWhileDisconnected = false;
                        }

                        // Either way the fix counts as handled; batch leaves lastReportedTime
                        // unchanged, so the next fix runs this check again.
                        if (shouldBatchWhileDisconnected) {
                            batch(location, startedTasksIds);
                        } else {
                            report(location, startedTasksIds);
                        }

                        return true;
                    }
                }

                // This point is reached when there is no shift, no trigger or a veto; the fix is
                // batched only if its accuracy is known and not bad and it moved the minimum
                // distance, and false is returned.
                if (shouldBatch(locationAccuracy, distance)) {
                    message = "batching. accuracy: [" + locationAccuracy + "] time_passed: [" + timePassed + "ms] distance [" + distance + "meters]";
                    batch(location, startedTasksIds);
                } else {
                    message = "ignored. accuracy: [" + locationAccuracy + "] time_passed: [" + timePassed + "ms] distance [" + distance + "meters]";
                }
            }

        } else if (now - lastReportedTime >= maxTimeBetweenReports) {
            // A fix no newer than the last report is still reported once the wall clock passes the
            // max interval, so a stuck sensor time cannot stop reports.
            BringgLog.info("SimpleLocationReporter", "old location: " + location.getLatitude() + "," + location.getLongitude());
            // this is an old location from sensors: forcing an update after max time
            report(location, startedTasksIds);
            // Replaces the old fix time that report stored; keeping it would make this branch fire
            // again on the very next stale fix.
            lastReportedTime = now;
            return true;
        }

        return false;
    }

    /**
     * Zeroes only the time, so the next fix passes all time checks and
     * getSecondsSinceLastLocationReport returns 0; the last location and accuracy stay as they
     * were.
     */
    @Override
    public void resetLastHandleTime() {
        lastReportedTime = 0;
    }

    public long getLastReportedTime() {
        return lastReportedTime;
    }

    /**
     * Returns the update interval, which onLocation uses as the report interval.
     */
    public long getLocationReportIntervalMillis() {
        return frequencyChooser.locationUpdateIntervalMillis;
    }

    public long getMaxTimeBetweenReports() {
        return frequencyChooser.maxTimeBetweenReportsMillis;
    }

    public int getMinDistanceBetweenReports() {
        return configProvider.getConfiguration().getLocationFrequencyConfig().getMinDistanceRequiredBetweenReports();
    }

    /**
     * Makes this fix the new baseline for distance, accuracy and time, and drops the batch
     * candidate. The time comes from the fix, which onLocation may have clamped to now.
     */
    @Override
    public void report(@NonNull Location location, @NonNull LongSparseArray<Long> startedTasksIds) {
        lastReportedLocation = location;
        lastReportedAccuracy = location.getAccuracy();
        locationUpdater.reportLocation(location, startedTasksIds);
        lastReportedTime = location.getTime();
        batchedLocation = null;
    }

    /**
     * Forwards to the updater only; no baseline field changes.
     */
    @Override
    public void batch(@NonNull Location location, @NonNull LongSparseArray<Long> startedTasksIds) {
        locationUpdater.batchLocation(location, startedTasksIds);
    }

    /**
     * Accuracy 0 means unknown and is never good; for example, 35 is good and 35.1 is not.
     */
    @Override
    public boolean isGoodAccuracy(float accuracy) {
        return accuracy > 0.0f && accuracy <= ACCURACY_THRESHOLD_GOOD;
    }

    /**
     * Bad means strictly above 110; 0 is not bad, and values above 35 up to 110 are neither good
     * nor bad.
     */
    @Override
    public boolean isBadAccuracy(float accuracy) {
        return accuracy > 0.0f && accuracy > ACCURACY_THRESHOLD_BAD;
    }

    /**
     * With no report yet, onLocation passes exactly the minimum distance, so any fix with known
     * accuracy of at most 110 qualifies.
     */
    public final boolean shouldBatch(float accuracy, float distance) {
        return accuracy > 0.0f && accuracy <= ACCURACY_THRESHOLD_BAD && distance >= getMinDistanceBetweenReports();
    }

    /**
     * Returns 0 both before any report and after resetLastHandleTime; otherwise whole seconds,
     * truncated, so 59999 ms gives 59.
     */
    @Override
    public long getSecondsSinceLastLocationReport() {
        return getLastReportedTime() == 0 ? 0 : (System.currentTimeMillis() - getLastReportedTime()) / 1000;
    }

    /**
     * Returns the measured gap between the last two onLocation calls in milliseconds, not a
     * configured rate.
     */
    public long getLocationUpdateFrequency() {
        return lastUpdateIntervalMillis;
    }
}
