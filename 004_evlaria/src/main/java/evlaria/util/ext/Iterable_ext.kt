/*
 * In toMapBy, a later element with a duplicate key overwrites the earlier one. replace builds a
 * new list, swapping each matching item for newValue.
 */
package evlaria.util.ext

inline fun <K, V> Iterable<V>.toMapBy(keySelector: (V) -> K): Map<K, V> {
    val aMap = mutableMapOf<K, V>()
    for (element in this) {
        val key = keySelector(element)
        aMap[key] = element
    }

    return aMap
}

fun <T> Collection<T>.replace(newValue: T, block: (T) -> Boolean): List<T> {
    val result: MutableList<T> = ArrayList<T>(size)
    for (item in this)
        result.add(if (block(item)) newValue else item)
    return result
}
