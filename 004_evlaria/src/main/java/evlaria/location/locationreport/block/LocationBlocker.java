package evlaria.location.locationreport.block;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;

import evlaria.location.home.HomeStateProvider;
import evlaria.reporting.EventReport;
import evlaria.reporting.EventReporter;

/**
 * The block rule for location reports: while the driver is at home, reports are held back until the
 * longest allowed time between reports has passed, so a driver resting at home is not tracked
 * minute by minute. The start and end of a blocking period are reported as analytics events.
 */
public class LocationBlocker {
    public static final String EVENT_BLOCKING_STARTED = "Location Reports Blocked At Home";
    public static final String EVENT_BLOCKING_ENDED = "Location Reports Unblocked";

    @NonNull
    private final HomeStateProvider homeStateProvider;
    @Nullable
    private EventReporter eventReporter;
    private long blockingStartedAt;

    public LocationBlocker(@NonNull HomeStateProvider homeStateProvider) {
        this.homeStateProvider = homeStateProvider;
    }

    public void setEventReporter(@Nullable EventReporter eventReporter) {
        this.eventReporter = eventReporter;
    }

    /**
     * Whether this location must not be reported: at home and the maximum time between reports has
     * not passed yet.
     */
    public boolean shouldBlockReportByHomeInfo(@NonNull Location location, long timePassedMillis,
                                               long maxTimeBetweenReportsMillis) {
        boolean block = homeStateProvider.isInAnyHome() && timePassedMillis < maxTimeBetweenReportsMillis;
        if (block && blockingStartedAt == 0) {
            blockingStartedAt = location.getTime();
            report(new EventReport.Builder(EVENT_BLOCKING_STARTED).build());
        } else if (!block && blockingStartedAt != 0) {
            long blockedMillis = Math.max(0, location.getTime() - blockingStartedAt);
            blockingStartedAt = 0;
            report(new EventReport.Builder(EVENT_BLOCKING_ENDED).put("Blocked Seconds", blockedMillis / 1000).build());
        }
        return block;
    }

    private void report(@NonNull EventReport event) {
        EventReporter reporter = eventReporter;
        if (reporter != null) reporter.report(Collections.singletonList(event));
    }
}
