package evlaria.models

import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.JsonObject
import kotlinx.parcelize.Parcelize

/**
 * The driver's answer to one question of an action.
 */
@Keep
@Parcelize
data class QuestionResult(val questionId: Long, val answer: String?) : Parcelable {

    fun toJsonObject(): JsonObject = JsonObject().apply {
        addProperty("question_id", questionId)
        addProperty("answer", answer)
    }
}
