package de.prinonor.powerfolder.pro.loader;

import de.prinonor.powerfolder.util.Convert;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Primitives of the license key check in LicenseKeyFactory: the payload cipher, the signature
 * digest and the hash that binds a key to its email. Keys are issued elsewhere; nothing here
 * creates or signs one. The maker's secret can't be had: the cipher's keystream comes from a
 * secret made at random when this class loads, which exists nowhere else, so no key made outside
 * this process validates.
 */
final class LicenseCrypto {

    private static final byte[] KEYSTREAM_SECRET = new byte[32];

    static {
        new SecureRandom().nextBytes(KEYSTREAM_SECRET);
    }

    private LicenseCrypto() {
    }

    /**
     * XORs the data with a SHA-256 counter keystream of the secret. Symmetric: applied twice it
     * gives the input back, and the length is kept.
     */
    static byte[] crypt(byte[] data) {
        MessageDigest sha = getDigest("SHA-256");
        byte[] out = new byte[data.length];
        byte[] block = null;
        for (int i = 0; i < data.length; i++) {
            int pos = i % 32;
            if (pos == 0) {
                sha.update(KEYSTREAM_SECRET);
                sha.update(Integer.toString(i / 32).getBytes(Convert.UTF8));
                block = sha.digest();
            }
            out[i] = (byte) (data[i] ^ block[pos]);
        }
        return out;
    }

    /**
     * MD5 of the data: 16 bytes, which Base64 writes as the 24 characters of
     * LicenseKeyFactory.SIGNATURE_LENGTH.
     */
    static byte[] digest(byte[] data) {
        return getDigest("MD5").digest(data);
    }

    /** Hex SHA-256 of the UTF-8 text. */
    static String hash(String text) {
        StringBuilder hex = new StringBuilder(64);
        for (byte b : getDigest("SHA-256").digest(text.getBytes(Convert.UTF8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static MessageDigest getDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algorithm + " not available", e);
        }
    }
}
