package evlaria.util.js

import app.text.format.JsArgFormatter
import com.squareup.duktape.Duktape
import evlaria.logging.BringgLog
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable

/**
 * Runs the SDK's scripts in an embedded Duktape engine, created on first use, on the calling
 * thread: the script is loaded, then the function is called, and the callback gets its result as
 * JSON text ("null" for none or on a script error), like the WebView evaluator's. Where Duktape's
 * native library can't load (off-device), the scripts run in Rhino, interpreted, in one global scope.
 */
class DuktapeJsEvaluator : JavascriptEvaluator {

    private var duktape: Duktape? = null
    private var unavailable = false
    private var offDeviceScope: Scriptable? = null

    @Synchronized
    private fun engine(): Duktape? {
        if (duktape == null && !unavailable) {
            try {
                duktape = Duktape.create()
            } catch (e: Throwable) {
                unavailable = true
                BringgLog.error(TAG, "duktape unavailable, running the scripts in rhino: $e")
            }
        }
        return duktape
    }

    @Synchronized
    override fun callJsFunction(script: String, name: String, params: List<Any>, callback: ((String) -> Unit)?) {
        val call = "JSON.stringify($name(${params.joinToString(separator = ",", transform = JsArgFormatter::format)}))"
        val result = try {
            val engine = engine()
            if (engine != null) {
                engine.evaluate(script)
                engine.evaluate(call)?.toString()
            } else {
                evaluateOffDevice(script, call)
            }
        } catch (e: Exception) {
            BringgLog.error(TAG, "error calling $name: $e")
            null
        }
        callback?.invoke(result ?: "null")
    }

    private fun evaluateOffDevice(script: String, call: String): String? {
        val rhino = Context.enter()
        try {
            rhino.isInterpretedMode = true
            val scope = offDeviceScope ?: rhino.initStandardObjects().also { offDeviceScope = it }
            rhino.evaluateString(scope, script, TAG, 1, null)
            return (rhino.evaluateString(scope, call, TAG, 1, null) as? CharSequence)?.toString()
        } finally {
            Context.exit()
        }
    }

    @Synchronized
    override fun destroy() {
        duktape?.close()
        duktape = null
        offDeviceScope = null
    }

    private companion object {
        const val TAG = "DuktapeJsEvaluator"
    }
}
