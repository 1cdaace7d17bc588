package evlaria.models.configuration

import org.json.JSONArray

/**
 * The fields a task of the list shows, from the task configuration's dynamic layout.
 */
class DynamicTaskListConfig(json: JSONArray?) {
    val fields: Collection<String> = (0 until (json?.length() ?: 0)).map { json!!.optString(it) }
}
