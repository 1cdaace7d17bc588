/*
 * Carries one floating inventory item between three forms: a server JSON object, a row of the
 * FloatingInventory table read through a Cursor, and ContentValues written back to that table.
 * Both secondary constructors fill the same primary constructor. serializeToDB writes the same
 * column names the Cursor constructor reads, with the price stored as a double. The private fields
 * are exposed only through the FloatingInventory getters.
 */
package evlaria.models.inventory

import android.content.ContentValues
import android.database.Cursor
import evlaria.models.FloatingInventory
import org.json.JSONObject
import java.math.BigDecimal

/**
 * A floating inventory item, from the server or the FloatingInventory table.
 */
data class FloatingInventoryItem(
    private val itemId: Long,
    private val itemSerial: String,
    private val itemQuantity: Int,
    private val itemInventoryId: String?,
    private val itemSku: String?,
    private val itemExternalId: String?,
    private val itemName: String,
    private val itemImageUrl: String?,
    private val itemPrice: BigDecimal,
    private val itemWidth: Float,
    private val itemHeight: Float,
    private val itemLength: Float,
    private val itemWeight: Float
) : FloatingInventory {

    /**
     * Only id is required, since getLong throws when it is missing. Quantity defaults to 1, the
     * numeric fields to 0, and serial and name to empty. A JSON null in the nullable text fields
     * stays null instead of becoming optString's text for null.
     */
    constructor(json: JSONObject) : this(
        json.getLong("id"),
        json.text("serial") ?: "",
        json.optInt("quantity", 1),
        json.text("inventory_id"),
        json.text("sku"),
        json.text("external_id"),
        json.text("name") ?: "",
        json.text("image_url"),
        BigDecimal.valueOf(json.optDouble("price", 0.0)),
        json.optDouble("width", 0.0).toFloat(),
        json.optDouble("height", 0.0).toFloat(),
        json.optDouble("length", 0.0).toFloat(),
        json.optDouble("weight", 0.0).toFloat()
    )

    /**
     * Columns are looked up by name, so a missing column throws. A null serial or name becomes
     * empty, while quantity is taken as stored, with no default of 1.
     */
    constructor(cursor: Cursor) : this(
        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
        cursor.getString(cursor.getColumnIndexOrThrow("serial")) ?: "",
        cursor.getInt(cursor.getColumnIndexOrThrow("quantity")),
        cursor.getString(cursor.getColumnIndexOrThrow("inventory_id")),
        cursor.getString(cursor.getColumnIndexOrThrow("sku")),
        cursor.getString(cursor.getColumnIndexOrThrow("external_id")),
        cursor.getString(cursor.getColumnIndexOrThrow("name")) ?: "",
        cursor.getString(cursor.getColumnIndexOrThrow("image_url")),
        BigDecimal.valueOf(cursor.getDouble(cursor.getColumnIndexOrThrow("price"))),
        cursor.getFloat(cursor.getColumnIndexOrThrow("width")),
        cursor.getFloat(cursor.getColumnIndexOrThrow("height")),
        cursor.getFloat(cursor.getColumnIndexOrThrow("length")),
        cursor.getFloat(cursor.getColumnIndexOrThrow("weight"))
    )

    override fun getId(): Long = itemId
    override fun getSerial(): String = itemSerial
    override fun getQuantity(): Int = itemQuantity
    override fun getInventoryId(): String? = itemInventoryId
    override fun getSku(): String? = itemSku
    override fun getExternalId(): String? = itemExternalId
    override fun getName(): String = itemName
    override fun getImageUrl(): String? = itemImageUrl
    override fun getPrice(): BigDecimal = itemPrice
    override fun getWidth(): Float = itemWidth
    override fun getHeight(): Float = itemHeight
    override fun getLength(): Float = itemLength
    override fun getWeight(): Float = itemWeight

    companion object {
        /**
         * isNull is true both for an absent key and for a JSON null, so either gives null rather
         * than optString's fallback.
         */
        private fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key)

        /** The row of the FloatingInventory table. */
        @JvmStatic
        fun serializeToDB(item: FloatingInventory): ContentValues = ContentValues().apply {
            put("id", item.id)
            put("serial", item.serial)
            put("quantity", item.quantity)
            put("inventory_id", item.inventoryId)
            put("sku", item.sku)
            put("external_id", item.externalId)
            put("name", item.name)
            put("image_url", item.imageUrl)
            // The BigDecimal goes in as a double, the same type the Cursor constructor reads it
            // back with.
            put("price", item.price.toDouble())
            put("width", item.width)
            put("height", item.height)
            put("length", item.length)
            put("weight", item.weight)
        }
    }
}
