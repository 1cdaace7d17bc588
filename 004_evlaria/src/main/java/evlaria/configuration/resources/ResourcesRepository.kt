/*
 * Keeps the merchant's texts as one JSON object string in the key-value storage, with a
 * last-updated value under a second key. updateStrings fetches the changes since that value on the
 * network executor and merges them in. getString looks up a single key, and clearStrings removes
 * both entries.
 */
package evlaria.configuration.resources

import android.content.Context
import app.config.resources.ResourcesSaveRunnable
import evlaria.connection.http.api.ApiManager
import evlaria.storage.kvs.KeyValueStorage
import evlaria.util.Executors
import org.json.JSONObject

/**
 * The merchant's texts (translations), fetched from the server and kept in the key-value storage.
 */
class ResourcesRepository(
    private val context: Context,
    private val executors: Executors,
    @JvmField val storage: KeyValueStorage,
    private val api: ApiManager
) : ResourceUpdater, ResourceProvider {

    val stringsTranslationsKey: String = "strings_translations"
    val lastUpdatedStringsKey: String = "strings_last_updated"

    override fun updateStrings(errorLogger: (Throwable) -> Unit) {
        executors.network().execute {
            try {
                // When the stored last-updated value is empty, getStringsTranslations asks for
                // every text.
                val response = api.getStringsTranslations(storage.getString(lastUpdatedStringsKey))
                    ?: throw IllegalStateException("no translations from the server")
                val translations = response.optJSONObject("translations") ?: JSONObject()
                // New texts overwrite keys of the same name and keep the rest: stored
                // {"a":"x","b":"y"} plus {"b":"z"} gives {"a":"x","b":"z"}.
                val merged = JSONObject(storage.getString(stringsTranslationsKey).ifEmpty { "{}" })
                translations.keys().forEach { merged.put(it, translations.get(it)) }
                executors.disk().execute(ResourcesSaveRunnable(this, merged, response.optString("updated_at")))
            } catch (e: Exception) {
                errorLogger(e)
            }
        }
    }

    override fun clearStrings() {
        storage.remove(stringsTranslationsKey)
        storage.remove(lastUpdatedStringsKey)
    }

    override fun getString(key: String): String? {
        val json = storage.getString(stringsTranslationsKey)
        if (json.isEmpty()) return null
        // An empty text counts as unset, so the method returns null.
        return JSONObject(json).optString(key).takeIf { it.isNotEmpty() }
    }
}
