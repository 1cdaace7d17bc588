package evlaria.util.js

import app.text.format.JsArgFormatter
import com.squareup.duktape.Duktape
import evlaria.logging.BringgLog

/**
 * Runs the SDK's scripts in an embedded Duktape engine, created on first use. Where its native
 * library can't load (off-device), every call answers null.
 */
class DuktapeJsEvaluator : JavascriptEvaluator {

    private var duktape: Duktape? = null
    private var unavailable = false

    @Synchronized
    private fun engine(): Duktape? {
        if (duktape == null && !unavailable) {
            try {
                duktape = Duktape.create()
            } catch (e: Throwable) {
                unavailable = true
                BringgLog.error(TAG, "javascript engine unavailable: $e")
            }
        }
        return duktape
    }

    @Synchronized
    override fun callJsFunction(script: String, name: String, params: List<Any>, callback: ((String) -> Unit)?) {
        val engine = engine()
        if (engine == null) {
            callback?.invoke("null")
            return
        }
        val result = try {
            engine.evaluate(script)
            engine.evaluate("$name(${params.joinToString(separator = ",", transform = JsArgFormatter::format)})")?.toString()
        } catch (e: Exception) {
            BringgLog.error(TAG, "error calling $name: $e")
            null
        }
        callback?.invoke(result ?: "null")
    }

    @Synchronized
    override fun destroy() {
        duktape?.close()
        duktape = null
    }

    private companion object {
        const val TAG = "DuktapeJsEvaluator"
    }
}
