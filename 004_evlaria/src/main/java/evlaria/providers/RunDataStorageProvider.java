/*
 * Supplies the RunDataProvider, which is declared never to be null.
 */
package evlaria.providers;

import androidx.annotation.NonNull;

import evlaria.content.RunDataProvider;

public interface RunDataStorageProvider {
    @NonNull
    RunDataProvider getRunDataProvider();
}
