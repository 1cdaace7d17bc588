/*
 * Holds the body of a request that creates a group task: the customer, address, task-type and
 * scheduling fields of one CreateTaskRequest, plus optional sets of task ids and scan strings. The
 * Builder wraps a CreateTaskRequest, collects the two sets, and build copies each field across
 * into a new instance. During construction, each timestamp is turned into the string properties
 * that carry the @SerializedName keys, and toJson passes the finished object to GsonUtil. A null
 * timestamp leaves its strings null.
 */
package evlaria.tasks

import android.os.Parcelable
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import evlaria.gson.util.GsonUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.parcelize.Parcelize

@Parcelize
data class CreateGroupTaskRequest internal constructor(
    @SerializedName("customer_id")
    val customerId: Long?,
    @SerializedName("email")
    val customerEmail: String?,
    @SerializedName("phone")
    val customerPhone: String?,
    @SerializedName("customer_name")
    val customerName: String?,
    @SerializedName("address")
    val address: String?,
    @SerializedName("address_second_line")
    val addressSecondLine: String?,
    @SerializedName("lat")
    val lat: Double?,
    @SerializedName("lng")
    val lng: Double?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("external_id")
    val externalId: String?,
    @SerializedName("scan")
    val scanCode: String?,
    @SerializedName("pickup_dropoff_option")
    val taskType: Int?,
    @SerializedName("task_type_id")
    val taskTypeId: Int?,
    @SerializedName("zipcode")
    val zipCode: String?,
    @SerializedName("asap")
    val asap: Boolean?,
    val scheduledAtTs: Date?,
    val timeWindowStartTs: Date?,
    val timeWindowEndTs: Date?,
    @SerializedName("task_ids")
    val taskIds: Set<Long>?,
    @SerializedName("scan_strings")
    val scanStrings: Set<String>?
) : Parcelable {

    // String forms of the timestamps, as sent in the request body
    @SerializedName("scheduled_at")
    val scheduledAt: String? = if (scheduledAtTs != null) SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()
    ).apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(scheduledAtTs)
    else null

    /**
     * No time zone is set here, so the date uses the device default zone rather than UTC. Near
     * midnight it can therefore name a different day than scheduled_at: in a zone ahead of UTC,
     * 23:30 UTC is shown as the following day.
     */
    @SerializedName("scheduled_at_date")
    val scheduledAtDate: String? = if (scheduledAtTs != null)
        SimpleDateFormat(
            "MM-dd-yyyy",
            Locale.getDefault()
        ).format(scheduledAtTs) else null

    /**
     * Also uses the default zone, with a 24-hour clock and no milliseconds, so 14:05:09.250 local
     * time becomes 14:05:09.
     */
    @SerializedName("scheduled_at_time")
    val scheduledAtTime: String? = if (scheduledAtTs != null)
        SimpleDateFormat(
            "HH:mm:ss",
            Locale.getDefault()
        ).format(scheduledAtTs) else null

    /**
     * The 'Z' is quoted text, so the formatter is set to UTC; the output is UTC time labelled
     * as UTC.
     */
    @SerializedName("no_earlier_than")
    val timeWindowStart: String? = if (timeWindowStartTs != null) SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()
    ).apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(timeWindowStartTs)
    else null

    /**
     * Built the same way as no_earlier_than, in UTC, from the end of the window.
     */
    @SerializedName("no_later_than")
    val timeWindowEnd: String? = if (timeWindowEndTs != null) SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()
    ).apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(timeWindowEndTs)
    else null

    /**
     * Serializes the whole object, including the derived string properties, through GsonUtil.
     */
    fun toJson(): JsonObject {
        return GsonUtil.parseToJson(this)
    }

    /**
     * Both sets stay null unless their setters are called, and the wrapped request is read only
     * when build runs.
     */
    class Builder(private val createTaskRequest: CreateTaskRequest) {
        private var taskIds: Set<Long>? = null
        private var scanStrings: Set<String>? = null
        /**
         * Copies into a LinkedHashSet, which drops duplicates and keeps first-seen order, so [3,
         * 1, 3] becomes {3, 1}. Later changes to the caller's collection do not reach the builder.
         * It returns the builder for chaining.
         */
        fun taskIds(taskIds: Collection<Long>) = apply {
            this.taskIds = LinkedHashSet<Long>(taskIds)
        }

        /**
         * Same copying rules as taskIds: duplicates go and the order of first occurrence is kept.
         */
        fun scanStrings(scanStrings: Collection<String>) = apply {
            this.scanStrings = LinkedHashSet<String>(scanStrings)
        }

        /**
         * Can be called more than once. Each call reads the wrapped request's current values, and
         * instances built from the same builder share the same set objects.
         */
        fun build(): CreateGroupTaskRequest = CreateGroupTaskRequest(
            customerId = createTaskRequest.customerId,
            customerEmail = createTaskRequest.customerEmail,
            customerPhone = createTaskRequest.customerPhone,
            customerName = createTaskRequest.customerName,
            address = createTaskRequest.address,
            addressSecondLine = createTaskRequest.addressSecondLine,
            lat = createTaskRequest.lat,
            lng = createTaskRequest.lng,
            title = createTaskRequest.title,
            externalId = createTaskRequest.externalId,
            scanCode = createTaskRequest.scanCode,
            taskType = createTaskRequest.taskType,
            taskTypeId = createTaskRequest.taskTypeId,
            zipCode = createTaskRequest.zipCode,
            asap = createTaskRequest.asap,
            scheduledAtTs = createTaskRequest.scheduledAtTs,
            timeWindowStartTs = createTaskRequest.timeWindowStartTs,
            timeWindowEndTs = createTaskRequest.timeWindowEndTs,
            taskIds = taskIds,
            scanStrings = scanStrings
        )
    }
}
