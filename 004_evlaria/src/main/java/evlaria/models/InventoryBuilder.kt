/*
 * Holds the snake_case JSON form of an inventory entry and turns it into an InventoryItem. Gson
 * fills the constructor fields by their serialized names, build() replaces each missing value with
 * a fixed fallback, and toJson and fromJson convert through GsonUtil in either direction.
 */
package evlaria.models

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import evlaria.gson.util.GsonUtil
import java.math.BigDecimal

data class InventoryBuilder @JvmOverloads constructor(
        @SerializedName("id") internal val id: Long = -1L,
        @SerializedName("task_id") internal val taskId: Long = 0L,
        @SerializedName("way_point_id") internal val waypointId: Long = 0L,
        @SerializedName("name") private val name: String? = null,
        @SerializedName("inventory_id") internal val inventoryId: Long? = null,
        @SerializedName("original_quantity") private val originalQuantity: Int? = null,
        @SerializedName("quantity") private val quantity: Int? = null,
        @SerializedName("parent_task_inventory_id") private val parentId: Long? = null,
        @SerializedName("scan_string") private val scanString: String? = null,
        @SerializedName("pending") private val isPending: Boolean? = null,
        @SerializedName("note") private val note: String? = null,
        @SerializedName("scanned") private val scanned: Boolean? = null,
        @SerializedName("rejected_quantity") private val rejectedQuantity: Int? = null,
        @SerializedName("actions_configuration_id") private val actionsConfigurationId: Long? = null,
        @SerializedName("external_id") private val externalId: String? = null,
        @SerializedName("price") internal val price: BigDecimal? = null,
        @SerializedName("image") private val image: String? = null,
        @SerializedName("width") private val width: Float? = null,
        @SerializedName("height") private val height: Float? = null,
        @SerializedName("length") private val length: Float? = null,
        @SerializedName("weight") private val weight: Float? = null,
        @SerializedName("sku") private val sku: String? = null) {

    // Arguments follow the InventoryItem constructor's parameter order; unset fields fall back to defaults.
    internal fun build() = InventoryItem(
            id,
            inventoryId ?: 0L,
            name ?: "",
            quantity ?: 0,
            originalQuantity ?: 1,
            0,
            originalQuantity ?: 1,
            waypointId,
            taskId,
            parentId ?: 0L,
            scanString ?: "",
            isPending ?: true,
            note ?: "",
            emptyList(),
            null,
            scanned ?: false,
            null,
            rejectedQuantity ?: 0,
            actionsConfigurationId ?: 0L,
            null,
            externalId ?: "",
            price ?: BigDecimal.ZERO,
            image ?: "",
            width ?: 0.0f,
            height ?: 0.0f,
            length ?: 0.0f,
            null,
            sku ?: "",
            weight ?: 0.0f,
            "InventoryBuilder"
    )

    // Serializes this builder rather than a built item, so the keys follow the @SerializedName
    // names above.
    internal fun toJson(): JsonObject = GsonUtil.parseToJson(this)

    companion object {
        // The result type is nullable, so callers must handle a null from GsonUtil.fromJson before
        // calling build().
        fun fromJson(jsonObject: JsonObject): InventoryBuilder? = GsonUtil.fromJson(jsonObject, InventoryBuilder::class.java)
    }
}
