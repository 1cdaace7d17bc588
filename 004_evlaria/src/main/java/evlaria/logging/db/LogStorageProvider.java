/*
 * Supplies the log storage to use; callers ask it at each use.
 */
package evlaria.logging.db;

import androidx.annotation.NonNull;

public interface LogStorageProvider {
    @NonNull
    LogStorage getLogStorage();
}
