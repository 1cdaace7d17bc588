/*
 * Builds a tag's configuration from a JSON object by reading its id and turning each entry of its
 * action array into a TaskActionItem.
 */
package evlaria.models.configuration

import org.json.JSONArray
import org.json.JSONObject

/**
 * Configuration of the tag
 */
class TagConfig(json: JSONObject) {

    /**
     * A missing tag id reads as 0.
     */
    var tagId: Long = json.optLong(PARAM_NAME_TAG_ID)
    var taskActionList: Set<TaskActionItem> = parseActionData(json.optJSONArray(PARAM_NAME_ACTION_DATA))

    fun parseActionData(json: JSONArray?): Set<TaskActionItem> {
        val taskActionItemSet = HashSet<TaskActionItem>()
        // A missing or empty array yields an empty set.
        if (json != null && json.length() > 0) {
            for (i in 0..json.length() - 1) {
             val jsonObject =   json.getJSONObject(i)
                jsonObject?.also {
                    // Items that the HashSet judges equal are kept only once.
                    taskActionItemSet.add(TaskActionItem(it))
                }
            }
        }
        return taskActionItemSet
    }

    companion object {
        const val PARAM_NAME_TAG_ID = "tag_id"
        const val PARAM_NAME_ACTION_DATA = "action_data"
    }
}
