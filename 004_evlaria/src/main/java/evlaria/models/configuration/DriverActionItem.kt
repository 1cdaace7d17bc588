package evlaria.models.configuration

import evlaria.models.enums.DriverActionRule
import org.json.JSONObject

/**
 * An action the driver does before starting or ending a shift (a form, a photo, a question).
 */
class DriverActionItem(json: JSONObject) {
    val id: Long = json.optLong("id")
    val title: String = if (json.isNull("title")) "" else json.optString("title")
    val taskAction: TaskAction = TaskAction.getByName(json.optString("value"))
    val isMandatory: Boolean = json.optBoolean("mandatory", false)
    val isTopLevel: Boolean = json.optBoolean("is_top_level", true)
    val data: JSONObject? = json.optJSONObject("data")
    private val rule: DriverActionRule = DriverActionRule.getById(json.optInt("rule")) ?: DriverActionRule.BEFORE_START_SHIFT

    fun getRule(): DriverActionRule = rule
}
