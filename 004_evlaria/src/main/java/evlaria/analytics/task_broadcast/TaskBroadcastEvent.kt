/*
 * Parcelable record of one task broadcast event, which Gson serializes under snake_case keys.
 * eventTime defaults to the current time in milliseconds when no value is given.
 */
package evlaria.analytics.task_broadcast

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class TaskBroadcastEvent(
        @SerializedName("task_id")
        val taskId: Long,
        @SerializedName("event_type")
        val event: Int,
        @SerializedName("event_time")
        val eventTime: Long = System.currentTimeMillis()
) : Parcelable {

    companion object {
        /**
         * Values for event, 0 through 3.
         */
        const val EVENT_TYPE_DISPLAYED = 0
        const val EVENT_TYPE_ACCEPT = 1
        const val EVENT_TYPE_REJECT = 2
        const val EVENT_TYPE_DISMISS = 3
    }
}
