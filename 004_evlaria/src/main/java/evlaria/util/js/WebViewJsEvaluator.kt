/*
 * Runs JavaScript in a hidden WebView that is created on first use. callJsFunction evaluates the
 * script first, and only inside that evaluation's callback evaluates a call built from the
 * function name and formatted arguments, handing its result to the optional callback.
 * formattedParams keeps the latest call's arguments so that logged console messages can show them.
 */
package evlaria.util.js

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.text.format.JsArgFormatter
import evlaria.logging.BringgLog
import java.util.concurrent.Executor

@SuppressLint("SetJavaScriptEnabled")
class WebViewJsEvaluator(
        context: Context,
        private val executor: Executor
) : JavascriptEvaluator {

    /**
     * Built from the application context rather than the given context; never drawn.
     */
    private val webViewLazy = lazy {
        WebView(context.applicationContext).apply {
            settings.javaScriptEnabled = true  //required for Javascript Evaluator to work
            setWillNotDraw(true) //causes onDraw() to not be called
            webChromeClient = ConsoleLogChromeClient()
        }
    }

    /**
     * Overwritten by every call, so it holds only the most recent call's arguments.
     */
    private var formattedParams: String? = null

    /** formats a function name and a list of objects in a call format and saves the formatted parameters*/
    private fun formatJsFunctionCall(functionName: String, params: List<Any>) =
            formattedParams
                    .also { formattedParams = params.joinToString(separator = ",", transform = JsArgFormatter::format) }
                    .let { "$functionName($formattedParams)" }

    override fun callJsFunction(
            script: String,
            name: String,
            params: List<Any>,
            callback: ((String) -> Unit)?
    ) {
        // The script's own result is ignored; when callback is null, no ValueCallback is passed.
        webView.evaluateJavascript(script, { _ ->
            webView.evaluateJavascript(formatJsFunctionCall(name, params), callback?.let {callback -> ValueCallback<String> { callback(it) } })
        })
    }

    override fun destroy() {
        webView.run {
            stopLoading()
            clearHistory()
            removeAllViews()
            destroyDrawingCache()
            destroy()
        }
    }

    /**
     * Reading this property creates the WebView if it does not exist yet.
     */
    internal val webView by webViewLazy

    private inner class ConsoleLogChromeClient : WebChromeClient() { //logs javascript console messages

        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            // Every console message is logged at error level, whatever its own level.
            BringgLog.error(TAG, "${consoleMessage.message()} -- From line ${consoleMessage.lineNumber()} of ${consoleMessage.sourceId()}, message=${consoleMessage}, params=$formattedParams")
            return super.onConsoleMessage(consoleMessage)
        }
    }
}

private val TAG = WebViewJsEvaluator::class.java.simpleName
