/*
 * Exposes six authentication scheme names as public string constants that are filled once, at
 * class load, by the static initializer. The initializer first fills an index table. It then
 * builds a name array by passing Base64 inputs through one of three decoders: a repeating-key XOR,
 * DES, or a Cipher whose algorithm is given by name. Finally it copies chosen array slots into the
 * constants. The name builder and every decoder read the index table, so it must be filled before
 * anything else, and the DES and Cipher decoders turn any failure into null for their slot.
 */
package org.apache.http.client.config;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AuthSchemes {

    public static final String BASIC;

    /**
     * Decoded names, filled by initNames and read by the static initializer; slots are addressed
     * through INDEXES values, not literal positions.
     */
    private static String[] NAMES;

    public static final String NTLM;

    public static final String KERBEROS;

    /**
     * Integer table used for name slots, the name array size, the loop start, the cipher mode and
     * the DES key length, so every other method depends on it being filled first.
     */
    private static int[] INDEXES;

    public static final String SPNEGO;

    public static final String CREDSSP;

    public static final String DIGEST;

    static {
        // Order matters: initNames and every decoder index into INDEXES, so running initNames
        // first would hit a null array.
        initIndexes();
        initNames();
        NTLM = NAMES[INDEXES[0]];
        KERBEROS = NAMES[INDEXES[1]];
        SPNEGO = NAMES[INDEXES[2]];
        BASIC = NAMES[INDEXES[3]];
        CREDSSP = NAMES[INDEXES[4]];
        DIGEST = NAMES[INDEXES[5]];
    }

    private static void initIndexes() {
        // Eight slots, six for name positions plus the array size and the DES key length; each is
        // a constant expression, so the table is the same on every load.
        INDEXES = new int[8];
        INDEXES[0] = (29 + 28 - -74 + 3 ^ 107 + 65 - 84 + 96) & (19 + 100 - 35 + 66 ^ 87 + 166 - 128 + 43 ^ -" ".length());
        INDEXES[1] = " ".length();
        INDEXES[2] = "  ".length();
        INDEXES[3] = "   ".length();
        INDEXES[4] = 38 + 63 - -10 + 86 ^ 171 + 31 - 132 + 123;
        INDEXES[5] = 33 ^ 36;
        INDEXES[6] = 133 ^ 131;
        INDEXES[7] = 52 + 166 - 217 + 174 ^ 109 + 52 - 115 + 121;
    }

    private static boolean isLessThan(int n, int n2) {
        return n < n2;
    }

    // Base64-decodes the input and XORs it with the repeating key.
    private static String decodeXor(String encoded, String key) {
        final Charset charset = StandardCharsets.UTF_8;
        final Base64.Decoder decoder = Base64.getDecoder();
        final byte[] bytes = encoded.getBytes(charset);
        final byte[] decode = decoder.decode(bytes);
        final String text = new String(decode, charset);
        final StringBuilder sb = new StringBuilder();
        final char[] keyChars = key.toCharArray();
        // The key position and the text position advance together, and both start from INDEXES[0].
        int keyIndex = AuthSchemes.INDEXES[0];
        final char[] chars = text.toCharArray();
        int length = chars.length;
        int i = AuthSchemes.INDEXES[0];
        while (isLessThan(i, length)) {
            final char c = chars[i];
            // The key repeats: with a three-character key, keyIndex 4 uses key position 4 % 3 = 1.
            final int keyPos = keyIndex % keyChars.length;
            final char keyChar = keyChars[keyPos];
            // XOR works on UTF-16 chars after the UTF-8 decode, so running the output through
            // again with the same key restores the decoded text.
            final char decodedChar = (char)(c ^ keyChar);
            sb.append(decodedChar);
            "".length();
            ++keyIndex;
            ++i;
            "".length();
            if ((0x57 ^ 9 ^ (0xCA ^ 0x90)) <= 0) {
                return null;
            }
        }
        return String.valueOf(sb);
    }

    private static String decryptDes(String encoded, String key) {
        String result = null;
        try {
            final byte[] digest = MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8));
            // Keeps only the first INDEXES[7] digest bytes as DES key material; Arrays.copyOf
            // zero-pads if the digest is shorter.
            final byte[] keyBytes = Arrays.copyOf(digest, AuthSchemes.INDEXES[7]);
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "DES");
            final Cipher cipher = Cipher.getInstance("DES");
            // INDEXES[2] is the length of a two-space string, the value Cipher defines as
            // DECRYPT_MODE.
            final int mode = AuthSchemes.INDEXES[2];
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

    private static String decryptCipher(String encoded, String key) {
        String result = null;
        try {
            // Unlike decryptDes, the whole digest becomes the key, so its length must suit the
            // named algorithm.
            final SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
            final Cipher cipher = Cipher.getInstance("");
            final int mode = AuthSchemes.INDEXES[2];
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

    private static void initNames() {
        // Sized by INDEXES[6]; each decoder result goes to the slot that the static initializer
        // later copies into the matching constant.
        NAMES = new String[AuthSchemes.INDEXES[6]];
        NAMES[AuthSchemes.INDEXES[0]] = decodeXor("", "");
        NAMES[AuthSchemes.INDEXES[1]] = decryptDes("", "");
        NAMES[AuthSchemes.INDEXES[2]] = decryptCipher("", "");
        NAMES[AuthSchemes.INDEXES[3]] = decryptCipher("", "");
        NAMES[AuthSchemes.INDEXES[4]] = decodeXor("", "");
        NAMES[AuthSchemes.INDEXES[5]] = decryptDes("", "");
    }

    /**
     * Private and empty, so the class carries only constants and cannot be instantiated from
     * outside.
     */
    private AuthSchemes() {
    }


}
