package evlaria.models.configuration

import org.json.JSONArray

/**
 * The fields the driver fills when adding a task, from "dynamic_add_task".
 */
class DynamicAddTaskConfig(json: JSONArray?) {
    constructor() : this(null)

    val fields: List<String> = (0 until (json?.length() ?: 0)).map { json!!.optString(it) }

    val isEnabled: Boolean get() = fields.isNotEmpty()
}
