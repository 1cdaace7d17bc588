/*
 * Holds one inventory rejection reason, built from defaults or parsed from JSON, and can be passed
 * between Android components as a Parcelable. Its mandatory actions stay task actions until
 * getInventoryActions pairs them with an item.
 */
package evlaria.models.configuration.inventory

import android.os.Parcelable
import evlaria.models.InventoryItem
import evlaria.models.configuration.InventoryActionItem
import evlaria.models.configuration.TaskActionItem
import evlaria.models.parsers.TaskActionsParser
import evlaria.util.annotations.Mockable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

@Parcelize
@Mockable
data class InventoryRejectionReason(val id:Long = 0,
                                    var reason:String = "",
                                    val isMandatoryTextRequired:Boolean = false,
                                    val tagId:Long? = null,
                                    val waypointType: Int? = null,
                                    val actions:Set<TaskActionItem> = HashSet<TaskActionItem>()):Parcelable{
    /**
     * isNull is true for both missing keys and JSON null, so either case gives a null tag or
     * waypoint type. LinkedHashSet keeps the parsed action order and drops duplicates.
     */
    constructor(jsonObject: JSONObject):this(
            jsonObject.optLong("id"),
            jsonObject.optString("reason"),
            jsonObject.optBoolean("mandatory_text"),
            if (!jsonObject.isNull("tag_id")) jsonObject.optLong("tag_id") else null,
            if (!jsonObject.isNull("way_point_type")) jsonObject.optInt("way_point_type") else null,
            LinkedHashSet(TaskActionsParser.parseActions(jsonObject.optJSONArray("mandatory_actions")))
    )

    /**
     * @param item  item related to this [InventoryRejectionReason]
     * @return Converted list of [InventoryActionItem]
     */
    fun getInventoryActions(item: InventoryItem): List<InventoryActionItem> {
        // Gives one result per action, in the set's iteration order.
        return actions.map { InventoryActionItem(it, item) }
    }

}
