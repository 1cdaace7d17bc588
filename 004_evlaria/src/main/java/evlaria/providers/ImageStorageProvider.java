/*
 * Supplies the ImageStorage, which is declared never to be null.
 */
package evlaria.providers;

import androidx.annotation.NonNull;

import evlaria.actions.ImageStorage;

public interface ImageStorageProvider {
    @NonNull
    ImageStorage getImageStorage();
}
