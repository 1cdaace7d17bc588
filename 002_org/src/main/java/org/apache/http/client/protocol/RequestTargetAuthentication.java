/*
 * Adds target-host authentication to outgoing requests by reading an AuthState from the context
 * and passing it to the inherited process overload, unless the request's method matches a table
 * entry or the request already carries a given header. Every message, method name, header name and
 * context key comes from a static string table decoded at class load. The static block that fills
 * intConstants must run before the one that builds stringTable, because the decoders and the table
 * builder index through intConstants.
 */
package org.apache.http.client.protocol;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.annotation.Contract;
import org.apache.http.annotation.ThreadingBehavior;
import org.apache.http.auth.AuthState;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

@Deprecated
@Contract(threading = ThreadingBehavior.IMMUTABLE)
public class RequestTargetAuthentication extends RequestAuthenticationBase {

    @Override
    public void process(
            final HttpRequest request, final HttpContext context)
            throws HttpException, IOException {
        // Both arguments are checked before anything reads them, with messages taken from table
        // entries 0 and 1.
        Args.notNull(request, stringTable[intConstants[0]]);
        Args.notNull(context, stringTable[intConstants[1]]);
        final String method = request.getRequestLine().getMethod();
        // A request whose method equals entry 2, ignoring case, gets no authentication header.
        if (isNonZero(method.equalsIgnoreCase(stringTable[intConstants[2]]) ? 1 : 0)) {
            return;
        }

        // A request that already has the header named by entry 3 is left untouched, so an existing
        // value is never replaced.
        if (isNonZero(request.containsHeader(stringTable[intConstants[3]]) ? 1 : 0)) {
            return;
        }

        // A missing attribute under the entry 4 key means there is no state to apply, so the
        // method only logs and returns.
        final AuthState targetAuthState = (AuthState) context.
                getAttribute(stringTable[intConstants[4]]);

        if (isNull(targetAuthState)) {
            log.debug(stringTable[intConstants[5]]);
            return;
        }
        // The state is added to the message only when debug logging is on, so the string is not
        // built otherwise.
        if (isNonZero(log.isDebugEnabled() ? 1 : 0)) {
            log.debug(stringTable[intConstants[6]] + targetAuthState.getState());
        }
        // The inherited overload does the header work using the state found above.
        process(targetAuthState, request, context);

    }

    /**
     * Each slot holds its own index, 0 to 8.
     */
    private static int[] intConstants;

    static {
        // Java runs static initializers in textual order, so this block must stay above the one
        // that fills stringTable.
        initIntConstants();
    }

    private static boolean isLessThan(final int anInt, final int anotherInt) {
        return anInt < anotherInt;
    }

    private static void initIntConstants() {
        intConstants = new int[9];
        intConstants[0] = 0;
        intConstants[1] = 1;
        intConstants[2] = 2;
        intConstants[3] = 3;
        intConstants[4] = 4;
        intConstants[5] = 5;
        intConstants[6] = 6;
        intConstants[7] = 7;
        intConstants[8] = 8;
    }

    private static boolean isNull(final Object o) {
        return o == null;
    }

    private static boolean isNonZero(final int n) {
        return n != 0;
    }

    private static String[] stringTable;

    static {
        initStringTable();
    }

    // Decrypts a Base64 cipher text with a key derived from the digest of the given key string.
    private static String decryptCipher(final String cipherText, final String key) {
        try {
            final SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.
                    getInstance("").digest(key.getBytes(StandardCharsets.
                    UTF_8)), "");
            final Cipher cipher = Cipher.getInstance("");
            // "  ".length() is 2, the value of Cipher.DECRYPT_MODE.
            cipher.init("  ".length(), secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().
                    decode(cipherText.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    // Fills the table of encoded strings used by process().
    private static void initStringTable() {
        // intConstants[7] is 7, giving slots 0 to 6.
        stringTable = new String[intConstants[7]];
        stringTable[intConstants[0]] = decryptCipher("", "");
        stringTable[intConstants[1]] = decodeXor("", "");
        stringTable[intConstants[2]] = decryptCipher("", "");
        stringTable[intConstants[3]] = decryptCipher("", "");
        stringTable[intConstants[4]] = decryptDes("", "");
        stringTable[intConstants[5]] = decodeXor("", "");
        stringTable[intConstants[6]] = decodeXor("", "");
    }

    // Base64-decodes the data and XORs each char with the repeating key.
    private static String decodeXor(String data, final String encryptionKey) {
        data = new String(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
        final StringBuilder builder = new StringBuilder();
        final char[] chars = encryptionKey.toCharArray();
        // The key index wraps by modulo; with a 3-char key, data position 4 uses key char 1.
        int i = intConstants[0];
        final char[] dataChars = data.toCharArray();
        final int length = dataChars.length;
        int j = intConstants[0];
        while (isLessThan(j, length)) {
            builder.append((char) (dataChars[j] ^ chars[i % chars.length]));
            ++i;
            ++j;
        }
        return String.valueOf(builder);
    }

    // Decrypts a Base64 DES cipher text with the first 8 bytes of the key's digest.
    private static String decryptDes(final String cipherText, final String key) {
        try {
            // Arrays.copyOf cuts the digest to, or pads it with zeros to, 8 bytes
            // (intConstants[8]), the DES key length.
            final SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.
                            getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)),
                    intConstants[8]), "DES");
            final Cipher cipher = Cipher.getInstance("DES");
            // As in decryptCipher, 2 selects decrypt mode.
            cipher.init("  ".length(), secretKey);
            return new String(cipher.doFinal(
                    Base64.getDecoder().decode(cipherText.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

}
