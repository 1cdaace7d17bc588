/*
 * Runs a named JavaScript function, loaded from the matching asset file, through the shared
 * evaluator, passing the task JSON and the query as its two arguments.
 */
package evlaria.content.infrastracture

import android.content.Context
import evlaria.util.js.JavascriptEvaluator

internal class WebViewEvaluator(
    private val context: Context,
    private val javascriptEvaluator: JavascriptEvaluator,
    private val functionName: String
) {

    /**
     * Read lazily, so the asset is opened only on the first evaluate call, and a missing file
     * fails there.
     */
    private val script by lazy {
        context.assets.open("scripts/$functionName.js").bufferedReader().use {
            it.readText()
        }
    }

    fun evaluate(taskJson: String, query: String, callback: ((String?) -> Unit)) {
        javascriptEvaluator.callJsFunction(script, functionName, listOf(taskJson, query), callback)
    }

}
