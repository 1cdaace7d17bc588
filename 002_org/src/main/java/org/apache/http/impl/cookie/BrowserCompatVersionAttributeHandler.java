/*
 * Handles the Version attribute of cookies. parse turns the attribute text into an integer version
 * on the SetCookie, and getAttributeName reports the attribute name. The error messages and the
 * name come from stringTable, which the static initializer fills after intConstants, because the
 * decoding helpers and the table's size and indices depend on those integers. parse tolerates a
 * non-numeric value by storing the starting default version instead of failing; only a null value
 * is rejected.
 */
package org.apache.http.impl.cookie;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.annotation.Contract;
import org.apache.http.annotation.ThreadingBehavior;
import org.apache.http.cookie.CommonCookieAttributeHandler;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.cookie.SetCookie;
import org.apache.http.util.Args;

/**
 * "Version" cookie attribute handler for BrowserCompat cookie spec.
 */
@Deprecated
@Contract(threading = ThreadingBehavior.IMMUTABLE)
public class BrowserCompatVersionAttributeHandler extends
        AbstractCookieAttributeHandler implements CommonCookieAttributeHandler {
      
	private static int[] intConstants;

    private static String[] stringTable;

    static {
        // intConstants must be filled before initStringTable, which uses them to size and index
        // the table and to configure the ciphers.
        initIntConstants();
        initStringTable();
    }

    private static void initIntConstants() {
        intConstants = new int[5];
        intConstants[0] = (0x78 ^ 0x2A) & ~(0x5 ^ 0x57);
        intConstants[1] = " ".length();
        intConstants[2] = "  ".length();
        intConstants[3] = "   ".length();
        intConstants[4] = 0x3F ^ 0x49 ^ (0x13 ^ 0x6D);
    }

    private static void initStringTable() {
        // The entries at intConstants[0], [1] and [2] serve as the null-cookie message, the
        // null-value message and the attribute name. Each is built by a different helper and is
        // null if that helper fails.
        stringTable = new String[intConstants[3]];
        stringTable[intConstants[0]] = decryptBase64(
                "", "");
        stringTable[intConstants[1]] = desDecrypt(
                "", "");
        stringTable[intConstants[2]] = xorDecode(
                "", "");
    }

    /**
     * Base64-decodes src, then XORs each character with a key character, cycling through the key
     * by index modulo the key length.
     */
    private static String xorDecode(String src, String key) {
        src = new String(Base64.getDecoder().decode(src.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder sb = new StringBuilder();
        final char[] keyChars = key.toCharArray();
        int k = intConstants[0];
        char[] cs;
        for (int length = (cs = src.toCharArray())
                .length, i = intConstants[0]; lessThan(i, length); i++) {
            final char c = cs[i];
            sb.append((char) (c ^ keyChars[k % keyChars.length]));
            "".length();
            ++k;
            "".length();
            if (" ".length() <= 0) {
                return null;
            }
        }
        return String.valueOf(sb);
    }

    /**
     * Builds a DES key from the first intConstants[4] bytes of the key's digest and decrypts the
     * Base64 input; any failure is printed and yields null.
     */
    private static String desDecrypt(final String src, final String key) {
        try {
            final SecretKeySpec k5 = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), intConstants[4]), "DES");
            final Cipher cipher = Cipher.getInstance("DES");
            cipher.init(intConstants[2], k5);
            return new String(cipher.doFinal(Base64.getDecoder().decode(src.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike desDecrypt, it uses the whole digest as key material and takes the key and cipher
     * algorithms from string literals; it shares the print-and-return-null failure path.
     */
    private static String decryptBase64(final String src, final String key) {
        try {
            final SecretKeySpec k = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
            final Cipher cipher = Cipher.getInstance("");
            cipher.init(intConstants[2], k);
            return new String(cipher.doFinal(Base64.getDecoder().decode(src.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void parse(final SetCookie cookie, final String value)
            throws MalformedCookieException {
        // A null cookie is rejected by Args.notNull, using the message from the table.
        Args.notNull(cookie, stringTable[intConstants[0]]);
        "".length();
        // A missing value is an error, unlike an unparsable one.
        if (isNull(value)) {
            throw new MalformedCookieException(stringTable[intConstants[1]]);
        }
        // This starting value is also the version recorded when parsing fails.
        int version = intConstants[0];
        try {
            // For example "1" gives 1, while "abc", "1.0" or " 1" throw NumberFormatException and
            // the default is kept.
            version = Integer.parseInt(value);
        } catch (final NumberFormatException e) {
            // An unparsable version is stored as the default version
            cookie.setVersion(version);
            return;
        }
        "".length();
        if (" ".length() == "   ".length()) {
            return;
        }
        // The parsed number is stored without a range check, so negative values such as "-1" pass
        // through.
        cookie.setVersion(version);
    }
    
    private static boolean isNull(final Object o) {
        return o == null;
    }
    
    @Override
    public String getAttributeName() {
        // Returns the table entry at intConstants[2], which is null if its decoding failed.
        return stringTable[intConstants[2]];
    }

    private static boolean lessThan(final int n, final int n2) {
        return n < n2;
    }
}
