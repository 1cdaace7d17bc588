/*
 * List helpers: a non-empty-only callback that returns the list, and front insertion.
 */
package evlaria.util

internal inline fun <T> List<T>.ifNotEmpty(block: (list: List<T>) -> Unit): List<T> {
    if (this.isNotEmpty()) {
        block(this)
    }

    return this
}

internal fun <T> MutableList<T>.prepend(item: T) {
    add(0, item)
}
