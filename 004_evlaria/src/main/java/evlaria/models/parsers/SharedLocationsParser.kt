/*
 * Builds one SharedLocation per JSON-object element of the array. A null array returns an empty
 * list, and other elements are skipped, so the list can be shorter.
 */
package evlaria.models.parsers

import evlaria.models.SharedLocation
import org.json.JSONArray

object SharedLocationsParser {

    fun parse(jsonArray: JSONArray?): List<SharedLocation> {
        if (jsonArray == null) {
            return emptyList()
        }
        val list = ArrayList<SharedLocation>(jsonArray.length())
        for (index in 0 until jsonArray.length()) {
            jsonArray.optJSONObject(index)?.let { jsonObject ->
                list.add(SharedLocation(jsonObject))
            }
        }
        return list
    }
}
