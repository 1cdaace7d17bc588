/*
 * Hands out a SecuredStorage that is never declared null.
 */
package evlaria.storage.db;

import androidx.annotation.NonNull;

public interface SecuredStorageProvider {

    @NonNull SecuredStorage getStorage();
}
