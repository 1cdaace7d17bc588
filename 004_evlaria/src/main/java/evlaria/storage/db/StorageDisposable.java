/*
 * Declares two ways to clear storage, one of which leaves logs out.
 */
package evlaria.storage.db;

public interface StorageDisposable {

    void clearStorage();
    void clearStorageWithoutLogs();
}
