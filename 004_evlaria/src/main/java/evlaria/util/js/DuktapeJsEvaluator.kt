package evlaria.util.js

import app.text.format.JsArgFormatter
import evlaria.logging.BringgLog
import org.mozilla.javascript.Context
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.Scriptable

/**
 * Runs the scripts in an embedded engine rather than a WebView, on the calling thread: each
 * script is loaded into one global scope kept between calls, then the function is called there.
 * Like a WebView, the callback gets the result as JSON text ("null" for none or on a script error).
 * The engine on this host is Rhino, interpreted.
 */
class DuktapeJsEvaluator : JavascriptEvaluator {

    private var scope: Scriptable? = null

    @Synchronized
    override fun callJsFunction(
            script: String,
            name: String,
            params: List<Any>,
            callback: ((String) -> Unit)?
    ) {
        val engine = Context.enter()
        val result = try {
            engine.isInterpretedMode = true
            val global = scope ?: engine.initStandardObjects().also { scope = it }
            engine.evaluateString(global, script, name, 1, null)
            val call = "JSON.stringify($name(${params.joinToString(separator = ",", transform = JsArgFormatter::format)}))"
            engine.evaluateString(global, call, name, 1, null) as? CharSequence
        } catch (e: RhinoException) {
            BringgLog.error(TAG, "script $name failed: ${e.message}")
            null
        } finally {
            Context.exit()
        }
        callback?.invoke(result?.toString() ?: "null")
    }

    @Synchronized
    override fun destroy() {
        scope = null
    }
}

private val TAG = DuktapeJsEvaluator::class.java.simpleName
