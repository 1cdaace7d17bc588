/*
 * Gives access to the DepositStorage, which is declared never to be null.
 */
package evlaria.providers;

import androidx.annotation.NonNull;

import evlaria.storage.db.DepositStorage;

public interface DepositStorageProvider {
    @NonNull
    DepositStorage getDepositStorage();
}
