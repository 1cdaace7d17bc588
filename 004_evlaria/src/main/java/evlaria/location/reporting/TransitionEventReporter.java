/*
 * Builds analytics EventReports for one transition from a TransitionDataProvider and passes them
 * to the EventReporter. reportTransitionAlert always sends two "HandsFree Alert" reports. One is
 * aggregated and carries the transition name as its "Event" parameter, and the other has that name
 * built into its own name. reportTransitionEvent uses the configured AnalyticsReportingMode to
 * choose its variants: global, by event type, by merchant, and by home. Each report goes through
 * addEventParams, where the provider adds its own parameters and location accuracy follows.
 */
package evlaria.location.reporting;

import android.location.Location;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.android.gms.common.annotation.KeepName;

import evlaria.models.Home;
import evlaria.models.Merchant;
import evlaria.models.configuration.AnalyticsReportingMode;
import evlaria.providers.ConfigProvider;
import evlaria.reporting.EventReport;
import evlaria.reporting.EventReporter;
import evlaria.reporting.TransitionEventTranslator;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

@Keep
@KeepName
public class TransitionEventReporter {

    public static final String PARAM_NAME_CURRENT_ACTIVITY = "Current Activity";
    public static final String PARAM_NAME_BLUETOOTH_STATE = "Bluetooth State";
    public static final String PARAM_NAME_BEACON_CONFIG_ENABLED = "Beacon Config Enabled";

    public static final String PARAM_NAME_WIFI_RANGE_STATE = "Wifi Range";

    public static final String PARAM_NAME_BATTERY_STATE = "Battery Level";
    public static final String PARAM_NAME_NETWORK_STATE = "Network State";
    public static final String PARAM_NAME_CHARGING_STATE = "Charger State";
    public static final String PARAM_NAME_HOME_GEOFENCE_STATE = "Geofence State";
    public static final String PARAM_NAME_CAR_HEADSET_CONNECTION = "Car Headset Connection";
    public static final String PARAM_NAME_DURATION_IN_HOURS = "Duration In Hours";
    public static final String PARAM_NAME_HOME_STATE = "Home State";
    public static final String PARAM_NAME_ORIGINALLY_TRIGGERED_BY = "Originally Triggered By";
    public static final String PARAM_NAME_LOCATION_DISTANCE_FROM_HOME = "Location-Home Distance";
    public static final String PARAM_NAME_LOCATION_ACCURACY = "Location accuracy";

    public static final String PARAM_NAME_PLACE_NETWORKS = "Matching Wifi networks";
    public static final String PARAM_NAME_LAST_WIFI_SCAN_TIME_DIFF = "Last Wifi scan time diff";

    public static final String PARAM_NAME_TRIGGERED_BY = "Triggered By";

    public static final String PARAM_NAME_ALGORITHM_RUNTIME_MILLIS = "Algorithm Runtime Millis";

    private static final String EVENT_NAME_HANDS_FREE_ALERT = "HandsFree Alert";

    private static final String PARAM_NAME_EVENT = "Event";
    public static final String PARAM_NAME_ACTION_RESULT = "Action Result";

    private final @NonNull EventReporter eventReporter;
    private final @NonNull ConfigProvider configurationProvider;

    public TransitionEventReporter(@NonNull EventReporter eventReporter,
                                   @NonNull ConfigProvider configurationProvider) {
        this.eventReporter = eventReporter;
        this.configurationProvider = configurationProvider;
    }

    /**
     * Used only by reportTransitionAlert and takes no result or reason, so no Action Result is
     * added. For a transition named "Enter" it yields a report named "HandsFree Alert" with
     * Event=Enter.
     */
    private EventReport reportAggregatedEvents(@NonNull TransitionDataProvider dataProvider) {
        String transitionEventName = dataProvider.getTransitionEventName();
        EventReport.Builder event = createEventBuilder(EVENT_NAME_HANDS_FREE_ALERT, dataProvider)
            .put(PARAM_NAME_EVENT, transitionEventName);
        addEventParams(dataProvider, event);

        return event.build();
    }

    private EventReport reportSpecificEvent(@NonNull TransitionDataProvider dataProvider) {
        String transitionEventName = dataProvider.getTransitionEventName();
        // For the same "Enter" transition the report is named "HandsFree Alert Enter" and has no
        // Event parameter.
        EventReport.Builder event = createEventBuilder(EVENT_NAME_HANDS_FREE_ALERT + " " + transitionEventName,
                dataProvider);
        addEventParams(dataProvider, event);

        return event.build();
    }

    private void addEventParams(@NonNull TransitionDataProvider transitionEvent, @NonNull EventReport.Builder event) {
        // The provider's own parameters always go in, even when no location is available.
        transitionEvent.addEventParams(event);

        Location location = transitionEvent.getLocation();
        if (location == null) {
            return;
        }

        // A fix at exactly (0, 0) is treated as no fix, so accuracy is left out. A fix with only
        // one zero coordinate still gets accuracy added.
        if (location.getLatitude() != 0 || location.getLongitude() != 0) {
            event.put(PARAM_NAME_LOCATION_ACCURACY, location.getAccuracy());
        }
    }

    @NonNull
    private EventReport.Builder createEventBuilder(@NonNull String eventName,
                                                   @NonNull TransitionDataProvider transitionEvent) {
        return new EventReport.Builder(eventName, transitionEvent);
    }

    /**
     * The provider's event name becomes the prefix for the aggregated reports. Whatever the
     * reporting mode allows is sent, and that may be an empty collection.
     */
    public void reportTransitionEvent(@NonNull TransitionDataProvider transitionEvent, int result, int reason) {
        Collection<EventReport> events = reportTransitionEvent(transitionEvent, result, reason,
                transitionEvent.getEventName());
        eventReporter.report(events);
    }

    /**
     * Unlike reportTransitionEvent, this ignores the reporting mode and always sends both reports.
     */
    public void reportTransitionAlert(@NonNull TransitionDataProvider transitionEvent) {
        List<EventReport> events = new LinkedList<>();

        events.add(reportAggregatedEvents(transitionEvent));
        events.add(reportSpecificEvent(transitionEvent));

        eventReporter.report(events);
    }

    public Collection<EventReport> reportTransitionEvent(@NonNull TransitionDataProvider transitionEvent,
                                                         int result, int reason, @NonNull String eventNamePrefix) {
        // Returns the reports rather than sending them, in the order global, by type, merchant,
        // then one per home. If every type is on, with merchant 7 and homes a and b, it gives five
        // reports: prefix, "<eventName> <transition>", "prefix Merchant [7]", "prefix Team [a]"
        // and "prefix Team [b]".
        List<EventReport> events = new LinkedList<>();
        AnalyticsReportingMode reportingMode = configurationProvider.getConfiguration().getAnalyticsReportingMode();
        // With reporting disabled, an empty list is returned before any report type is checked.
        if (!reportingMode.reportingEnabled()) {
            return events;
        }

        if (reportingMode.shouldReport(AnalyticsReportingMode.ReportType.GLOBAL_AGGREGATION)) {
            events.add(reportAggregatedEvents(transitionEvent, result, reason, eventNamePrefix));
        }

        if (reportingMode.shouldReport(AnalyticsReportingMode.ReportType.BY_EVENT_TYPE)) {
            // This report takes its name from getEventName, not from eventNamePrefix, so a custom
            // prefix does not change it.
            events.add(reportSpecificEvent(transitionEvent, result, reason));
        }

        if (reportingMode.shouldReport(AnalyticsReportingMode.ReportType.BY_MERCHANT)) {
            Merchant merchant = configurationProvider.getConfiguration().getMerchant();
            // If no merchant is configured, BY_MERCHANT adds nothing.
            if (null != merchant) {
                events.add(reportAggregatedEvents(transitionEvent, result, reason
                    , eventNamePrefix + " Merchant [" + merchant.getId() + "]"));
            }
        }

        if (reportingMode.shouldReport(AnalyticsReportingMode.ReportType.BY_TEAM)) {
            List<Home> homeList = configurationProvider.getConfiguration().getHomeList();
            // getHomeList is dereferenced directly, so a null list would throw
            // NullPointerException. An empty list adds no Team reports.
            if (!homeList.isEmpty()) {
                for(Home home : homeList) {
                    events.add(reportAggregatedEvents(transitionEvent, result, reason
                        , eventNamePrefix + " Team [" + home.getId() + "]"));
                }
            }
        }

        return events;
    }

    public EventReport reportAggregatedEvents(@NonNull TransitionDataProvider transitionEvent, int result, int reason,
                                              @NonNull String eventNamePrefix) {
        String transitionEventName = transitionEvent.getTransitionEventName();

        // The report name is the prefix exactly as given, and the transition name is carried
        // separately under "Event".
        EventReport.Builder event = createEventBuilder(eventNamePrefix, transitionEvent)
                .put(PARAM_NAME_EVENT, transitionEventName);
        addEventParams(transitionEvent, result, reason, event);

        return event.build();
    }

    public EventReport reportSpecificEvent(@NonNull TransitionDataProvider transitionEvent, int result, int reason) {
        String transitionEventName = transitionEvent.getTransitionEventName();

        // With event name "Arrival" and transition "Enter", the report is named "Arrival Enter".
        EventReport.Builder event = createEventBuilder(transitionEvent.getEventName() + " " + transitionEventName
                , transitionEvent);

        addEventParams(transitionEvent, result, reason, event);

        return event.build();
    }

    public void addEventParams(@NonNull TransitionDataProvider transitionEvent, int result, int reason,
                                       @NonNull EventReport.Builder event) {
        // Home transitions never get an Action Result. For other transitions the translator builds
        // its value from the success flag and the reason code.
        if (!transitionEvent.isHomeTransition()) {
            event.put(PARAM_NAME_ACTION_RESULT, TransitionEventTranslator.getEventResultName
                    (wasAutoActionDoneSuccessfully(result), reason));
        }

        // Provider and location parameters are added after the Action Result.
        addEventParams(transitionEvent, event);
    }

    public boolean wasAutoActionDoneSuccessfully(int actionResult) {
        // Only 0 counts as success, and any other code, positive or negative, is reported as a
        // failure.
        return actionResult == 0;
    }

}
