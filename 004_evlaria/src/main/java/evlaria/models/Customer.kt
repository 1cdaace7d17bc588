/*
 * Customer holds a customer's contact, address, location and SMS-permission data, and moves it
 * between three forms: JSON through Gson, a database row through Cursor and ContentValues, and an
 * Android Parcel. The Parcel constructor and writeToParcel must use the same field order and
 * types, since a Parcel carries no field names. The database path keeps no second address line or
 * zip code, so a customer read back from a Cursor always has both as empty strings.
 */
package evlaria.models

import android.content.ContentValues
import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import evlaria.gson.util.GsonUtil
import evlaria.models.enums.AddressType
import evlaria.util.Utils
import evlaria.util.annotations.Mockable
import evlaria.util.ext.optString
import org.json.JSONObject

@Mockable
data class Customer(
    @SerializedName("id")
    val id: Long = 0,
    @SerializedName("name")
    private val name: String = "",
    @SerializedName("phone")
    val phone: String = "",
    @SerializedName("email")
    val email: String = "",
    @SerializedName("address")
    val address: String = "",
    @SerializedName("address_second_line")
    val addressSecondLine: String = "",
    @SerializedName("zipcode")
    val zipCode: String = "",
    @SerializedName("image")
    val imageUrl: String = "",
    @SerializedName("lat")
    val lat: Double = 0.0,
    @SerializedName("lng")
    val lng: Double = 0.0,
    @SerializedName("allow_sending_sms")
    private val allowSendingSms: Boolean = DEFAULT_ALLOW_SENDING_SMS,
    @SerializedName("address_type")
    val addressType: AddressType = AddressType.ADDRESS_TYPE_UNDEFINED,
    @SerializedName("location_name")
    private val locationName: String = ""
) : Parcelable {

    /**
     * Arguments are positional and follow the primary constructor's order; the two "" literals
     * fill addressSecondLine and zipCode. The SMS column is "allow_send_sms", not the JSON name,
     * and only a stored 1 maps to true.
     */
    constructor(cursor: Cursor) : this(
        cursor.getLong(cursor.getColumnIndex("id")),
        cursor.optString(cursor.getColumnIndex("name")),
        cursor.optString(cursor.getColumnIndex("phone")),
        cursor.optString(cursor.getColumnIndex("email")),
        cursor.optString(cursor.getColumnIndex("address")),
        "",
        "",
        cursor.optString(cursor.getColumnIndex("image")),
        cursor.getDouble(cursor.getColumnIndex("lat")),
        cursor.getDouble(cursor.getColumnIndex("lng")),
        cursor.getInt(cursor.getColumnIndex("allow_send_sms")) == 1,
        AddressType.getAddressTypeById(cursor.getInt(cursor.getColumnIndex("address_type"))),
        cursor.optString(cursor.getColumnIndex("location_name"))
    )


    /**
     * Kotlin evaluates named arguments in the order written, so this list is the read order and
     * must mirror writeToParcel exactly. A null string read from the parcel becomes "".
     */
    constructor(parcel: Parcel) : this(
        id = parcel.readLong(),
        name = parcel.readString() ?: "",
        imageUrl = parcel.readString() ?: "",
        phone = parcel.readString() ?: "",
        email = parcel.readString() ?: "",
        address = parcel.readString() ?: "",
        addressSecondLine = parcel.readString() ?: "",
        zipCode = parcel.readString() ?: "",
        lat = parcel.readDouble(),
        lng = parcel.readDouble(),
        allowSendingSms = parcel.readByte() != 0.toByte(),
        addressType = AddressType.getAddressTypeById(parcel.readInt()),
        locationName = parcel.readString() ?: ""
    )

    /**
     * Computed once at construction. Gson sets addressType after the constructor has run, so this
     * can lag behind it; the parcel and the database store addressType.id and rebuild the enum from it.
     */
    val addressTypeId = addressType.id

    /**
     * A blank name returns "" without calling Utils.toTitleCase; any other name is passed through
     * it, so callers never get the raw stored value.
     */
    fun getName(): String = when {
        name.isBlank() -> ""
        else -> Utils.toTitleCase(name)
    }

    /**
     * The check compares ids rather than enum instances, so any type whose id equals
     * ADDRESS_TYPE_UNDEFINED's id also counts as having none.
     */
    fun hasAddressType() = addressType.id != AddressType.ADDRESS_TYPE_UNDEFINED.id

    fun hasLocationName() = locationName.isNotBlank()

    fun getLocationName(): String = when {
        locationName.isBlank() -> ""
        else -> Utils.toTitleCase(locationName)
    }

    fun canSendSms() = allowSendingSms

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order here is the parcel format that the Parcel constructor reads back; adding a field
     * means changing both places at the same position.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(name)
        dest.writeString(imageUrl)
        dest.writeString(phone)
        dest.writeString(email)
        dest.writeString(address)
        dest.writeString(addressSecondLine)
        dest.writeString(zipCode)
        dest.writeDouble(lat)
        dest.writeDouble(lng)
        // Parcel has no boolean write here, so the flag goes out as byte 1 or 0 and the reader
        // treats any non-zero byte as true.
        dest.writeByte((if (allowSendingSms) 1 else 0).toByte())
        // Only the enum's id crosses the parcel; the reader rebuilds the enum with
        // AddressType.getAddressTypeById.
        dest.writeInt(addressType.id)
        dest.writeString(locationName)
    }


    /**
     * Fills the caller's ContentValues with column names matching those the Cursor constructor
     * reads; addressSecondLine and zipCode are not written.
     */
    fun serializeToDB(cv: ContentValues) {
        cv.put("id", id)
        cv.put("name", name)
        cv.put("address", address)
        cv.put("lat", lat)
        cv.put("lng", lng)
        cv.put("phone", phone)
        cv.put("email", email)
        cv.put("image", imageUrl)
        cv.put("allow_send_sms", (if (allowSendingSms) 1 else 0))
        cv.put("address_type", addressType.id)
        cv.put("location_name", locationName)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Customer> {
            override fun createFromParcel(parcel: Parcel) = Customer(parcel)
            override fun newArray(size: Int) = arrayOfNulls<Customer>(size)
        }

        @JvmStatic
        fun fromJSON(jsonCustomer: JSONObject): Customer = with(jsonCustomer) {
            GsonUtil.fromJson(toString(), Customer::class.java)
        }

        @JvmStatic
        fun fromJSONOrNull(jsonCustomer: JSONObject?): Customer? {
            if (jsonCustomer == null) {
                return null
            }
            return GsonUtil.fromJson(jsonCustomer.toString(), Customer::class.java)
        }

        /**
         * Used as the constructor default, so a customer built with no SMS value allows sending.
         */
        const val DEFAULT_ALLOW_SENDING_SMS = true
    }
}
