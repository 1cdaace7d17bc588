/*
 * Wraps javax.crypto around a key kept in a key store. getSecretKey looks the key up by alias,
 * encrypt turns text into cipher bytes and returns them with the IV the cipher chose, and decrypt
 * needs that same IV back with the same key and transformation. The caller keeps both arrays of an
 * EncryptionResult together, since the data cannot be read without its IV.
 */
package evlaria.util;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Symmetric encryption with a key from a key store; the cipher picks the IV, which is kept with the data.
 */
public final class CipherUtils {
    private CipherUtils() {
    }

    /**
     * The fields take the given arrays as they are, without copying them.
     */
    public static final class EncryptionResult {
        @NonNull
        public final byte[] encryptedData;
        @NonNull
        public final byte[] encryptionIv;

        public EncryptionResult(@NonNull byte[] encryptedData, @NonNull byte[] encryptionIv) {
            this.encryptedData = encryptedData;
            this.encryptionIv = encryptionIv;
        }
    }

    @NonNull
    public static EncryptionResult encrypt(SecretKey key, @NonNull String text, @NonNull String charset, @NonNull String transformation)
            throws UnsupportedEncodingException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance(transformation);
        // Init without parameters lets the provider pick a fresh IV for modes that use one, and
        // getIV then reads it.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // decrypt returns raw bytes, so the caller must decode them with this same charset.
        byte[] data = cipher.doFinal(text.getBytes(charset));
        return new EncryptionResult(data, cipher.getIV());
    }

    @NonNull
    public static byte[] decrypt(SecretKey key, @NonNull byte[] data, @NonNull byte[] iv, @NonNull String transformation)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance(transformation);
        // The IV is passed as an IvParameterSpec, so the transformation must be one that accepts
        // an IV parameter.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /** The secret key stored under the alias in the named key store, or null. */
    public static SecretKey getSecretKey(@NonNull String alias, @NonNull String keyStoreType)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException {
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // load(null) opens the store without an input stream. getKey gives null when the alias has
        // no entry.
        keyStore.load(null);
        return (SecretKey) keyStore.getKey(alias, null);
    }
}
