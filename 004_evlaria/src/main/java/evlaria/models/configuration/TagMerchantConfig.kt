package evlaria.models.configuration

import org.json.JSONArray

/**
 * Per-tag merchant settings (the logo), from the task configuration.
 */
class TagMerchantConfig(json: JSONArray?) {
    constructor() : this(null)

    private val logos: Map<Long, TagLogo> = (0 until (json?.length() ?: 0))
        .mapNotNull { json!!.optJSONObject(it) }
        .map { TagLogo(it) }
        .associateBy { it.tagId }

    fun getLogoByTagId(tagId: Long): TagLogo? = logos[tagId]
}
