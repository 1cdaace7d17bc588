/*
 * Models one analytics event tied to a task and, optionally, a waypoint. toJson builds the upload
 * payload, while the Parcel constructor and writeToParcel carry the event between Android
 * components. Subclasses fix the type and add keys to the shared extras object before either path
 * runs. The nested Types, Actions and Triggers constants supply the integer codes stored in type,
 * action and trigger.
 */
package evlaria.analytics

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.VisibleForTesting
import com.google.gson.JsonObject
import com.google.gson.JsonParser

open class TaskEvent: Parcelable {
    val taskId: Long?
    var wayPointId: Long? = null
    val type: Int
    var action: Int = 0
    var actionTimestamp: Long = 0
    var applicationState: Int = 0
    var trigger: Int = 0
    /**
     * Mutable so that subclasses can add keys in place. It is emitted as a nested JSON object in
     * toJson and as JSON text in parcels.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    var extras: JsonObject = JsonObject()

    constructor(taskId: Long?, wayPointId: Long?, type: Int, action: Int, actionTimestamp: Long, applicationState: Int, trigger: Int, extras: JsonObject) {
        this.taskId = taskId
        this.wayPointId = wayPointId
        this.type = type
        this.action = action
        this.actionTimestamp = actionTimestamp
        this.applicationState = applicationState
        this.trigger = trigger
        this.extras = extras
    }

    /**
     * Leaves wayPointId null and action, actionTimestamp, applicationState and trigger at 0, with
     * an empty extras object.
     */
    constructor(taskId: Long?, type: Int) {
        this.taskId = taskId
        this.type = type
    }

    open fun toJson(): JsonObject {
        val jsonPayload = JsonObject()
        jsonPayload.apply {
            addProperty("type", type)
            addProperty("action_type", action)
            addProperty("action_timestamp", actionTimestamp)
            add("extras", extras)
            // Gson stores a null taskId as a JSON null, so task_id is always present, unlike
            // way_point_id, which is left out when null.
            addProperty("task_id", taskId)
            wayPointId?.let {
                addProperty("way_point_id", it)
            }
            addProperty("trigger", trigger)
            addProperty("application_state", applicationState)
        }

        return jsonPayload
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Each nullable Long is preceded
     * by an int flag, where 1 means a value follows, so changing either side alone misreads every
     * later field.
     */
    constructor(parcel: Parcel) {
        taskId = if (parcel.readInt() != 0) parcel.readLong() else null
        type = parcel.readInt()
        if (parcel.readInt() != 0) {
            wayPointId = parcel.readLong()
        }
        action = parcel.readInt()
        actionTimestamp = parcel.readLong()
        applicationState = parcel.readInt()
        trigger = parcel.readInt()
        val extrasJson = parcel.readString()
        // A null string yields an empty extras object instead of failing.
        extras = extrasJson?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (taskId != null) {
            parcel.writeInt(1)
            parcel.writeLong(taskId)
        } else {
            parcel.writeInt(0)
        }

        parcel.writeInt(type)

        if (wayPointId != null) {
            parcel.writeInt(1)
            parcel.writeLong(wayPointId!!)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(action)
        parcel.writeLong(actionTimestamp)
        parcel.writeInt(applicationState)
        parcel.writeInt(trigger)
        // Extras travel as JSON text, for example {"automatic_start":1}, and are parsed back into
        // an object on read.
        parcel.writeString(extras.toString())
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "TaskEvent(type=$type, action=$action, actionTimestamp=$actionTimestamp, extras=$extras, taskId=$taskId, type=$type, wayPointId=$wayPointId, applicationState=$applicationState, trigger=$trigger)"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TaskEvent> = object : Parcelable.Creator<TaskEvent> {
            override fun createFromParcel(parcel: Parcel): TaskEvent {
                return TaskEvent(parcel)
            }

            override fun newArray(size: Int): Array<TaskEvent?> {
                return arrayOfNulls(size)
            }
        }

        interface Types {
            companion object {
                const val NEED_TO_LEAVE_TYPE = 0
                const val START_TASK_REMINDER_TYPE = 1
                const val START_TASK_SUGGESTION_TYPE = 2
                const val MAP_VIEW_TYPE = 3
                const val LOCK_SCREEN_TYPE = 4
                const val GEOFENCE_TIMELINE_TYPE = 5
            }
        }

        interface Actions {
            companion object {
                const val DISPLAYED = 0
            }
        }

        interface Triggers {
            companion object {
                const val AUTOMATIC = 0
                const val MANUAL = 1
            }
        }
    }

}
