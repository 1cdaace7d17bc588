/*
 * Builds a form field definition from its JSON object, reading each attribute with a fallback so
 * missing keys do not throw. The initializer settles the derived values once: a JSON null or the
 * literal text null becomes a null default, list values are copied into a list, the regex is
 * compiled or dropped, and date constraints are parsed with Gson.
 */
package evlaria.models.configuration.forms

import evlaria.gson.util.GsonUtil
import evlaria.logging.BringgLog
import evlaria.util.annotations.Mockable
import org.json.JSONObject
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

@Mockable
data class FormField(
    private val jsonObject: JSONObject,
    private val order: Int
) {

    /**
     * The field's position serves as the key when none is given, and the key serves as the label,
     * so field 3 without either shows "3".
     */
    val key: String = jsonObject.optString("key", order.toString())
    val label: String = jsonObject.optString("label", key)
    /**
     * A missing type or control is looked up with the id -1.
     */
    val type: FormFieldType = FormFieldType.getById(jsonObject.optInt("type", -1))
    val control: FormFieldControl = FormFieldControl.getById(jsonObject.optInt("control", -1))
    val isMandatory: Boolean = jsonObject.optBoolean("mandatory", false)
    val defaultValue: Any?
    val listValues: List<String>
    val disclaimer: String = jsonObject.optString("disclaimer")
    val labelTitle: String = jsonObject.optString("label_title")
    val regex: Regex?
    val regexErrorMessage: String = jsonObject.optString("regex_error_message")
    val disabled: Boolean = jsonObject.optBoolean("disabled")
    val dateConstraints: FormFieldDateConstraints?

    init {
        val tempDefaultValue = jsonObject.opt("default_value")
        defaultValue = if (tempDefaultValue == null ||
            JSONObject.NULL == tempDefaultValue ||
            JSONObject.NULL.toString() == tempDefaultValue ||
            JSONObject.NULL.toString() == tempDefaultValue.toString()
        ) {
            null
        } else {
            tempDefaultValue
        }

        listValues = ArrayList<String>().apply {
            jsonObject.optJSONArray("list_values")?.also {
                for (i in 0 until it.length()) {
                    add(it.opt(i) as String)
                }
            }
        }

        val tempRegexPattern = jsonObject.optString("regex")
        // An empty pattern and a syntax error both leave regex null, and the error is only logged,
        // so callers cannot tell the two cases apart.
        regex = if (tempRegexPattern.isNotEmpty()) try {
            Pattern.compile(tempRegexPattern).toRegex()
        } catch (exception: PatternSyntaxException) {
            BringgLog.error(
                TAG, REGEX_ERROR_PREFIX + tempRegexPattern
            )
            null
        } else null

        dateConstraints = jsonObject.optJSONObject("date_constraints")?.let {
            GsonUtil.fromJson(it, FormFieldDateConstraints::class.java)
        }
    }

    companion object {
        private const val TAG = "FormField"
        private const val REGEX_ERROR_PREFIX = "error in regex syntax: "
    }
}
