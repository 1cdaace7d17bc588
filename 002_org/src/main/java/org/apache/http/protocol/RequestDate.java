/*
 * Sets a header carrying the current date on outgoing requests that enclose an entity and do not
 * already have that header. The static initializer fills an integer table of small indices first,
 * then a three-slot string table decoded by xorDecode and decryptBlowfish, and then creates the
 * shared date generator. process reads both tables on every call and changes nothing in them.
 */
package org.apache.http.protocol;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.annotation.Contract;
import org.apache.http.annotation.ThreadingBehavior;
import org.apache.http.util.Args;

@Contract(threading = ThreadingBehavior.SAFE)
public class RequestDate implements HttpRequestInterceptor {
    /**
     * Holds the argument label and header names used by process; it is assigned only in
     * initStringTable and only read afterwards.
     */
    private static String[] stringTable;
    private static int[] intTable;
    private static final HttpDateGenerator DATE_GENERATOR;

    static {
        // The integer table must be filled first, because initStringTable and both decoders use
        // its entries as array size, indexes and cipher mode; reversing the order would throw a
        // NullPointerException while the class loads.
        initIntTable();
        initStringTable();
        DATE_GENERATOR = new HttpDateGenerator();
    }

    private static boolean isLessThan(int value, int limit) {
        return value < limit;
    }

    private static void initIntTable() {
        intTable = new int[4];
        intTable[0] = (0x99 ^ 0x8E) & ~(0x22 ^ 0x35);
        // Entries 1 to 3 hold 1, 2 and 3, taken from the lengths of one to three spaces; entry 3
        // sizes the string table and entry 2 is also the cipher mode.
        intTable[1] = " ".length();
        intTable[2] = "  ".length();
        intTable[3] = "   ".length();
    }

    // Base64-decodes the input and XORs it with the repeating key.
    private static String xorDecode(String encoded, String key) {
        // The Base64 bytes are turned back into text first, so the XOR below works on chars rather
        // than raw bytes.
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        final char[] keyChars = key.toCharArray();
        int keyIndex = RequestDate.intTable[0];
        final char[] chars = encoded.toCharArray();
        final int length = chars.length;
        int index = RequestDate.intTable[0];
        while (isLessThan(index, length)) {
            final char c = chars[index];
            // The key index wraps by modulo, so with a three-char key the fourth input char is
            // XORed with the first key char again; an empty key with non-empty input makes the
            // modulo throw ArithmeticException.
            sb.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
            "".length();
            ++keyIndex;
            ++index;
            "".length();
            if ((2 + 151 - 82 + 82 ^ 80 + 90 - 156 + 143) <= 0) {
                return null;
            }
        }
        return String.valueOf(sb);
    }

    @Override
    public void process(final HttpRequest httpRequest, final HttpContext httpContext) throws HttpException, IOException {
        // Entry 0 is the label Args.notNull puts in its exception message when the request is
        // null.
        Args.notNull(httpRequest, RequestDate.stringTable[RequestDate.intTable[0]]);
        "".length();
        // Only HttpEntityEnclosingRequest instances qualify, and a request that already has the
        // header in entry 1 is left untouched, so a value set by the caller is kept.
        if (isNonZero(httpRequest instanceof HttpEntityEnclosingRequest ? 1 : 0) && isZero(httpRequest.containsHeader(RequestDate.stringTable[RequestDate.intTable[1]]) ? 1 : 0)) {
            final String currentDate = RequestDate.DATE_GENERATOR.getCurrentDate();
            // setHeader replaces any existing header of this name instead of adding a second one.
            httpRequest.setHeader(RequestDate.stringTable[RequestDate.intTable[2]], currentDate);
        }
    }

    private static void initStringTable() {
        RequestDate.stringTable = new String[intTable[3]];
        stringTable[RequestDate.intTable[0]] = xorDecode("", "");
        stringTable[RequestDate.intTable[1]] = decryptBlowfish("", "");
        stringTable[RequestDate.intTable[2]] = xorDecode("", "");
    }

    private static String decryptBlowfish(final String encoded, final String key) {
        try {
            // The key bytes are the digest of the key text, so any key length gives a key of the
            // digest's fixed size; on any failure the stack trace is printed and null is returned.
            final SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), new String(new byte[] { 66, 108, 111, 119, 102, 105, 115, 104 }, StandardCharsets.UTF_8));
            final Cipher instance = Cipher.getInstance(new String(new byte[] { 66, 108, 111, 119, 102, 105, 115, 104 }, StandardCharsets.UTF_8));
            // intTable[2] is 2, which is Cipher.DECRYPT_MODE.
            instance.init(RequestDate.intTable[2], secretKeySpec);
            return new String(instance.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static boolean isZero(final int n) {
        return n == 0;
    }

    private static boolean isNonZero(final int n) {
        return n != 0;
    }
}
