/*
 * Contract for loading a script, calling one of its functions, and releasing resources.
 */
package evlaria.util.js

interface JavascriptEvaluator {

    fun callJsFunction(
        script: String,
        name: String,
        params: List<Any> = listOf(),
        callback: ((String) -> Unit)? = null
    )

    fun destroy()
}
