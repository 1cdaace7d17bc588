package evlaria.account;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.RequiresApi;

import evlaria.storage.kvs.KeyValueStorage;
import evlaria.util.CipherUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Password encryption backed by the Android keystore and gated on user authentication.
 */
public class KeyStoreUtils {

    /**
     * Creates an AES/CBC key in the Android keystore that requires recent user authentication,
     * encrypts the password with it and saves the encrypted data and its IV in the storage.
     *
     * @return true if encrypted data was stored, false if the user is not authenticated
     */
    @RequiresApi(api = 23)
    public static boolean encryptAndStorePassword(String keyAlias, String password, String passwordDataKey, String passwordEncryptionIvKey, KeyValueStorage keyValueStorage, OnUserNotAuthenticatedCallback callback) throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        // Set once key creation succeeds; a failure is thrown before encryption is attempted.
        SecretKey secretKey = null;
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The key can be used only within 10 seconds after the user authenticates; otherwise
            // encryption and decryption throw UserNotAuthenticatedException.
            keyGenerator.init(new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true) // This flag means the key is valid only when a fresh authorization was performed.
                    .setUserAuthenticationValidityDurationSeconds(10)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            secretKey = keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            Log.e("KeyStoreUtils", "Failed to create a symmetric key", e);
            throw new InvalidKeyException("Failed to create a symmetric key", e);
        }

        CipherUtils.EncryptionResult encryptionResult;
        try {
            encryptionResult = CipherUtils.encrypt(secretKey, password, "UTF-8", "AES/CBC/PKCS7Padding");
        } catch (UserNotAuthenticatedException e) {
            if (callback != null) {
                callback.onUserAuthenticationFailed();
            }
            return false;
        }

        // Ciphertext and IV are both needed for decryption and are stored Base64 under separate
        // keys; generating the key with the same alias again replaces the previous key.
        String encryptedPassword = Base64.encodeToString(encryptionResult.encryptedData, Base64.DEFAULT);
        keyValueStorage.save(passwordDataKey, encryptedPassword);
        keyValueStorage.save(passwordEncryptionIvKey, Base64.encodeToString(encryptionResult.encryptionIv, Base64.DEFAULT));
        // False also when the encoded ciphertext is empty.
        return !TextUtils.isEmpty(encryptedPassword);
    }

    /**
     * Reads the encrypted password and its IV from the storage and decrypts them with the keystore key.
     *
     * @return the decrypted password, or null if the user is not authenticated
     * @throws DataNotEncryptedException if no encrypted password is stored
     */
    @RequiresApi(api = 23)
    public static String decryptStoredPassword(String keyAlias, String passwordDataKey, String passwordEncryptionIvKey, KeyValueStorage keyValueStorage, OnUserNotAuthenticatedCallback callback) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, DataNotEncryptedException {
        String passwordEncodedData = keyValueStorage.getString(passwordDataKey);
        String passwordEncodedIv = keyValueStorage.getString(passwordEncryptionIvKey);
        // Both values must be present; one missing counts as no stored password.
        if (TextUtils.isEmpty(passwordEncodedData) || TextUtils.isEmpty(passwordEncodedIv)) {
            throw new DataNotEncryptedException();
        }
        byte[] passwordIv = Base64.decode(passwordEncodedIv, Base64.DEFAULT);
        byte[] passwordBytes = Base64.decode(passwordEncodedData, Base64.DEFAULT);

        SecretKey secretKey = CipherUtils.getSecretKey(keyAlias, "AndroidKeyStore");
        byte[] decryptedBytes;
        // Decrypting needs the same IV and transformation used when encrypting.
        try {
            decryptedBytes = CipherUtils.decrypt(secretKey, passwordBytes, passwordIv, "AES/CBC/PKCS7Padding");
        } catch (UserNotAuthenticatedException e) {
            if (callback != null) {
                callback.onUserAuthenticationFailed();
            }
            return null;
        }
        return new String(decryptedBytes, "UTF-8");
    }

    /**
     * Called when the keystore refuses the key because the user has not authenticated recently
     * enough.
     */
    public interface OnUserNotAuthenticatedCallback {
        void onUserAuthenticationFailed();
    }
}
