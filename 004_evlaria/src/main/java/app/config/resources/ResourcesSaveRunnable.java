/*
 * Persists string translations and their last-updated stamp into the repository's storage under
 * keys the repository supplies. The translations are saved first as JSON text, then the stamp, in
 * that order on each run.
 */
package app.config.resources;

import evlaria.configuration.resources.ResourcesRepository;

import org.json.JSONObject;

public final class ResourcesSaveRunnable implements Runnable {
    public final ResourcesRepository repository;
    public final JSONObject translationsJson;
    public final String lastUpdatedStamp;

    public ResourcesSaveRunnable(ResourcesRepository resourcesRepository, JSONObject translationsJson, String lastUpdatedStamp) {
        this.repository = resourcesRepository;
        this.translationsJson = translationsJson;
        this.lastUpdatedStamp = lastUpdatedStamp;
    }

    @Override
    public final void run() {
        // toString serializes the whole JSON object so storage receives plain text.
        this.repository.storage.save(this.repository.getStringsTranslationsKey(), this.translationsJson.toString());
        this.repository.storage.save(this.repository.getLastUpdatedStringsKey(), this.lastUpdatedStamp);
    }
}
