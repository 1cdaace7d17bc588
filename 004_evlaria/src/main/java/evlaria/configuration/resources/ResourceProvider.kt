package evlaria.configuration.resources

/**
 * The merchant's text for a key, when it set one.
 */
interface ResourceProvider {
    fun getString(key: String): String?
}
