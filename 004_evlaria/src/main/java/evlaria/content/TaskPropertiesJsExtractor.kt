/*
 * Fills a template's placeholders by running the taskProperties script over the task JSON, then
 * unquotes the answer.
 */
package evlaria.content

import android.content.Context
import evlaria.content.infrastracture.WebViewEvaluator
import evlaria.util.js.JavascriptEvaluator

/**
 * Fills a template's placeholders with the task's properties, by script.
 */
class TaskPropertiesJsExtractor(context: Context, javascriptEvaluator: JavascriptEvaluator) {

    private val evaluator = WebViewEvaluator(context, javascriptEvaluator, FUNCTION_NAME)

    fun extract(taskJson: String, template: String, callback: (String?) -> Unit) {
        // A script string comes back quoted, e.g. "\"Order 12\"" becomes Order 12; a null result
        // stays null.
        evaluator.evaluate(taskJson, template) { result -> callback(result?.removeSurrounding("\"")) }
    }

    companion object {
        const val FUNCTION_NAME = "taskProperties"
    }
}
