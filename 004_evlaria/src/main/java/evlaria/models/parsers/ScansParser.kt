/*
 * Builds one Scan per element of a JSON array that is a JSON object. A null array gives an empty
 * list, and any other element is skipped.
 */
package evlaria.models.parsers

import evlaria.models.Scan
import org.json.JSONArray

object ScansParser {

    fun parse(jsonArray: JSONArray?): Collection<Scan> {
        if (jsonArray == null) {
            return emptyList()
        }
        val list = ArrayList<Scan>(jsonArray.length())
        for (index in 0 until jsonArray.length()) {
            jsonArray.optJSONObject(index)?.let { jsonObject ->
                list.add(Scan(jsonObject))
            }
        }
        return list
    }
}
