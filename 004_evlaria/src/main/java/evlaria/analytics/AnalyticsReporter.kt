/*
 * Reports analytics events, first adding fleet configuration values to some of them, read when the
 * event is reported. Most report overloads pass values from ConfigProvider to the event's
 * addExtraProperties before handing it to reportEvent, which queues it on AnalyticsJobService as a
 * TaskEvent. Constructing a reporter also gives its AnalyticsApi to that service, so a reporter
 * must exist before any queued work can be delivered.
 */
package evlaria.analytics

import android.content.Context
import evlaria.analytics.events.GeofenceTimelineEvent
import evlaria.analytics.events.MapViewEvent
import evlaria.analytics.events.NeedToLeaveEvent
import evlaria.analytics.events.StartTaskReminderEvent
import evlaria.analytics.events.StartTaskSuggestionEvent
import evlaria.analytics.events.lock_screen.LockScreenEvent
import evlaria.connection.http.api.AnalyticsApi
import evlaria.providers.ConfigProvider
import java.lang.ref.WeakReference

open class AnalyticsReporter(open val context: Context,
                             open val configProvider: ConfigProvider,
                             analyticsApi: AnalyticsApi
) {
    val TAG = AnalyticsReporter::class.java.simpleName

    init {
        // Each new instance replaces the shared reference. The most recently constructed
        // reporter's API therefore receives all queued work, including work queued earlier and not
        // yet handled.
        AnalyticsJobService.analyticsApiWeakReference = WeakReference(analyticsApi)
    }

    fun report(event: StartTaskSuggestionEvent) {
        val fleetConfigAutoStartTask = configProvider.getConfiguration().autoStartType
        event.addExtraProperties(fleetConfigAutoStartTask)
        reportEvent(event)
    }

    fun report(event: StartTaskReminderEvent) {
        val fleetConfigTimeBeforeTaskDepartureMillis = configProvider.getConfiguration()
                .timeToRemindBeforeTaskStart
        val fleetConfigAutoStartTask = configProvider.getConfiguration().autoStartType
        event.addExtraProperties(fleetConfigTimeBeforeTaskDepartureMillis, fleetConfigAutoStartTask)
        reportEvent(event)
    }

    fun report(event: NeedToLeaveEvent) {
        val driverForbiddenConfigureNeedToLeaveAlerts = configProvider.getConfiguration()
                .isDriverForbiddenConfigureNeedToLeaveAlerts
        event.addExtraProperties(driverForbiddenConfigureNeedToLeaveAlerts)
        reportEvent(event)
    }

    fun report(event: MapViewEvent) {
        reportEvent(event)
    }

    fun report(event: LockScreenEvent) {
        event.addExtraProperties(configProvider.getConfiguration())
        reportEvent(event)
    }

    fun report(event: GeofenceTimelineEvent) {
        reportEvent(event)
    }


    /**
     * Every report overload ends here. Because the method is open, overriding it changes delivery
     * for all of them at once.
     */
    internal open fun reportEvent(event: TaskEvent) {
        AnalyticsJobService.enqueueWork(context, event)
    }
}
