/*
 * Decrypts Base64 text with the private RSA key of the Android key store entry. Its constructor
 * creates a SecuredKeysProvider, which generates the key pair if it is missing, so the key exists
 * before any decrypt call. Every failure, whether in setup or in decryption, is logged and thrown
 * again as KeyStoreEncryptDecryptException.
 */
package evlaria.storage.db.encrypt;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;

import evlaria.logging.BringgLog;
import evlaria.util.Streams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class KeyStoreCipher {

    public final SecuredKeysProvider keysProvider;

    public KeyStoreCipher(@NonNull Context context) throws KeyStoreEncryptDecryptException {
        try {
            keysProvider = new SecuredKeysProvider(context);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException |
                IOException | InvalidAlgorithmParameterException | NoSuchProviderException e) {
            String logTag = "KeyStoreCipher";
            BringgLog.nonFatal(logTag, "error creating cipher", e);
            // Each of the six key store setup exceptions is wrapped the same way, so callers
            // handle one checked type.
            throw new KeyStoreEncryptDecryptException(e);
        }
    }

    @NonNull
    public String decrypt(@NonNull String encrypted) throws KeyStoreEncryptDecryptException {
        CipherInputStream cipherInputStream = null;
        try {
            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Android key store entries take a null password, and this alias must match the one
            // SecuredKeysProvider creates.
            output.init(Cipher.DECRYPT_MODE, keyStore.getKey("BringgKeyStorage", null));
            cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(Base64.decode(encrypted, Base64.DEFAULT)), output);
            // Reading the stream to its end runs the RSA decryption. The bytes are then read as
            // UTF-8, matching how createDbPassword encoded the hex before encrypting it.
            byte intArray[] = Streams.toByteArray(cipherInputStream);
            return new String(intArray, 0, intArray.length, StandardCharsets.UTF_8);
        } catch (Exception e) {
            String logTag = "KeyStoreCipher";
            BringgLog.nonFatal(logTag, "decryption error, data=" + encrypted, e);
            throw new KeyStoreEncryptDecryptException(e);
        } finally {
            if (null != cipherInputStream) {
                try {
                    cipherInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Passing the cause to super would make the message the cause's toString text, so the cause's
     * own message is kept and returned when it is not null.
     */
    public static class KeyStoreEncryptDecryptException extends Exception {

        public final String message;

        public KeyStoreEncryptDecryptException(Exception e) {
            super(e);
            this.message = e.getMessage();
        }

        @Override public String getMessage() {
            if (message != null)
                return message;
            return super.getMessage();
        }
    }
}
