/*
 * Package-private RSA helpers: parse an X.509-encoded public key, encrypt a string, and decrypt
 * one cipher block, each building a fresh Cipher for "RSA" with the provider's default mode and
 * padding. Key parsing and decryption wrap any failure in CryptoException, while encryption logs
 * it and returns null.
 */
package in.verse.ipayy.crypto;

import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

public class EncryptionUtils {

	private static final Logger logger = Logger
			.getLogger(EncryptionUtils.class.getName());

	private static final String ENCRYPTION_ALGORITHM = "RSA";

	private static final String ENCRYPTION_PROVIDER = "SunRsaSign";

	/**
	 * Returns Public Key
	 * 
	 * @return {@link PublicKey}
	 */
	static PublicKey getPublicKey(byte[] keyBytes) throws CryptoException {
		PublicKey key = null;
		try {
			// Naming the SunRsaSign provider means a runtime without it fails here too, and that
			// failure is wrapped like a malformed key.
			key = KeyFactory.getInstance(ENCRYPTION_ALGORITHM,
					ENCRYPTION_PROVIDER).generatePublic(
					new X509EncodedKeySpec(keyBytes));
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Could not read PublicKey", t);
			throw new CryptoException(t);
		}
		return key;
	}

	static byte[] encrypt(String plainText, Key publicKey) {
		byte[] encryptedData = null;
		try {
			Cipher rsaCipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
			rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);

			// getBytes() uses the platform default charset, which decrypt mirrors when it rebuilds
			// the String.
			encryptedData = rsaCipher.doFinal(plainText.getBytes());
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return encryptedData;
	}

	static String decrypt(byte[] cipherText, Key publicKey) throws CryptoException {
		byte[] decryptedData = null;
		try {
			Cipher rsaCipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
			rsaCipher.init(Cipher.DECRYPT_MODE, publicKey);

			decryptedData = rsaCipher.doFinal(cipherText);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw new CryptoException(e);
		}
		return new String(decryptedData);
	}

}
