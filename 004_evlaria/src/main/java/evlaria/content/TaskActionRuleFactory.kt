package evlaria.content

import android.content.Context
import evlaria.content.infrastracture.WebViewEvaluator
import evlaria.models.enums.ActionRule
import evlaria.util.js.JavascriptEvaluator

/**
 * Resolves an action's rule factory (a script expression over the task) to the rule it gives
 * for a task.
 */
class TaskActionRuleFactory(context: Context, javascriptEvaluator: JavascriptEvaluator) {

    private val evaluator = WebViewEvaluator(context, javascriptEvaluator, FUNCTION_NAME)

    /** Gives null when the script yields no rule id. */
    fun createRule(taskJson: String, ruleFactory: String, callback: (ActionRule?) -> Unit) {
        evaluator.evaluate(taskJson, ruleFactory) { result ->
            callback(result?.trim('"')?.toIntOrNull()?.let { ActionRule.getById(it) })
        }
    }

    companion object {
        const val FUNCTION_NAME = "taskActionRule"
    }
}
