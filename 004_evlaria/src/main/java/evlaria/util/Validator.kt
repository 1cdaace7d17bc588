/*
 * Contract for checking a nullable value; ValidationFailure prefixes its message with "validation
 * failure".
 */
package evlaria.util

interface Validator<T> {
    fun validate(value: T?)

    class ValidationFailure(msg: String, t: Throwable? = null) : Exception("validation failure: $msg", t)
}
