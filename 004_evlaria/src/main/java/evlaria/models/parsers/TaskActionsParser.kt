/*
 * Parses task actions, given as a JSON string or array, into TaskActionItem values kept in input
 * order with one item per id. The string overload wraps the array overload. Entries without an id
 * get one from TaskAction.getByName on their "value". Generated ids and duplicate ids are each
 * reported once as a non-fatal log. Null, empty or unparsable input returns an empty set.
 */
package evlaria.models.parsers

import evlaria.logging.BringgLog
import evlaria.models.configuration.TaskAction
import evlaria.models.configuration.TaskActionItem
import org.json.JSONArray
import org.json.JSONException

object TaskActionsParser {

    const val TAG = "TaskActionsParser"

    @JvmStatic fun parseActions(json: String?): Collection<TaskActionItem> {
        if (json == null || json.isEmpty()) {
            return emptySet()
        }
        try {
            return parseActions(JSONArray(json))
        } catch (e: JSONException) {
            BringgLog.nonFatal(TAG, "failed to parse actions json to JSONArray, json = $json", e)
            return emptySet()
        }
    }

    @JvmStatic fun parseActions(jsonArray: JSONArray?): Collection<TaskActionItem> {
        val jsonArrayLength = jsonArray?.length() ?: 0
        if (jsonArray == null || jsonArrayLength <= 0) {
            return emptySet()
        }
        val missingIds = JSONArray()
        val invalidIds = JSONArray()
        // LinkedHashSet keeps the items in array order. idSet, not this set, is what enforces
        // unique ids.
        val actions = LinkedHashSet<TaskActionItem>(jsonArrayLength)
        val idSet = HashSet<Long>(jsonArrayLength)
        for (index in 0 until jsonArrayLength) {
            val jsonObject = jsonArray.optJSONObject(index)
            if (jsonObject != null) {
                // generate local id
                if (jsonObject.isNull("id")) {
                    // This writes the generated id into the caller's JSONObject, so the input
                    // array is changed too.
                    jsonObject.put(
                        "id",
                        TaskAction.getByName(jsonObject.optString("value")).staticId()
                    )
                    missingIds.put(jsonObject)
                }
                // A non-numeric id reads as 0. If entries at index 0 and 2 both have id 5,
                // idSet.add fails for index 2, and that entry is dropped and recorded in
                // invalidIds.
                val actionId = jsonObject.optLong("id", 0L)
                if (idSet.add(actionId)) {
                    actions.add(TaskActionItem(jsonObject))
                } else {
                    invalidIds.put(jsonObject)
                }
            }
        }
        // Logging happens after the loop, so each category gives one report listing all affected
        // entries.
        if (missingIds.length() > 0) {
            BringgLog.nonFatal(TAG, "generated local action id for " +
                "actions with no id, data=$missingIds",
                Throwable("generated local action ids for actions with no id"))
        }
        if (invalidIds.length() > 0) {
            BringgLog.nonFatal(TAG, "got action with invalid id, action json=$invalidIds",
                Throwable("got actions with invalid ids"))
        }
        return actions
    }
}
