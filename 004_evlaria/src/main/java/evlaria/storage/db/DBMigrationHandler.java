/*
 * Tracks one migration flag: migrated reads it and markAsMigrated sets it.
 */
package evlaria.storage.db;

public interface DBMigrationHandler {

    boolean migrated();

    void markAsMigrated();
}
