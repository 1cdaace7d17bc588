/*
 * Describes a request to create a task, filled in through the nested Builder and then turned into
 * JSON. The Builder keeps each value in mutable fields, some of them inherited from
 * AddressBuilder, and build() passes them all to the constructor at once. At construction the
 * three Date arguments are turned into strings held in body properties, whose SerializedName keys
 * give the scheduled and time-window values their wire names. Because those strings live outside
 * the primary constructor, they take no part in equals, hashCode or copy and are not written by
 * Parcelize, but they are recomputed whenever the constructor runs.
 */
package evlaria.tasks

import android.os.Parcelable
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import evlaria.gson.util.GsonUtil
import evlaria.util.annotations.Mockable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.parcelize.Parcelize

/**
 * Every constructor field is nullable, so a request may hold any subset of values. The
 * SerializedName keys, not the Kotlin names, set the JSON keys: for example, taskType goes out as
 * pickup_dropoff_option.
 */
@Mockable
@Parcelize
data class CreateTaskRequest(
        @SerializedName("customer_id") val customerId: Long?,
        @SerializedName("email") val customerEmail: String?,
        @SerializedName("phone") val customerPhone: String?,
        @SerializedName("customer_name") val customerName: String?,
        @SerializedName("address") val address: String?,
        @SerializedName("address_second_line") val addressSecondLine: String?,
        @SerializedName("lat") val lat: Double?,
        @SerializedName("lng") val lng: Double?,
        @SerializedName("title") val title: String?,
        @SerializedName("external_id") val externalId: String?,
        @SerializedName("scan") val scanCode: String?,
        @SerializedName("pickup_dropoff_option") val taskType: Int?,
        @SerializedName("task_type_id") val taskTypeId: Int?,
        @SerializedName("zipcode") val zipCode: String?,
        @SerializedName("asap") val asap: Boolean?,
        @SerializedName("service_plan_id") val servicePlanId: Long?,
        @SerializedName("city") val city: String?,
        @SerializedName("street") val street: String?,
        @SerializedName("house_number") val houseNumber: String?,
        val scheduledAtTs: Date?,
        // deliver between
        val timeWindowStartTs: Date?,
        val timeWindowEndTs: Date?
) : Parcelable {

    /**
     * Computed once, when the object is created from scheduledAtTs, and stays null when no
     * schedule time was given. It is private, so callers read it through getScheduledAt.
     */
    @SerializedName("scheduled_at")
    private val scheduledAtIso = scheduledAtTs?.let {
        // The quoted 'Z' is only a literal suffix. The formatter is set to UTC, so the digits
        // match that suffix.
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(it)
    }

    /**
     * Unlike the ISO fields, this and scheduledAtTime are formatted in the device's default time
     * zone. On a device at UTC+2, a moment shown locally as 14:30 gives scheduled_at_time
     * 14:30:00, while scheduled_at holds 12:30 in its time part.
     */
    @SerializedName("scheduled_at_date")
    val scheduledAtDate = scheduledAtTs?.let {
        SimpleDateFormat("MM-dd-yyyy", Locale.getDefault()).format(it)
    }

    @SerializedName("scheduled_at_time")
    val scheduledAtTime = scheduledAtTs?.let {
        SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(it)
    }

    /**
     * Lower bound of the delivery window, formatted in UTC the same way as scheduledAtIso, and
     * null when no start was set.
     */
    @SerializedName("no_earlier_than")
    private val timeWindowStartIso = timeWindowStartTs?.let {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(it)
    }

    /**
     * Upper bound of the delivery window, in the same UTC format, and null when no end was set.
     */
    @SerializedName("no_later_than")
    private val timeWindowEndIso = timeWindowEndTs?.let {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(it)
    }

    /**
     * Explicit getters are needed because the private ISO properties have no public accessor of
     * their own.
     */
    fun getScheduledAt() = scheduledAtIso

    fun getTimeWindowStart() = timeWindowStartIso

    fun getTimeWindowEnd() = timeWindowEndIso

    /**
     * Builds the JSON through GsonUtil from this instance, so the output reflects the formatted
     * values fixed at construction.
     */
    fun toJson(): JsonObject = GsonUtil.parseToJson(this)

    /**
     * The internal constructor means only code in this module can start a builder. The base class
     * AddressBuilder holds the address values that build() reads: address, secondLineAddress,
     * zipCode, lat, lng, city, street and houseNumber.
     */
    class Builder internal constructor() : AddressBuilder() {
        private var customerId: Long? = null
        private var customerEmail: String? = null
        private var customerPhone: String? = null
        private var customerName: String? = null
        private var title: String? = null
        private var externalId: String? = null
        private var scanCode: String? = null
        private var taskType: Int? = null
        private var taskTypeId: Int? = null
        private var scheduledAt: Date? = null

        private var timeWindowStart: Date? = null
        private var timeWindowEnd: Date? = null

        private var asap: Boolean? = null
        private var servicePlanId: Long? = null

        // Each override calls the base setter and returns this typed as Builder, so chained calls
        // can go on to the task-specific setters. City, street and houseNumber have no override
        // here.
        override fun address(address: String?): Builder {
            super.address(address)
            return this
        }

        override fun secondLineAddress(secondLineAddress: String?): Builder {
            super.secondLineAddress(secondLineAddress)
            return this
        }

        override fun zipCode(zipCode: String?): Builder {
            super.zipCode(zipCode)
            return this
        }

        override fun lat(lat: Double?): Builder {
            super.lat(lat)
            return this
        }

        override fun lng(lng: Double?): Builder {
            super.lng(lng)
            return this
        }

        fun customerId(customerId: Long?) = this.apply { this.customerId = customerId }

        fun customerEmail(customerEmail: String?) = this.apply { this.customerEmail = customerEmail }

        fun customerPhone(customerPhone: String?) = this.apply { this.customerPhone = customerPhone }

        fun customerName(customerName: String?) = this.apply { this.customerName = customerName }

        fun title(title: String?) = this.apply { this.title = title }

        fun externalId(externalId: String?) = this.apply { this.externalId = externalId }

        fun scanCode(scanCode: String?) = this.apply { this.scanCode = scanCode }

        fun taskType(taskType: Int?) = this.apply { this.taskType = taskType }

        fun taskTypeId(taskTypeId: Int?) = this.apply { this.taskTypeId = taskTypeId }

        // The date, asap and service plan setters take non-null values, so once set they cannot be
        // cleared back to null through this builder, unlike the nullable setters above.
        fun scheduledAt(scheduledAt: Date) = this.apply {
            this.scheduledAt = scheduledAt
        }

        fun timeWindowStart(timeWindowStart: Date) = this.apply {
            this.timeWindowStart = timeWindowStart
        }

        fun timeWindowEnd(timeWindowEnd: Date) = this.apply {
            this.timeWindowEnd = timeWindowEnd
        }

        fun asap(asap: Boolean) = this.apply { this.asap = asap }

        fun servicePlanId(servicePlanId: Long) = this.apply {
            this.servicePlanId = servicePlanId
        }

        // Each call creates a new request from the builder's current state, so the builder can be
        // reused. The Date objects are passed by reference, while the formatted strings are fixed
        // at the moment of this call.
        fun build() = CreateTaskRequest(
                customerId = customerId,
                customerEmail = customerEmail,
                customerPhone = customerPhone,
                customerName = customerName,
                address = address,
                addressSecondLine = secondLineAddress,

                lat = lat,
                lng = lng,
                title = title,
                externalId = externalId,
                scanCode = scanCode,
                taskType = taskType,
                taskTypeId = taskTypeId,
                zipCode = zipCode,
                asap = asap,
                servicePlanId = servicePlanId,
                city = city,
                street = street,
                houseNumber = houseNumber,
                scheduledAtTs = scheduledAt,
                timeWindowStartTs = timeWindowStart,
                timeWindowEndTs = timeWindowEnd
        )

    }

}
