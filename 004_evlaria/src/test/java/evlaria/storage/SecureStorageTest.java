/*
 * Exercises BringgKeyValueStorage, DatabasePasswordProvider and LocalDB under Robolectric. setUp
 * installs FakeAndroidKeyStore first, so keystore-based code runs on the JVM and each test starts
 * with no keys. It then builds the storage with Runnable::run as its executor, so any work handed
 * to that executor runs inline. The tests check that values survive reopening the storage, that
 * clearing keeps the listed keys, that the database password is stored in a form other than itself
 * and read back, and that upgrading a database shaped as version 117 keeps its task rows.
 */
package evlaria.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import evlaria.storage.db.DBMigrationHandler;
import evlaria.storage.db.LocalDB;
import evlaria.storage.db.encrypt.DatabasePasswordProvider;
import evlaria.storage.kvs.BringgKeyValueStorage;
import evlaria.storage.kvs.KeyValueStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * The key-value storage and the encrypted database password kept in it.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private KeyValueStorage kvs;

    @Before
    public void setUp() {
        // This must come before any storage or password provider is built, and it also drops key
        // pairs left by earlier tests.
        FakeAndroidKeyStore.install();
        // Running submitted work inline means values are written before the next line reads them.
        kvs = new BringgKeyValueStorage(context, Runnable::run);
    }

    @Test
    public void valuesRoundTripAndClearingKeepsTheExcludedKeys() {
        Map<String, Object> user = new HashMap<>();
        user.put("userId", 42L);
        user.put("email", "driver@example.com");
        kvs.saveMap(user);
        kvs.save("db_migated", true);
        kvs.save("completed_tasks", 3);

        // A second instance over the same context shows the values were persisted, not just held
        // by kvs.
        KeyValueStorage reopened = new BringgKeyValueStorage(context, Runnable::run);
        assertEquals(42L, reopened.getLong("userId"));
        assertEquals("driver@example.com", reopened.getString("email"));
        assertTrue(reopened.getBoolean("db_migated", false));
        assertEquals(3, reopened.getInt("completed_tasks"));
        assertEquals("", reopened.getString("missing"));

        // Clearing through one instance and reading through the other shows both use the same
        // backing store: "email" survives and "userId" is gone.
        reopened.clearWithExclusions("email");
        assertEquals("driver@example.com", kvs.getString("email"));
        assertFalse(kvs.contains("userId"));
    }

    @Test
    public void databasePasswordIsStoredEncryptedAndRestored() throws Exception {
        DatabasePasswordProvider provider = new DatabasePasswordProvider(context, kvs);
        // Before createPassword, no password is known for user 42.
        assertEquals("", provider.getPassword(42));

        String password = provider.createPassword(42);
        // A created password is 40 characters long.
        assertEquals(40, password.length());
        // the stored form is the keystore-encrypted one, not the password
        assertNotEquals(password, kvs.getString("KEY_STORE"));
        // Something was written under "KEY_STORE", and it differs from the plain password.
        assertFalse(kvs.getString("KEY_STORE").isEmpty());

        // A fresh provider returns the same password, so it is recovered from what kvs holds, not
        // from the first provider's memory.
        assertEquals(password, new DatabasePasswordProvider(context, kvs).getPassword(42));
    }

    @Test
    public void anUpgradeFromVersion117KeepsTheStoredTasks() {
        // This handler always reports the migration as done and records nothing. Both LocalDB
        // instances share it.
        DBMigrationHandler migration = new DBMigrationHandler() {
            @Override
            public boolean migrated() {
                return true;
            }

            @Override
            public void markAsMigrated() {
            }
        };
        // The database is opened at version 117 and then reshaped by hand to the schema that
        // version had.
        LocalDB old = new LocalDB(context, 117, migration);
        // "pw" is the SQLCipher password, and the reopen at the current version must use the same
        // one.
        SQLiteDatabase db = old.getWritableDatabase("pw");
        // as version 117 left them: server_json still in the task tables, no read_at in Messages
        for (String table : new String[]{"Tasks", "wayPoints", "Task_Inventory"}) {
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN server_json TEXT");
        }
        db.execSQL("DROP TABLE Messages");
        db.execSQL("CREATE TABLE Messages(id INTEGER PRIMARY KEY AUTOINCREMENT,message TEXT NOT NULL,created_at TEXT NOT NULL,author TEXT)");
        db.execSQL("INSERT INTO Tasks(id,external_id,title,address) VALUES(100,'PKG-100','Task 100','1 Main St')");
        // Closing lets the next LocalDB open the file anew, which runs the upgrade from 117 to
        // LocalDB.getVersion().
        old.close();

        SQLiteDatabase upgraded = new LocalDB(context, LocalDB.getVersion(), migration).getWritableDatabase("pw");
        // The row inserted under the old schema must still be readable after the upgrade.
        try (Cursor cursor = upgraded.rawQuery("SELECT title FROM Tasks WHERE id=100", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Task 100", cursor.getString(0));
        }
    }
}
