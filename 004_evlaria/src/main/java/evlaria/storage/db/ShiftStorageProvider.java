/*
 * Hands out a ShiftStorage, which may be null, so callers must check it.
 */
package evlaria.storage.db;

import androidx.annotation.Nullable;

import evlaria.shift.ShiftStorage;

public interface ShiftStorageProvider {

    @Nullable ShiftStorage getStorage();
}
