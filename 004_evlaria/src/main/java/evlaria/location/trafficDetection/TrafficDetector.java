/*
 * Two inputs update shared state under the object's lock, and both end in evaluate.
 * onActivityChangeEvent records still-to-vehicle starts and vehicle-to-still stops as timestamps
 * and tracks stillSince. onLocationChanged derives a speed and tracks slowSince and fastSince.
 * evaluate prunes events that fall outside the configured windows. Out of traffic, it enters jam,
 * then bursts, then crawl, in that order of priority. In traffic, it leaves after enough fast
 * driving or stillness. The callback runs synchronously while the lock is held.
 */
package evlaria.location.trafficDetection;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationListener;

import evlaria.logging.BringgLog;
import evlaria.models.configuration.TrafficDetectionConfig;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Finds when a driving driver is in traffic, from the activity changes and the speed of the
 * locations: a jam (many stops in a short time), bursts (many starts in a short time) or a crawl
 * (driving slowly for a while). Driving at speed, or not driving, for long enough ends it.
 */
public class TrafficDetector implements LocationListener {
    public static final int TRAFFIC_NONE = 0;
    public static final int TRAFFIC_JAM = 1;
    public static final int TRAFFIC_CRAWL = 2;
    public static final int TRAFFIC_BURSTS = 3;
    /** Below this speed (10 km/h) a driving driver crawls. */
    public static final float CRAWL_SPEED_MPS = 2.8f;

    @NonNull public final TrafficStatusCallback callback;
    /**
     * Not final, and replaced by updateConfig without the lock; the next evaluate reads whichever
     * object is current.
     */
    @NonNull public TrafficDetectionConfig config;

    /**
     * Timestamps in milliseconds, appended in time order, so prune can drop expired ones from the
     * front.
     */
    @NonNull public final Deque<Long> stops = new ArrayDeque<>();
    @NonNull public final Deque<Long> starts = new ArrayDeque<>();
    public int trafficType = TRAFFIC_NONE;
    public boolean driving;
    /**
     * Zero means not in a still stretch; otherwise it is the time of the first STILL event of the
     * current stretch. slowSince and fastSince use zero the same way.
     */
    public long stillSince;
    public long slowSince;
    public long fastSince;
    @Nullable public Location lastLocation;

    public TrafficDetector(@NonNull TrafficStatusCallback callback, @Nullable TrafficDetectionConfig config) {
        this.callback = callback;
        this.config = config == null ? new TrafficDetectionConfig() : config;
    }

    public void updateConfig(@NonNull TrafficDetectionConfig config) {
        this.config = config;
    }

    public synchronized boolean isTrafficDetected() {
        return trafficType != TRAFFIC_NONE;
    }

    public synchronized void onActivityChangeEvent(int activityType, int confidence) {
        long now = System.currentTimeMillis();
        if (activityType == DetectedActivity.IN_VEHICLE) {
            // A start counts only when a still driver gets into the vehicle. A vehicle event after
            // walking, where stillSince was reset, or a repeated vehicle event adds nothing.
            if (!driving && stillSince > 0) starts.addLast(now);
            driving = true;
            stillSince = 0;
        } else if (activityType == DetectedActivity.STILL) {
            // Only driving followed by STILL counts as a stop. stillSince is set on the first
            // STILL only, so repeated STILL events do not push it forward.
            if (driving) stops.addLast(now);
            driving = false;
            if (stillSince == 0) stillSince = now;
        } else {
            // Any other activity is neither driving nor still. Clearing stillSince keeps it from
            // counting toward leaving traffic and means the next vehicle event is not a start.
            driving = false;
            stillSince = 0;
        }
        // Crawl needs continuous driving, so any non-driving activity restarts the slow timer.
        if (!driving) slowSince = 0;
        evaluate(now);
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        synchronized (this) {
            long now = System.currentTimeMillis();
            // The speed must be computed before lastLocation is replaced, because speed() falls
            // back to the previous location.
            float speed = speed(location);
            lastLocation = location;
            if (speed < CRAWL_SPEED_MPS) {
                fastSince = 0;
                // slowSince starts only while driving. A slow sample taken before driving is known
                // leaves it at zero, and crawl timing begins at the first slow sample after that.
                if (driving && slowSince == 0) slowSince = now;
            } else {
                slowSince = 0;
                if (fastSince == 0) fastSince = now;
            }
            evaluate(now);
        }
    }

    private float speed(@NonNull Location location) {
        if (location.hasSpeed()) return location.getSpeed();
        Location last = lastLocation;
        if (last == null || location.getTime() <= last.getTime()) return 0f;
        // Example: 50 m covered in 10000 ms gives 50 * 1000 / 10000 = 5 m/s, above
        // CRAWL_SPEED_MPS. A first location, or one not newer than the last, yields 0 and counts
        // as slow.
        return location.distanceTo(last) * 1000f / (location.getTime() - last.getTime());
    }

    private void evaluate(long now) {
        prune(stops, now - config.timeFrameToDetermineJamFromStops);
        prune(starts, now - config.timeFrameToDetermineBurstsFromAccelerations);
        if (trafficType == TRAFFIC_NONE) {
            // A needed count of 0 or less disables that traffic type. For example, with 3 stops
            // needed, the third driving-to-still change inside the jam window enters JAM.
            if (config.stopsNeededToDetermineJamTraffic > 0 && stops.size() >= config.stopsNeededToDetermineJamTraffic) {
                enter(TRAFFIC_JAM);
            } else if (config.accelerationEventsNeededToDetermineBurstsTraffic > 0
                    && starts.size() >= config.accelerationEventsNeededToDetermineBurstsTraffic) {
                enter(TRAFFIC_BURSTS);
            } else if (driving && slowSince > 0 && now - slowSince >= config.timeSufficientToDetermineCrawlMillis) {
                enter(TRAFFIC_CRAWL);
            }
        } else if ((fastSince > 0 && now - fastSince >= config.timeSufficientToDetermineNonTrafficMillis)
                || (stillSince > 0 && now - stillSince >= config.timeSufficientToDetermineNotDriving)) {
            BringgLog.info("TrafficDetector", "out of traffic " + trafficType);
            trafficType = TRAFFIC_NONE;
            // Clearing both event lists stops the stops and starts that caused this traffic from
            // re-entering it on the next evaluate. fastSince and stillSince are kept.
            stops.clear();
            starts.clear();
            slowSince = 0;
            callback.onOutOfTraffic();
        }
    }

    private void enter(int type) {
        BringgLog.info("TrafficDetector", "traffic detected, type=" + type);
        trafficType = type;
        callback.onTrafficDetected(type);
    }

    /**
     * Removes events strictly older than the cutoff, so an event exactly at the cutoff stays. This
     * relies on the deque being in time order.
     */
    private static void prune(@NonNull Deque<Long> events, long oldest) {
        while (!events.isEmpty() && events.peekFirst() < oldest) events.removeFirst();
    }
}
