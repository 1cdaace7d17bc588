package evlaria.util.event

open class Event<T>(private val content: T) {

    /**
     * Returns the content and prevents its use again.
     */
    val contentIfNotHandled: T?
        get() = if (handled) {
            null
        } else {
            // The flag is set before returning, so this getter yields the content once and null
            // afterwards.
            handled = true
            content
        }

    /**
     * Returns the content, even if it's already been handled.
     */
    fun peekContent(): T = content

    val hasBeenHandled: Boolean
        get() = handled

    private var handled = false
}
