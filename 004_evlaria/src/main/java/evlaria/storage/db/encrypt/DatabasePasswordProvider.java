package evlaria.storage.db.encrypt;

import android.content.Context;

import androidx.annotation.NonNull;

import evlaria.storage.kvs.KeyValueStorage;

/**
 * The password of a user's encrypted database: made once, kept encrypted with the keystore key.
 */
public class DatabasePasswordProvider {
    @NonNull
    private final Context context;
    @NonNull
    private final KeyValueStorage keyValueStorage;
    private DBPasswordProvider passwordProvider;

    public DatabasePasswordProvider(@NonNull Context context, @NonNull KeyValueStorage keyValueStorage) {
        this.context = context;
        this.keyValueStorage = keyValueStorage;
    }

    @NonNull
    private synchronized DBPasswordProvider provider() throws KeyStoreCipher.KeyStoreEncryptDecryptException {
        if (passwordProvider == null) passwordProvider = new DBPasswordProvider(new KeyStoreCipher(context));
        return passwordProvider;
    }

    /** The stored password, or "" when none was made yet. */
    @NonNull
    public String getPassword(long userId) throws KeyStoreCipher.KeyStoreEncryptDecryptException {
        return provider().getDbPassword(keyValueStorage);
    }

    /** Makes and stores a new password, seeded by the user's id. */
    @NonNull
    public String createPassword(long userId) throws KeyStoreCipher.KeyStoreEncryptDecryptException {
        return provider().createDbPassword(keyValueStorage, userId);
    }
}
