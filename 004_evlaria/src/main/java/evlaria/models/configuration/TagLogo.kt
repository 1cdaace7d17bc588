package evlaria.models.configuration

import org.json.JSONObject

/**
 * The logo shown for the tasks of one tag.
 */
class TagLogo(json: JSONObject) {
    val tagId: Long = json.optLong("tag_id")
    val logoUrl: String = if (json.isNull("logo")) "" else json.optString("logo")
}
