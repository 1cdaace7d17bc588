package evlaria.configuration.resources

/**
 * Keeps the texts (translations) the merchant sets up to date.
 */
interface ResourceUpdater {
    /** Fetches the texts changed since the last fetch; failures go to errorLogger. */
    fun updateStrings(errorLogger: (Throwable) -> Unit)

    /** Forgets the fetched texts. */
    fun clearStrings()
}
