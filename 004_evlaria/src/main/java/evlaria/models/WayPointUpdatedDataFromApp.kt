/*
 * Holds the waypoint edits made in the app for one task waypoint, and turns the fields that are
 * set into either a ContentValues row for the local database or a Gson JsonObject. Values arrive
 * through the nested Builder, which inherits its address and coordinate setters from
 * AddressBuilder; build() hands the builder to a private constructor that copies each field
 * across. The has* checks decide which fields get written, so empty strings, non-positive times
 * and coordinates that fail the lat/lng test are left out of both outputs. The database form
 * writes times as server-format strings and omits name, city, street, house number and zip code,
 * while the JSON form keeps raw Long times and includes those fields.
 */
package evlaria.models

import android.content.ContentValues
import android.text.TextUtils
import com.google.gson.JsonObject
import evlaria.tasks.AddressBuilder
import evlaria.util.LocationUtil
import evlaria.util.TimeUtil
import evlaria.util.annotations.Mockable

@Mockable
data class WayPointUpdatedDataFromApp(val taskId: Long,
                                      val wayPointId: Long,
                                      val startTimeWindow: Long?= null,
                                      val endTimeWindow: Long?= null,
                                      val customerName: String? = null,
                                      val customerPhone: String? = null,
                                      val customerEmail: String? = null,
                                      val lat: Double? = null,
                                      val lng: Double? = null,
                                      val formattedAddress: String? = null,
                                      val secondLineAddress: String? = null,
                                      val city: String? = null,
                                      val street: String? = null,
                                      val houseNumber: String? = null,
                                      val zipCode: String? = null) {

    /**
     * The builder's address value becomes formattedAddress here; build() is the caller that
     * reaches this private constructor.
     */
    private constructor(builder: Builder) : this(taskId = builder.taskId, wayPointId = builder.wayPointId,
                                            startTimeWindow = builder.startTimeWindow, endTimeWindow = builder.endTimeWindow,
                                            customerName = builder.customerName, customerPhone = builder.customerPhone,
                                            customerEmail = builder.customerEmail, lat = builder.lat, lng = builder.lng,
                                            formattedAddress = builder.address, secondLineAddress = builder.secondLineAddress,
            city = builder.city, street = builder.street, houseNumber = builder.houseNumber, zipCode = builder. zipCode)

    /**
     * taskId and wayPointId must be given up front; every other field stays null unless its setter
     * is called.
     */
    class Builder(val taskId: Long, val wayPointId: Long): AddressBuilder() {
        internal var startTimeWindow: Long? = null
        internal var endTimeWindow: Long? = null
        internal var customerName: String? = null
        internal var customerPhone: String? = null
        internal var customerEmail: String? = null

        // Each override lets AddressBuilder store the value but returns this Builder, so a chain
        // can keep calling Builder-only setters such as startTimeWindow afterwards.
        override fun address(address: String?): Builder {
            super.address(address)
            return this@Builder
        }

        override fun secondLineAddress(secondLineAddress: String?): Builder {
            super.secondLineAddress(secondLineAddress)
            return this@Builder
        }

        override fun lat(lat: Double?): Builder {
            super.lat(lat)
            return this@Builder
        }

        override fun lng(lng: Double?): Builder {
            super.lng(lng)
            return this@Builder
        }

        override fun zipCode(zipCode: String?): Builder {
            super.zipCode(zipCode)
            return this@Builder
        }

        // Unlike the setters above, city, street and houseNumber accept only non-null strings.
        override fun city(city: String): Builder {
            super.city(city)
            return this@Builder
        }

        override fun street(street: String): Builder {
            super.street(street)
            return this@Builder
        }

        override fun houseNumber(houseNumber: String): Builder {
            super.houseNumber(houseNumber)
            return this@Builder
        }

        // The value is stored as given; hasStartTimeWindow later treats zero or negative values as
        // unset.
        fun startTimeWindow(startTimeWindow: Long): Builder {
            this.startTimeWindow = startTimeWindow
            return this@Builder
        }

        fun endTimeWindow(endTimeWindow: Long): Builder {
            this.endTimeWindow = endTimeWindow
            return this@Builder
        }

        fun customerName(customerName: String): Builder {
            this.customerName = customerName
            return this@Builder
        }

        fun customerPhone(customerPhone: String): Builder {
            this.customerPhone = customerPhone
            return this@Builder
        }

        fun customerEmail(customerEmail: String): Builder {
            this.customerEmail = customerEmail
            return this@Builder
        }

        fun build() = WayPointUpdatedDataFromApp(this@Builder)
    }

    /**
     * TextUtils.isEmpty is true only for null or zero length, so a whitespace-only address counts
     * as present, whereas hasCity and its siblings use isNullOrBlank and treat whitespace as
     * absent.
     */
    fun hasFormattedAddress() = !TextUtils.isEmpty(formattedAddress)

    fun hasSecondLineAddress() = !TextUtils.isEmpty(secondLineAddress)

    /**
     * A value of 0 or below counts as unset, for example 0 gives false and 1 gives true.
     */
    fun hasStartTimeWindow(): Boolean {
        val start = startTimeWindow
        return start != null && start > 0
    }

    fun hasEndTimeWindow(): Boolean {
        val end = endTimeWindow
        return end != null && end > 0
    }

    fun hasCustomerName() = !TextUtils.isEmpty(customerName)

    fun hasCustomerPhone() = !TextUtils.isEmpty(customerPhone)

    fun hasCustomerEmail() = !TextUtils.isEmpty(customerEmail)

    /**
     * Columns are added to whatever getContentValues() returns. Customer name and the city,
     * street, house number and zip fields are never written here.
     */
    fun serializeWayPointDataToDB(): ContentValues {
        val cv = getContentValues()

        if(this.hasFormattedAddress())
            cv.put("address", formattedAddress)

        if (this.hasSecondLineAddress())
            cv.put("address_second_line", secondLineAddress)

        if(this.hasStartTimeWindow())
            // The !! follows hasStartTimeWindow, which has already confirmed the value is
            // non-null.
            cv.put("no_earlier_than", TimeUtil.getServerFormatTimeStringWithTZDifference(startTimeWindow!!))

        if(this.hasEndTimeWindow())
            cv.put("no_later_than", TimeUtil.getServerFormatTimeStringWithTZDifference(endTimeWindow!!))

        if(this.hasCustomerPhone())
            cv.put("phone", customerPhone)

        if(this.hasCustomerEmail())
            cv.put("email", customerEmail)

        // Latitude and longitude are written together or not at all.
        if(this.hasLatLng())
        {
            cv.put("lat", lat)
            cv.put("lng", lng)
        }

        return cv
    }

    /**
     * Both values must be non-null, but only one of them has to pass isValidCoordinate. For
     * example, if lat passes and lng fails, this still returns true and both are written.
     */
    fun hasLatLng(): Boolean
    {
        val latValue = lat
        val lngValue = lng
        return (latValue != null && lngValue != null && (LocationUtil.isValidCoordinate(latValue) || LocationUtil.isValidCoordinate(lngValue)))
    }

    fun hasCity() = !city.isNullOrBlank()

    fun hasStreet() = !street.isNullOrBlank()

    fun hasHouseNumber() = !houseNumber.isNullOrBlank()

    fun hasZipCode() = !zipCode.isNullOrBlank()


    /**
     * Returns a new empty ContentValues each call, so serializeWayPointDataToDB starts with no
     * columns.
     */
    open fun getContentValues(): ContentValues {
        return ContentValues()
    }

    /**
     * Coordinates, city, street, house number and zip code are not checked, so an edit carrying
     * only those fields counts as empty and convertToJson returns null for it.
     */
    fun isEmpty(): Boolean {
        return !hasFormattedAddress() && !hasSecondLineAddress() && !hasStartTimeWindow() && !hasEndTimeWindow()
                && !hasCustomerName() && !hasCustomerPhone() && !hasCustomerEmail()
    }

    /**
     * Unlike the database form, the time windows go out as raw Long numbers rather than formatted
     * strings.
     */
    fun convertToJson(): JsonObject? {
        if (isEmpty()) {
            return null
        }

        val json = JsonObject()

        if(this.hasFormattedAddress())
            json.addProperty("address", formattedAddress)

        if (this.hasSecondLineAddress())
            json.addProperty("address_second_line", secondLineAddress)

        if(this.hasStartTimeWindow())
            json.addProperty("no_earlier_than", startTimeWindow)

        if(this.hasEndTimeWindow())
            json.addProperty("no_later_than", endTimeWindow)

        if (this.hasCustomerName())
            json.addProperty("name", customerName)

        if(this.hasCustomerPhone())
            json.addProperty("phone", customerPhone)

        if(this.hasCustomerEmail())
            json.addProperty("email", customerEmail)

        if(this.hasLatLng())
        {
            json.addProperty("lat", lat)
            json.addProperty("lng", lng)
        }

        // These four address parts appear only in the JSON output and are skipped when null or
        // blank.
        if(this.hasCity())
            json.addProperty("city", city)

        if(this.hasStreet())
            json.addProperty("street", street)

        if(this.hasHouseNumber())
            json.addProperty("house_number", houseNumber)

        if(this.hasZipCode())
            json.addProperty("zipcode", zipCode)

        return json
    }
}
