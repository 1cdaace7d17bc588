/*
 * An id is valid only when it is non-null and positive as a Long.
 */
package evlaria.util.ext

fun Number?.isValidId() = this != null && toLong() > 0L

fun Number?.isNotValidId() = this.isValidId().not()
