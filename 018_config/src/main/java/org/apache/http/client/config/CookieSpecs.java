/*
 * Exposes seven cookie-spec names as public string constants, two of them deprecated, all filled
 * once at class load. The static initializer fills a nine-slot index table, builds the name array
 * through the same three decoders used for the auth scheme names, and copies slots into the
 * constants. Everything after initIndexes reads that table, so the call order in the initializer
 * is required. The DES and Cipher decoders print the failure and return null instead of throwing.
 */
package org.apache.http.client.config;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CookieSpecs {

    /**
     * Deprecated, but still assigned by the static initializer like the other constants.
     */
    @Deprecated
    public static final String BEST_MATCH;

    @Deprecated
    public static final String BROWSER_COMPATIBILITY;

    public static final String STANDARD_STRICT;

    public static final String IGNORE_COOKIES;

    public static final String STANDARD;

    /**
     * Decoded names, sized by INDEXES[7] and addressed only through INDEXES values.
     */
    private static String[] NAMES;

    /**
     * Shared by every method; here INDEXES[8], not INDEXES[7], holds the DES key length.
     */
    private static int[] INDEXES;

    public static final String NETSCAPE;

    public static final String DEFAULT;

    static {
        // The index table comes first, then the names, then the constants; any other order reads a
        // null array.
        initIndexes();
        initNames();
        // Each constant takes the slot that initNames wrote with the decoder chosen for it.
        STANDARD_STRICT = NAMES[INDEXES[0]];
        IGNORE_COOKIES = NAMES[INDEXES[1]];
        BEST_MATCH = NAMES[INDEXES[2]];
        DEFAULT = NAMES[INDEXES[3]];
        NETSCAPE = NAMES[INDEXES[4]];
        STANDARD = NAMES[INDEXES[5]];
        BROWSER_COMPATIBILITY = NAMES[INDEXES[6]];


    }


    /**
     * Plain comparison, used as the XOR loop guard.
     */
    private static boolean isLessThan(int n, int n2) {
        return n < n2;
    }

    private static void initNames() {
        // Seven writes, one per constant; the decoder for each slot is fixed here, so each input
        // must be in that decoder's format.
        NAMES = new String[INDEXES[7]];
        NAMES[INDEXES[0]] = decryptDes("", "");
        NAMES[INDEXES[1]] = decryptDes("", "");
        NAMES[INDEXES[2]] = decryptCipher("", "");
        NAMES[INDEXES[3]] = decodeXorAlt("", "");
        NAMES[INDEXES[4]] = decryptCipher("", "");
        NAMES[INDEXES[5]] = decryptCipher("", "");
        NAMES[INDEXES[6]] = decryptDes("", "");
    }

    private CookieSpecs() {
    }

    /**
     * Decrypts Base64 input with a Cipher named by string, keyed by the full digest of the key
     * string, and returns null after printing the stack trace on any failure.
     */
    private static String decryptCipher(final String encoded, final String key) {
        String result = null;
        try {
            final SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
            final Cipher cipher = Cipher.getInstance("");
            final int mode = CookieSpecs.INDEXES[2];
            cipher.init(mode, secretKey);
            final byte[] decode = Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8));
            final byte[] decrypted = cipher.doFinal(decode);
            final Charset charset = StandardCharsets.UTF_8;
            result = new String(decrypted, charset);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return result;
    }

    // Base64-decodes the input and XORs it with the repeating key.
    private static String decodeXorAlt(final String encoded, final String key) {
        final Charset charset = StandardCharsets.UTF_8;
        final Base64.Decoder decoder = Base64.getDecoder();
        final byte[] bytes = encoded.getBytes(charset);
        final byte[] decode = decoder.decode(bytes);
        final String text = new String(decode, charset);
        final StringBuilder sb = new StringBuilder();
        final char[] keyChars = key.toCharArray();
        // Both counters step together, so the key repeats every key-length characters: with a
        // two-character key, every second character is XORed with the same key character.
        int keyIndex = CookieSpecs.INDEXES[0];
        final char[] chars = text.toCharArray();
        int length = chars.length;
        int i = CookieSpecs.INDEXES[0];
        while (isLessThan(i, length)) {
            final char c = chars[i];
            final int keyPos = keyIndex % keyChars.length;
            final char keyChar = keyChars[keyPos];
            final char decodedChar = (char)(c ^ keyChar);
            sb.append(decodedChar);
            "".length();
            ++keyIndex;
            ++i;
            "".length();
            if ("   ".length() <= ((0xB1 ^ 0xB7) & ~(0x76 ^ 0x70))) {
                return null;
            }
        }
        return String.valueOf(sb);
    }

    /**
     * Decrypts Base64 input with DES, keyed by the digest of the key string cut to INDEXES[8]
     * bytes, with the same null-on-failure behavior as decryptCipher.
     */
    private static String decryptDes(String encoded, String key) {
        String result = null;
        try {
            final byte[] digest = MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8));
            final byte[] keyBytes = Arrays.copyOf(digest, CookieSpecs.INDEXES[8]);
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "DES");
            final Cipher cipher = Cipher.getInstance("DES");
            // The mode comes from INDEXES[2], as in the other cipher decoder.
            final int mode = CookieSpecs.INDEXES[2];
            cipher.init(mode, secretKey);
            final byte[] decode = Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8));
            final byte[] doFinal = cipher.doFinal(decode);
            final Charset charset = StandardCharsets.UTF_8;
            result = new String(doFinal, charset);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return result;
    }

    private static void initIndexes() {
        // Nine slots, one more than AuthSchemes, because seven name positions are followed by the
        // array size and the DES key length.
        INDEXES = new int[9];
        CookieSpecs.INDEXES[0] = ((0xB2 ^ 0xC1) ^ (0xC8 ^ 0xB1)) & (0xB6 ^ 0x84 ^ (0x38 ^ 0x0) ^ -" ".length());
        CookieSpecs.INDEXES[1] = " ".length();
        CookieSpecs.INDEXES[2] = "  ".length();
        CookieSpecs.INDEXES[3] = "   ".length();
        CookieSpecs.INDEXES[4] = (0x85 ^ 0xB6) ^ (0xF6 ^ 0xC1);
        CookieSpecs.INDEXES[5] = 0x5F ^ 0x5A;
        CookieSpecs.INDEXES[6] = (0x71 ^ 0x4E) ^ (0x2F ^ 0x16);
        CookieSpecs.INDEXES[7] = (0x6C ^ 0x3F) ^ (0x3 ^ 0x57);
        CookieSpecs.INDEXES[8] = 0x9D ^ 0x95;
    }


}
