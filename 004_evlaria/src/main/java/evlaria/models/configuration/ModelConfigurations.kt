package evlaria.models.configuration

import androidx.collection.LongSparseArray
import evlaria.models.parsers.TaskActionsParser
import org.json.JSONObject

/**
 * The task actions, and the settings per tag, per task configuration and per inventory
 * configuration, from the task configuration.
 */
class ModelConfigurations(json: JSONObject?) {
    constructor() : this(null)

    val actions: Collection<TaskActionItem> = TaskActionsParser.parseActions(json?.optJSONArray("actions"))
    val tagModelConfigs: LongSparseArray<TagModelConfig> = read(json, "tag_configurations") { TagModelConfig(it) }
    val taskModelConfigs: LongSparseArray<TaskModelConfig> = read(json, "task_configurations") { TaskModelConfig(it) }
    val inventoryModelConfigs: LongSparseArray<InventoryModelConfig> = read(json, "inventory_configurations") { InventoryModelConfig(it) }

    private companion object {
        fun <T : ModelConfig> read(json: JSONObject?, key: String, make: (JSONObject) -> T): LongSparseArray<T> {
            val result = LongSparseArray<T>()
            val array = json?.optJSONArray(key) ?: return result
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let { make(it) }?.let { result.put(it.id, it) }
            }
            return result
        }
    }
}

/**
 * The settings of one tag, task configuration or inventory configuration: its actions and the
 * patterns ad hoc scans must match.
 */
open class ModelConfig(json: JSONObject) {
    val id: Long = json.optLong("id")
    val actions: Collection<TaskActionItem> = TaskActionsParser.parseActions(json.optJSONArray("actions"))
    val adHocScanRegexMatchSet: Set<String> = json.optJSONArray("ad_hoc_scan_regex_match")?.let { array ->
        (0 until array.length()).map { array.optString(it) }.toSet()
    } ?: emptySet()
}

class TagModelConfig(json: JSONObject) : ModelConfig(json)

class InventoryModelConfig(json: JSONObject) : ModelConfig(json)

class TaskModelConfig(json: JSONObject) : ModelConfig(json) {
    private val locationUpdateIntervals: Map<Int, Long> = json.optJSONObject("location_update_intervals")?.let { intervals ->
        intervals.keys().asSequence().mapNotNull { key -> key.toIntOrNull()?.let { it to intervals.optLong(key) } }.toMap()
    } ?: emptyMap()

    /** The location update interval for a model of the app, or null when none is set. */
    fun getLocationUpdateIntervals(whitelabelModelId: Int): Long? = locationUpdateIntervals[whitelabelModelId]
}
