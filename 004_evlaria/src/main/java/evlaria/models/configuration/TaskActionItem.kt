/*
 * Models one configured task action and converts it between JSON configuration, Android Parcels
 * and in-memory copies. Items come from a JSON object, from short constructors that fill the
 * companion defaults, from a Parcel, or from an existing item with a replaced rule. writeToParcel
 * and the Parcel constructor must handle the same fields in the same order, because Parcel values
 * carry no keys. The companion object is both the Parcelable creator and the home of the JSON
 * keys, defaults and collection helpers. The optional data object carries extras such as a url and
 * a touch-points flag, read through small accessors.
 */
package evlaria.models.configuration

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.NonNull
import evlaria.models.enums.ActionRule
import evlaria.util.annotations.Extensible
import evlaria.util.annotations.Mockable
import evlaria.util.ext.toJson
import evlaria.util.ext.isNullOrEmpty
import org.json.JSONArray
import org.json.JSONObject

@Mockable
@Extensible
data class TaskActionItem(
    val id: Long,
    val title: String,
    val wayPointType: Int,
    val rule: ActionRule,
    val taskAction: TaskAction,
    val preActionScriptId: Long,
    val postActionScriptId: Long,
    val realtime: Boolean,
    val isTopLevel: Boolean,
    val promptDriverAfterCheckIn: Boolean,
    val taskTypeId: Int? = null,
    val ownerType: Int = OWNER_TYPE_DRIVER,
    val ruleFactory: String = "",
    val data: JSONObject? = null
) : Parcelable {

    /**
     * Named CREATOR so that Android finds it as the static CREATOR field that a Parcelable
     * requires.
     */
    companion object CREATOR : Parcelable.Creator<TaskActionItem> {

        const val INVALID_WAY_POINT_TYPE = 0
        const val WAY_POINT_TYPE_ALL_WAY_POINTS = 1
        const val WAY_POINT_TYPE_FIRST_WAY_POINT = 2
        const val WAY_POINT_TYPE_LAST_WAY_POINT = 3
        const val WAY_POINT_TYPE_CUSTOMER_WAY_POINT = 4
        const val WAY_POINT_TYPE_WAREHOUSE_WAY_POINT = 5
        const val OWNER_TYPE_DRIVER = 0
        const val PARAM_NAME_ID = "id"
        const val PARAM_NAME_TITLE = "title"
        const val PARAM_NAME_VALUE = "value"
        const val PARAM_NAME_RULE = "rule"
        const val PARAM_NAME_DATA = "data"
        const val PARAM_NAME_WAY_POINT_TYPE = "way_point_type"
        const val PARAM_NAME_URL = "url"
        const val PARAM_NAME_REALTIME = "realtime"
        const val PARAM_NAME_PRE_ACTION_SCRIPT_ID = "pre_action_script_id"
        const val PARAM_NAME_POST_ACTION_SCRIPT_ID = "post_action_script_id"
        const val PARAM_NAME_IS_TOP_LEVEL = "is_top_level"
        const val PARAM_NAME_TASK_TYPE_ID = "task_type_id"
        const val PARAM_NAME_TAKE_TIP_ID = "take_tip_id"
        const val PARAM_NAME_SHOW_PROMPT_ON_CHECK_IN = "prompt_driver_after_checkin"
        const val PARAM_NAME_OWNER_TYPE = "owner_type"
        const val PARAM_NAME_RULE_FACTORY = "rule_factory"
        const val PARAM_NAME_TAKE_TOUCH_POINTS = "take_touch_points"
        /**
         * These defaults fill keys that are missing from JSON and all fields that the shorter
         * constructors do not take.
         */
        val DEFAULT_RULE = ActionRule.ALLOWED
        const val DEFAULT_WAY_POINT_TYPE = WAY_POINT_TYPE_ALL_WAY_POINTS
        const val DEFAULT_REALTIME = false
        const val DEFAULT_IS_TOP_LEVEL = true
        const val DEFAULT_SHOW_PROMPT_ON_CHECK_IN = false
        const val EDIT_INVENTORY_ACTION_ID: Long = -0x3039
        const val REJECT_INVENTORY_ACTION_ID: Long = -0x3038

        override fun createFromParcel(parcel: Parcel): TaskActionItem {
            return TaskActionItem(parcel)
        }

        override fun newArray(size: Int): Array<TaskActionItem?> {
            return arrayOfNulls(size)
        }

        /**
         * Stored as the pre-action and post-action script id when none is configured, both by the
         * JSON constructor and by the short constructors.
         */
        const val INVALID_SCRIPT_ID: Long = -1

        @JvmStatic
        fun getItemsByTaskAction(
            taskActionItems: Collection<TaskActionItem>,
            taskAction: TaskAction
        ): Set<TaskActionItem> {
            // A LinkedHashSet keeps the input order and drops any item that equals an earlier one
            // under data-class equality, which compares all constructor properties.
            val filtered = LinkedHashSet<TaskActionItem>()
            for (item in taskActionItems) {
                // TaskAction is an enum (the Parcel code uses valueOf and name), so identity
                // comparison gives the same result as equals.
                if (taskAction === item.taskAction) {
                    filtered.add(item)
                }
            }
            return filtered
        }

        @JvmStatic
        fun findTaskActionById(taskActionItems: Collection<TaskActionItem>, id: Long): TaskActionItem? {
            for (item in taskActionItems) {
                // An id of 0 never matches, so looking up 0 returns null even when an item was
                // parsed from JSON without an id and defaulted to 0; otherwise the first match in
                // iteration order is returned.
                if (id != 0L && item.id == id) {
                    return item
                }
            }
            return null
        }

        @JvmStatic
        fun toJson(actions: Collection<TaskActionItem>): JSONArray {
            val actionsArray = JSONArray()
            for (taskAction in actions) {
                actionsArray.put(taskAction.toJson())
            }
            return actionsArray
        }
    }

    /**
     * Builds an item from configuration JSON; each missing key falls back to the matching
     * companion default.
     */
    constructor(@NonNull json: JSONObject) : this(
        id = json.optLong(PARAM_NAME_ID),
        title = if (JSONObject.NULL.toString() == json.optString(PARAM_NAME_TITLE, "")) "" else json.optString(PARAM_NAME_TITLE, ""),
        wayPointType = if (json.optInt(PARAM_NAME_WAY_POINT_TYPE, -1) > 0)
            json.optInt(PARAM_NAME_WAY_POINT_TYPE, -1)
        else
            DEFAULT_WAY_POINT_TYPE,
        rule = ActionRule.getById(json.optInt(PARAM_NAME_RULE, DEFAULT_RULE.id)),
        taskAction = TaskAction.getByName(json.optString(PARAM_NAME_VALUE)),
        realtime = json.optBoolean(PARAM_NAME_REALTIME, DEFAULT_REALTIME),
        isTopLevel = json.optBoolean(PARAM_NAME_IS_TOP_LEVEL, DEFAULT_IS_TOP_LEVEL),
        promptDriverAfterCheckIn = json.optBoolean(
            PARAM_NAME_SHOW_PROMPT_ON_CHECK_IN,
            DEFAULT_SHOW_PROMPT_ON_CHECK_IN
        ),
        preActionScriptId = json.optLong(PARAM_NAME_PRE_ACTION_SCRIPT_ID, INVALID_SCRIPT_ID),
        postActionScriptId = json.optLong(PARAM_NAME_POST_ACTION_SCRIPT_ID, INVALID_SCRIPT_ID),
        taskTypeId = if (json.has(PARAM_NAME_TASK_TYPE_ID)) {
            // A value stored as a string, a fractional number or JSON null yields null here rather
            // than throwing.
            json.opt(PARAM_NAME_TASK_TYPE_ID) as? Int
        } else {
            null
        },
        ownerType = json.optInt(PARAM_NAME_OWNER_TYPE, OWNER_TYPE_DRIVER),
        ruleFactory = json.optString(PARAM_NAME_RULE_FACTORY),
        data = json.optJSONObject(PARAM_NAME_DATA)
    )

    /**
     * Minimal item: empty title, default rule, default way point type and flags, and no pre-action
     * or post-action scripts.
     */
    constructor(id: Long, taskAction: TaskAction) : this(
        id = id,
        title = "",
        wayPointType = DEFAULT_WAY_POINT_TYPE,
        rule = DEFAULT_RULE,
        taskAction = taskAction,
        realtime = DEFAULT_REALTIME,
        isTopLevel = DEFAULT_IS_TOP_LEVEL,
        promptDriverAfterCheckIn = DEFAULT_SHOW_PROMPT_ON_CHECK_IN,
        preActionScriptId = INVALID_SCRIPT_ID,
        postActionScriptId = INVALID_SCRIPT_ID
    )

    /**
     * Same as the two-argument form, but with a caller-chosen rule.
     */
    constructor(
        id: Long,
        taskAction: TaskAction,
        rule: ActionRule
    ) : this(
        id = id,
        title = "",
        wayPointType = DEFAULT_WAY_POINT_TYPE,
        rule = rule,
        taskAction = taskAction,
        realtime = DEFAULT_REALTIME,
        isTopLevel = DEFAULT_IS_TOP_LEVEL,
        promptDriverAfterCheckIn = DEFAULT_SHOW_PROMPT_ON_CHECK_IN,
        preActionScriptId = INVALID_SCRIPT_ID,
        postActionScriptId = INVALID_SCRIPT_ID
    )

    /**
     * Takes most fields from the caller but always sets realtime to its default, both script ids
     * to invalid and ruleFactory to empty, so an item built here is never dynamic.
     */
    constructor(
        id: Long,
        taskAction: TaskAction,
        title: String,
        data: JSONObject?,
        wayPointType: Int,
        rule: ActionRule,
        isTopLevel: Boolean,
        showPromptOnCheckIn: Boolean,
        taskTypeId: Int?,
        ownerType: Int
    ) : this(
        id = id,
        title = title,
        wayPointType = wayPointType,
        rule = rule,
        taskAction = taskAction,
        realtime = DEFAULT_REALTIME,
        isTopLevel = isTopLevel,
        promptDriverAfterCheckIn = showPromptOnCheckIn,
        preActionScriptId = INVALID_SCRIPT_ID,
        postActionScriptId = INVALID_SCRIPT_ID,
        taskTypeId = taskTypeId,
        ownerType = ownerType,
        ruleFactory = "",
        data = data
    )

    /**
     * Reads fields in exactly the order writeToParcel writes them; a mismatch would shift every
     * later value. valueOf throws if the stored name is not a TaskAction constant.
     */
    constructor(parcel: Parcel) : this(
        id = parcel.readLong(),
        title = parcel.readString().toString(),
        wayPointType = parcel.readInt(),
        rule = ActionRule.getById(parcel.readInt()),
        taskAction = TaskAction.valueOf(parcel.readString()!!),
        preActionScriptId = parcel.readLong(),
        postActionScriptId = parcel.readLong(),
        realtime = parcel.readByte() != 0.toByte(),
        isTopLevel = parcel.readByte() != 0.toByte(),
        promptDriverAfterCheckIn = parcel.readByte() != 0.toByte(),
        taskTypeId = parcel.readValue(Int::class.java.classLoader) as? Int,
        ownerType = parcel.readInt(),
        ruleFactory = parcel.readString() ?: "",
        // data was written as a string, empty when absent
        data = parcel.readString().toJson(null)
    )

    /**
     * True only when the rule is USE_RULE_FACTORY and ruleFactory passes the emptiness check; the
     * rule alone with ruleFactory "" gives false.
     */
    fun isDynamic() = ActionRule.USE_RULE_FACTORY == rule && !ruleFactory.isNullOrEmpty()

    /**
     * Copies every field except the rule. The data JSONObject is passed by reference, so the copy
     * and the source share one mutable instance.
     */
    constructor(taskActionItem: TaskActionItem, actionRule: ActionRule) : this(
        id = taskActionItem.id,
        title = taskActionItem.title,
        wayPointType = taskActionItem.wayPointType,
        rule = actionRule,
        taskAction = taskActionItem.taskAction,
        realtime = taskActionItem.realtime,
        isTopLevel = taskActionItem.isTopLevel,
        promptDriverAfterCheckIn = taskActionItem.promptDriverAfterCheckIn,
        preActionScriptId = taskActionItem.preActionScriptId,
        postActionScriptId = taskActionItem.postActionScriptId,
        taskTypeId = taskActionItem.taskTypeId,
        ruleFactory = taskActionItem.ruleFactory,
        ownerType = taskActionItem.ownerType,
        data = taskActionItem.data
    )

    /**
     * Booleans are written as bytes 1 or 0 and read back as true for any nonzero byte. writeValue
     * is used so a null taskTypeId survives, and a null data object is written as "".
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(title)
        parcel.writeInt(wayPointType)
        parcel.writeInt(rule.id)
        parcel.writeString(taskAction.name)
        parcel.writeLong(preActionScriptId)
        parcel.writeLong(postActionScriptId)
        parcel.writeByte(if (realtime) 1.toByte() else 0.toByte())
        parcel.writeByte(if (isTopLevel) 1.toByte() else 0.toByte())
        parcel.writeByte(if (promptDriverAfterCheckIn) 1.toByte() else 0.toByte())
        parcel.writeValue(taskTypeId)
        parcel.writeInt(ownerType)
        parcel.writeString(ruleFactory)
        parcel.writeString(data?.toString() ?: "")
    }

    /**
     * Returns 0 because none of the parceled fields is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * org.json removes a key when it is put with a null value, so a null data or taskTypeId leaves
     * that key out. The JSON constructor then reads those keys back as null.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put(PARAM_NAME_ID, id)
            put(PARAM_NAME_TITLE, title)
            put(PARAM_NAME_DATA, data)
            put(PARAM_NAME_WAY_POINT_TYPE, wayPointType)
            put(PARAM_NAME_RULE, rule.id)
            put(PARAM_NAME_VALUE, taskAction.value)
            put(PARAM_NAME_PRE_ACTION_SCRIPT_ID, preActionScriptId)
            put(PARAM_NAME_POST_ACTION_SCRIPT_ID, postActionScriptId)
            put(PARAM_NAME_REALTIME, realtime)
            put(PARAM_NAME_IS_TOP_LEVEL, isTopLevel)
            put(PARAM_NAME_SHOW_PROMPT_ON_CHECK_IN, promptDriverAfterCheckIn)
            put(PARAM_NAME_TASK_TYPE_ID, taskTypeId)
            put(PARAM_NAME_RULE_FACTORY, ruleFactory)
            put(PARAM_NAME_OWNER_TYPE, ownerType)
        }
    }

    /**
     * True for owner type 0, which is also the default whenever owner_type is missing from JSON.
     */
    fun isOwnerTypeDriver(): Boolean {
        return ownerType == OWNER_TYPE_DRIVER
    }

    fun isDataContainsUrl(): Boolean {
        // False when data is null or has no url key, because optString returns "" for a missing
        // key.
        return url?.isNotEmpty() ?: false
    }

    /**
     * Null only when data itself is null; otherwise this holds the url string, or "" when the url
     * key is missing.
     */
    val url: String?
        get() = data?.optString(PARAM_NAME_URL)

    fun isTakeTouchPointsEnabled(): Boolean {
        // False when data is null or the take_touch_points key is missing.
        return data?.optBoolean(PARAM_NAME_TAKE_TOUCH_POINTS) ?: false
    }
}
