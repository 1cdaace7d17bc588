/*
 * Runnable that passes each event in the array, in array order, to the analytics reporter held by
 * the given location reporter.
 */
package app.location.events;

import evlaria.analytics.events.LocationEvent;
import evlaria.location.reporting.LocationEventAnalyticsReporter;

public final class ReportLocationEventsTask implements Runnable {

    public final LocationEventAnalyticsReporter reporter;
    public final LocationEvent[] events;

    public ReportLocationEventsTask(LocationEventAnalyticsReporter reporter, LocationEvent[] events) {
        this.reporter = reporter;
        this.events = events;
    }

    @Override
    public final void run() {
        // An empty array reports nothing; a null array throws NullPointerException.
        for (LocationEvent event : events) {
            reporter.analyticsReporter.reportLocationEvent(event);
        }
    }
}
