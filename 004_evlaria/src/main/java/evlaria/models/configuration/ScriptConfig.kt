package evlaria.models.configuration

import org.json.JSONArray
import org.json.JSONObject

/**
 * The scripts that may run before or after an action, by id, from "action_scripts".
 */
class ScriptConfig(json: JSONArray?) {
    constructor() : this(null)

    val scripts: Map<Long, String> = (0 until (json?.length() ?: 0))
        .mapNotNull { json!!.optJSONObject(it) }
        .associate { it.optLong("id") to it.optString("script") }

    fun getScript(id: Long): String? = scripts[id]
}
