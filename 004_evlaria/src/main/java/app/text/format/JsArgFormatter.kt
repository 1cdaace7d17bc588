package app.text.format

internal object JsArgFormatter : (Any) -> Any {

    override fun invoke(p1: Any): Any {
        // Strings become quoted literals, e.g. it's -> 'it\'s'; others use toString().
        val param = if (p1 is String) {
            "'${p1.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")}'"
        } else {
            p1.toString()
        }
        return param
    }


    fun format(arg: Any): String = invoke(arg).toString()
}
