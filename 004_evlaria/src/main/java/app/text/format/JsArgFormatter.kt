/*
 * Formats values as JavaScript literal arguments. Strings become escaped single-quoted literals,
 * and anything else becomes its toString form.
 */
package app.text.format

internal object JsArgFormatter : (Any) -> Any {

    override fun invoke(arg: Any): Any {
        return if (arg is String) {
            "'${arg.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")}'"
        } else {
            arg.toString()
        }
    }


    /**
     * Returns the same text as invoke, typed as String.
     */
    fun format(arg: Any): String = invoke(arg).toString()
}
