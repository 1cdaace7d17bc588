package evlaria.models.configuration.inventory

import androidx.annotation.VisibleForTesting
import evlaria.util.annotations.Mockable
import org.json.JSONArray
import org.json.JSONObject

/**
 *
 *  Class which holds map of all reasons and their list by tag
 *
 */
@Mockable
class InventoryRejectionConfig() {
    private var reasons: List<InventoryRejectionReason> = emptyList()

    /**
     * Built on first access from whatever reasons holds then; the secondary constructors assign
     * reasons before anything reads this map, and later changes to reasons are not reflected.
     */
    private val reasonsByTagMap: Map<Long?, MutableList<InventoryRejectionReason>> by lazy {
        val returnMap: MutableMap<Long?, MutableList<InventoryRejectionReason>> =
                HashMap<Long?, MutableList<InventoryRejectionReason>>()
        for (item in reasons) {
            // Reasons without a tag share the null key, so getRejectionReasons(null) returns them
            // as one group in their original order.
            val listReasonByTag: MutableList<InventoryRejectionReason>? = returnMap[item.tagId]
            if (listReasonByTag != null) {
                listReasonByTag.add(item)
            } else {
                // if no list found to put new tag generate new list with item
                val listReason: MutableList<InventoryRejectionReason> =
                    mutableListOf<InventoryRejectionReason>(item)
                returnMap[item.tagId] = listReason
            }
        }

        returnMap
    }

    constructor(jsonObject: JSONObject) : this() {
        reasons = parseReasons(jsonObject.optJSONArray("reasons"))
    }

    @VisibleForTesting
    internal constructor(reasons: List<InventoryRejectionReason>) : this() {
        this.reasons = reasons
    }

    /**
     * @return [InventoryRejectionReason] list of rejection reasons that do not have any tags assigned
     */
    fun getDefaultRejectionReasons(): List<InventoryRejectionReason> {
        return getRejectionReasons(null)
    }

    /**
     * @param tagId id of tag, or null for reasons without a tag
     * @return list [InventoryRejectionReason] with this tagId
     */
    fun getRejectionReasons(tagId: Long? = null): List<InventoryRejectionReason> {
        val returnReasons: List<InventoryRejectionReason>? = reasonsByTagMap.get(tagId)
        // Returns a copy so callers cannot mutate the cached lists; an unknown tag yields an empty
        // list rather than null.
        return returnReasons?.toList() ?: emptyList()
    }

    /**
     * @return reasons matching the given waypoint type, plus those with waypoint type 1
     */
    fun getInventoryRejectionReasonsForWaypointType(waypointType: Int): List<InventoryRejectionReason> {
        // A reason with waypoint type 1 is included for every requested type; reasons with no
        // waypoint type are never included. For example, a request for type 3 returns reasons of
        // type 3 and type 1.
        return reasons
            .filter { it.waypointType != null && (it.waypointType?.equals(waypointType) == true || it.waypointType?.equals(
                1
            ) == true) }
    }

    private fun parseReasons(reasons: JSONArray?): MutableList<InventoryRejectionReason> {
        // A missing "reasons" array yields no reasons instead of failing.
        if (reasons == null) {
            return ArrayList<InventoryRejectionReason>()
        }

        val result: MutableList<InventoryRejectionReason> =
            ArrayList<InventoryRejectionReason>()
        for (i in 0 until reasons.length()) {
            // getJSONObject throws if an entry is not an object, so one malformed entry aborts
            // parsing of the whole config.
            val reasonObject: JSONObject = reasons.getJSONObject(i)
            result.add(InventoryRejectionReason(reasonObject))
        }
        return result
    }
}
