/*
 * Creates and restores the database password. createDbPassword builds a hex string with HMAC-SHA1,
 * encrypts it with the public key of the key store entry, saves the Base64 text in the key-value
 * store under EP and returns the plain hex. getDbPassword reads that saved text back and has the
 * KeyStoreCipher decrypt it. The KeyStoreCipher passed in has already made sure that the key pair
 * exists, so the certificate lookup in createDbPassword can find it.
 */
package evlaria.storage.db.encrypt;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import evlaria.logging.BringgLog;
import evlaria.storage.kvs.KeyValueStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

import org.jetbrains.annotations.Contract;

public class DBPasswordProvider {

    public static final String TAG = "DBPasswordProvider";
    public static final String EP = "KEY_STORE";
    public static final byte[] hexDigits = new byte[]{
            (byte) '0', (byte) '1', (byte) '2', (byte) '3',
            (byte) '4', (byte) '5', (byte) '6', (byte) '7',
            (byte) '8', (byte) '9', (byte) 'a', (byte) 'b',
            (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f'
    };
    /**
     * Used only for decryption, and its construction already ensured that the key store entry
     * exists.
     */
    public final @NonNull KeyStoreCipher keyStoreCipher;

    public DBPasswordProvider(@NonNull KeyStoreCipher keyStoreCipher) {
        this.keyStoreCipher = keyStoreCipher;
    }

    @NonNull
    public String getDbPassword(@NonNull KeyValueStorage kvs) throws KeyStoreCipher.KeyStoreEncryptDecryptException {
        try {
            String encryptedKey;
            // TextUtils.isEmpty treats a missing (null) value and an empty value the same way, so
            // both skip decryption.
            if (!TextUtils.isEmpty(encryptedKey = kvs.getString(EP))) {
                BringgLog.info(TAG, "db password restored, pass=" + encryptedKey);
                return keyStoreCipher.decrypt(encryptedKey);
            }
        } catch (Exception e) {
            BringgLog.nonFatal(TAG, "error generating db", e);
            // Only the checked decrypt exception or unchecked exceptions can reach this point, so
            // rethrowing keeps the declared throws clause valid.
            throw e;
        }
        // With nothing saved, the result is an empty string rather than null, and callers must
        // treat that as having no password yet.
        return "";
    }

    @NonNull
    public String createDbPassword(@NonNull KeyValueStorage kvs, long uniqueSeed) throws KeyStoreCipher.KeyStoreEncryptDecryptException {
        String encrypted;

        String hmacSHA1 = null;
        String key = "exampleSalt";

        SecretKey secretKey;
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("HmacSHA1");
            // A fresh random key is made on every call, so the same seed never gives the same hex
            // twice. The saved encrypted copy is the only way to get this password back later.
            secretKey = keyGen.generateKey();
            final Mac mac = Mac.getInstance(secretKey.getAlgorithm());
            mac.init(secretKey);
            // The seed is written twice and then followed by key, and the whole string is
            // reversed. For example, seed 12 gives "1212" plus key, reversed so that it ends in
            // "2121". The 20-byte MAC becomes 40 hex characters.
            hmacSHA1 = toHex(mac.doFinal(new StringBuilder(uniqueSeed+"" + uniqueSeed+ "" + key).reverse().toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // If this step fails, hmacSHA1 stays null and the write below throws. That error is
            // caught and thrown again as KeyStoreEncryptDecryptException.
            BringgLog.nonFatal(TAG, "error generating keystore", e);
        }

        // encrypt the password with the public key of the key store entry
        ByteArrayOutputStream outputStream = null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Only the public key is needed to encrypt, and KeyStoreCipher.decrypt later uses the
            // matching private key under the same alias.
            cipher.init(Cipher.ENCRYPT_MODE, keyStore.getCertificate("BringgKeyStorage").getPublicKey());
            outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
            cipherOutputStream.write(hmacSHA1.getBytes(StandardCharsets.UTF_8));
            cipherOutputStream.flush();
            // Closing the cipher stream runs the final RSA step. Without the close, the output
            // buffer would stay empty before toByteArray.
            cipherOutputStream.close();
            outputStream.flush();
            encrypted = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            String logTag = "KeyStoreCipher";
            BringgLog.nonFatal(logTag, "encryption error", e);
            throw new KeyStoreCipher.KeyStoreEncryptDecryptException(e);
        } finally {
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Saving happens only after encryption has worked, because every failure above throws
        // before this point.
        kvs.save(EP, encrypted);
        BringgLog.info(TAG, "db password created, pass=" + encrypted);
        // The caller gets the plain hex password, and only the encrypted form is kept in storage.
        return hmacSHA1;
    }

    /**
     * Turns each byte into two lowercase hex characters, high nibble first. For example, 0x0A
     * gives "0a" and -1 (0xff) gives "ff". Masking with 0xff stops negative bytes from giving a
     * negative array index.
     */
    @NonNull @Contract("_ -> new") public final String toHex(@NonNull byte[] bytes) {
        byte[] result = new byte[bytes.length*2];
        int resultIndex = 0;
        for (byte b : bytes) {
            int bint = b & 0xff;
            result[resultIndex++] = DBPasswordProvider.hexDigits[bint >>> 4];
            result[resultIndex++] = DBPasswordProvider.hexDigits[bint & 0xf];
        }
        return new String(result, StandardCharsets.UTF_8);
    }
}
