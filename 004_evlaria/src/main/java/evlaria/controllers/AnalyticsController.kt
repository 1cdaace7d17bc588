/*
 * Sends each supported analytics event type to one shared AnalyticsReporter built from the given
 * context, config provider and API. Each report overload only forwards its event, and the compiler
 * picks the overload from the event's declared type. A TaskBroadcastAnalyticsReporter is also
 * created from the same context and exposed for callers.
 */
package evlaria.controllers

import android.content.Context
import evlaria.analytics.AnalyticsReporter
import evlaria.analytics.events.GeofenceTimelineEvent
import evlaria.analytics.events.MapViewEvent
import evlaria.analytics.events.NeedToLeaveEvent
import evlaria.analytics.events.StartTaskReminderEvent
import evlaria.analytics.events.StartTaskSuggestionEvent
import evlaria.analytics.events.lock_screen.LockScreenEvent
import evlaria.analytics.task_broadcast.TaskBroadcastAnalyticsReporter
import evlaria.connection.http.api.AnalyticsApi
import evlaria.providers.ConfigProvider
import evlaria.util.annotations.Mockable

@Mockable
open class AnalyticsController constructor(
        open val context: Context,
        open val configProvider: ConfigProvider,
        analyticsApi: AnalyticsApi) {

    /**
     * Both reporters are created once, while the controller is being constructed, from the context
     * and configProvider properties.
     */
    open val taskBroadcastAnalytics = TaskBroadcastAnalyticsReporter(this.context)
    /**
     * analyticsApi is a plain constructor parameter, not a property, so only this reporter keeps a
     * reference to it.
     */
    open val analyticsReporter = AnalyticsReporter(this.context, this.configProvider, analyticsApi)

    open fun report(event: StartTaskReminderEvent) {
        analyticsReporter.report(event)
    }

    open fun report(event: StartTaskSuggestionEvent) {
        analyticsReporter.report(event)
    }

    open fun report(event: NeedToLeaveEvent) {
        analyticsReporter.report(event)
    }

    open fun report(event: MapViewEvent) {
        analyticsReporter.report(event)
    }

    open fun report(event: LockScreenEvent) {
        analyticsReporter.report(event)
    }

    open fun report(event: GeofenceTimelineEvent) {
        analyticsReporter.report(event)
    }
}
