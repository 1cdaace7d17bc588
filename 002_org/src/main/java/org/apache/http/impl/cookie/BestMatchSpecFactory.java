/*
 * Supplies BestMatchSpec cookie specs through two factory interfaces. create hands every caller
 * the one spec built in the constructor, while newInstance builds a fresh spec from HttpParams on
 * each call. The static initializer fills intConstants first and then stringTable, because the
 * table's decoding helpers use those integers for sizes and indices. newInstance reads its
 * parameter names from that table. xorDecode and desDecrypt turn Base64 input into strings, and
 * lessThan and isNotNull wrap plain comparisons.
 */
package org.apache.http.impl.cookie;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.annotation.Contract;
import org.apache.http.annotation.ThreadingBehavior;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * {@link CookieSpec} factory implementation.
 */
@Deprecated
@Contract(threading = ThreadingBehavior.IMMUTABLE)
public class BestMatchSpecFactory implements CookieSpecProvider, CookieSpecFactory {
	
    /**
     * Built once per factory and returned unchanged by create, so all contexts share one spec;
     * this matches the IMMUTABLE threading contract declared on the class.
     */
    private final CookieSpec cookieSpec;

    public BestMatchSpecFactory(final String[] datepatterns, final boolean oneHeader) {
        super();
        this.cookieSpec = new BestMatchSpec(datepatterns, oneHeader);
    }

    public BestMatchSpecFactory() {
        // Passes null date patterns and single-header mode off through to BestMatchSpec.
        this(null, false);
    }

    @SuppressWarnings("deprecation")
	@Override
    public CookieSpec create(final HttpContext context) {
        // The context is ignored, and the same instance comes back on each call.
        return cookieSpec;
    }

    @SuppressWarnings("deprecation")
	@Override
    public CookieSpec newInstance(final HttpParams params) {
    	// Null params skips all lookups and yields a BestMatchSpec with its no-argument defaults.
    	if (isNotNull(params)) {
            String[] patterns = null;
            // The value under this key is cast to Collection, so a value of any other type throws
            // ClassCastException; an absent key leaves patterns null.
            final Collection<?> param = (Collection<?>) params.getParameter(stringTable[intConstants[0]]);
            if (isNotNull(param)) {
                patterns = new String[param.size()];
                // toArray fills the presized array with each collection element; a non-String
                // element causes ArrayStoreException.
                patterns = param.toArray(patterns);
            }
            // Falls back to intConstants[0] != 0 when the boolean parameter is missing.
            final boolean singleHeader = params.getBooleanParameter(stringTable[intConstants[1]], intConstants[0] != 0);
            return new BestMatchSpec(patterns, singleHeader);
        }
        return new BestMatchSpec();
    }

    private static int[] intConstants;


    private static String[] stringTable;


    static {
        // Order matters: initStringTable reads intConstants for its array size, indices and cipher
        // settings, so the integers must exist first.
        initIntConstants();
        initStringTable();
    }

    private static void initIntConstants() {
        intConstants = new int[4];
        intConstants[0] = (0xB8 ^ 0x99 ^ (0x7D ^ 0x68))
                & (0xEF ^ 0x87 ^ (0x77 ^ 0x2B) ^ -" ".length());
        intConstants[1] = " ".length();
        intConstants[2] = "  ".length();
        intConstants[3] = 0x71 ^ 0x54 ^ (0x95 ^ 0xB8);
    }

    /**
     * Base64-decodes src as UTF-8 text, then XORs each character with the key character at
     * position k modulo the key length, so the key repeats; with a two-character key, successive
     * characters alternate between the two key characters.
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
     * Hashes the key with MessageDigest, keeps the first intConstants[3] bytes of the digest as a
     * DES key, and decrypts the Base64-decoded src, returning the plaintext as UTF-8. Any
     * exception, such as a bad algorithm name, key or padding, is printed and turns into null.
     */
    private static String desDecrypt(final String src, final String key) {
        try {
            final SecretKeySpec k5 = new SecretKeySpec(Arrays.copyOf(MessageDigest
                    .getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)),
                    intConstants[3]), "DES");
            final Cipher cipher = Cipher.getInstance("DES");
            // Mode value 2 is Cipher.DECRYPT_MODE.
            cipher.init(intConstants[2], k5);
            return new String(cipher.doFinal(Base64.getDecoder().decode(src.getBytes(StandardCharsets.UTF_8))),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The table holds intConstants[2] entries, one from each decoding helper; a helper that fails
     * leaves its entry null.
     */
    private static void initStringTable() {
        stringTable = new String[intConstants[2]];
        stringTable[intConstants[0]] = xorDecode(
                "", "");
        stringTable[intConstants[1]] = desDecrypt(
                "", "");
    }

    private static boolean lessThan(final int n, final int n2) {
        return n < n2;
    }

    private static boolean isNotNull(final Object o) {
        return o != null;
    }
}
