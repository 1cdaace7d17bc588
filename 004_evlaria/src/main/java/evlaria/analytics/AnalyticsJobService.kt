/*
 * Sends analytics reports from a background JobIntentService instead of the calling thread. Each
 * of the three companion enqueueWork overloads puts one payload into an Intent under its own
 * action and extra key: a list of beacon events, a task broadcast event or a task event.
 * onHandleWork reads the action and calls the matching AnalyticsApi method. The API is not carried
 * in the Intent. It is read from a shared static weak reference, which must already be set when
 * the work runs, and AnalyticsReporter sets it when it is constructed.
 */
package evlaria.analytics

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.JobIntentService
import evlaria.analytics.task_broadcast.TaskBroadcastEvent
import evlaria.connection.http.api.AnalyticsApi
import evlaria.location.beacon.BeaconEvent
import evlaria.logging.BringgLog
import java.lang.ref.WeakReference

class AnalyticsJobService : JobIntentService() {
    companion object {
        /**
         * Set by AnalyticsReporter's constructor. Because it is held weakly, work handled before
         * it is set, or after the API object has been collected, sees null and is dropped.
         */
        var analyticsApiWeakReference: WeakReference<AnalyticsApi>? = null

        interface Extras {
            companion object {
                val BEACON_EVENTS get() = "beacon_events"
                val TASK_EVENT get() = "task_event"
                val TASK_BROADCAST get() = "task_broadcast_event"
            }
        }

        interface Actions {
            companion object {
                val REPORT_BEACONS get() = "report_beacons"
                val REPORT_TASK_EVENT get() = "report_task_event"
                val REPORT_TASK_BROADCAST get() = "report_task_broadcast"
            }
        }


        /**
         * The three overloads differ only in their payload. All of them use job ID 1, since
         * JobIntentService expects one ID per service class.
         */
        fun enqueueWork(context: Context, beaconEvents: ArrayList<BeaconEvent>) {
            val intent = Intent(context, AnalyticsJobService::class.java)
            intent.action = Actions.REPORT_BEACONS
            intent.putParcelableArrayListExtra(Extras.BEACON_EVENTS, beaconEvents)
            enqueueWork(context, AnalyticsJobService::class.java, 1, intent)
        }


        fun enqueueWork(context: Context, taskBroadcastEvent: TaskBroadcastEvent) {
            val intent = Intent(context, AnalyticsJobService::class.java)
            intent.action = Actions.REPORT_TASK_BROADCAST
            intent.putExtra(Extras.TASK_BROADCAST, taskBroadcastEvent)
            enqueueWork(context, AnalyticsJobService::class.java, 1, intent)
        }

        fun enqueueWork(context: Context, taskEvent: TaskEvent) {
            val intent = Intent(context, AnalyticsJobService::class.java)
            intent.action = Actions.REPORT_TASK_EVENT
            intent.putExtra(Extras.TASK_EVENT, taskEvent)
            enqueueWork(context, AnalyticsJobService::class.java, 1, intent)
        }
    }

    /**
     * The action string set by the matching enqueueWork overload picks both the extra to read and
     * the API method to call. A missing or unknown action is only logged.
     */
    override fun onHandleWork(intent: Intent) {
        BringgLog.debug("AnalyticsJobService", "onHandleWork() called with: intent = [$intent]")
        when {
            intent.action == null -> Log.e("AnalyticsJobService", "onHandleWork: action is null")
            intent.action == Actions.REPORT_BEACONS -> {
                // The list is converted to an array so it can be spread into the vararg reporting
                // call.
                val beaconEvents = intent.getParcelableArrayListExtra<BeaconEvent>(Extras.BEACON_EVENTS)?.toTypedArray()

                val api = analyticsApiWeakReference?.get()

                // An empty list or a missing API skips the report without logging anything.
                if (beaconEvents != null && beaconEvents.isNotEmpty() && api != null) {
                    api.reportBeaconEventsToAnalyticsApi(*beaconEvents)
                }
            }
            intent.action == Actions.REPORT_TASK_BROADCAST -> {
                val event = intent.getParcelableExtra<TaskBroadcastEvent>(Extras.TASK_BROADCAST)
                if (event != null)
                    // A missing API is skipped silently here, while a missing event is logged.
                    analyticsApiWeakReference?.get()?.reportTaskBroadcast(event)
                else Log.e("AnalyticsJobService", "failed to handleTaskBroadcastAction. event is null")
            }
            intent.action == Actions.REPORT_TASK_EVENT -> {
                val event = intent.getParcelableExtra<TaskEvent>(Extras.TASK_EVENT)
                if (event != null)
                    analyticsApiWeakReference?.get()?.reportTaskEvent(event)
                else Log.e("AnalyticsJobService", "failed to handleTaskAction. event is null")
            }
            else -> Log.e("AnalyticsJobService", "onHandleWork: unknown action=${intent.action}")
        }
    }
}
