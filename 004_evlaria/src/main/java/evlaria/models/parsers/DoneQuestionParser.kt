/*
 * Turns a waypoint JSON object into a set of DoneQuestion values. Its "answers" array is
 * deserialized with the shared Gson instance, and each result is given the waypoint's "id". A null
 * object, a missing key or a non-array value yields an empty HashSet.
 */
package evlaria.models.parsers

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import evlaria.gson.util.GsonUtil
import evlaria.models.DoneQuestion
import org.json.JSONObject

object DoneQuestionParser {

    private val gson: Gson = GsonUtil.gson

    const val PARAM_NAME_ID: String = "id"
    const val PARAM_NAME_ANSWERS: String = "answers"

    fun parse(jsonWaypoint: JSONObject?): Set<DoneQuestion> {
        val doneQuestions: Set<DoneQuestion>
        if (jsonWaypoint != null && jsonWaypoint.has(PARAM_NAME_ANSWERS)) {
            // optLong gives 0 when "id" is absent or not numeric, so every answer would then get
            // waypoint id 0.
            val waypointId: Long = jsonWaypoint.optLong(PARAM_NAME_ID)
            val answersJsonArray = jsonWaypoint.optJSONArray(PARAM_NAME_ANSWERS)
            doneQuestions = if (answersJsonArray != null) {
                gson.fromJson(answersJsonArray.toString(),
                    object : TypeToken<Set<DoneQuestion>>() {}.type)
            } else {
                HashSet()
            }
            // The deserialized answers are stamped here, so each returned question is tied to the
            // waypoint it was read from.
            for (doneQuestion in doneQuestions) {
                doneQuestion.setWaypointId(waypointId)
            }
        } else {
            doneQuestions = HashSet()
        }
        return doneQuestions
    }
}
