/*
 * Adds a header, whose name and value come from a decoded string table, to requests that enclose
 * an entity and do not already carry a given header. The body must be present with a non-zero
 * length, and the protocol version must be above HTTP/1.0. A boolean request parameter must also
 * be true, and when it is absent the instance's activeByDefault flag decides. The static
 * initializer fills the integer table before the string table, because the string table's size,
 * indexes, cipher mode and DES key length all come from it. The only per-instance state is one
 * final flag, which fits the immutable threading contract.
 */
package org.apache.http.protocol;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
import org.apache.http.annotation.Contract;
import org.apache.http.annotation.ThreadingBehavior;
import org.apache.http.util.Args;

@Contract(threading = ThreadingBehavior.IMMUTABLE)
public class RequestExpectContinue implements HttpRequestInterceptor {
    private static int[] intTable;
    private static String[] stringTable;
    /**
     * Default returned for the boolean parameter in process when the request's params do not set
     * it.
     */
    private final boolean activeByDefault;

    static {
        initIntTable();
        initStringTable();
    }

    /**
     * @deprecated use {@link RequestExpectContinue#RequestExpectContinue(boolean)}
     */
    @Deprecated
    public RequestExpectContinue() {
        // The flag passed here is whether intTable[0] is non-zero; the JVM runs the static
        // initializer before any constructor, so the table is always filled by then.
        this(RequestExpectContinue.intTable[0] != 0);
    }

    /**
     * Entries 1 to 3 are 1, 2 and 3 from the lengths of space strings. Entry 5 sizes the string
     * table and must be greater than entry 4, the highest slot written. Entry 6 is the DES key
     * length.
     */
    private static void initIntTable() {
        (RequestExpectContinue.intTable = new int[7])[0] = ((0x30 ^ 0x36) & ~(0xB6 ^ 0xB0));
        RequestExpectContinue.intTable[1] = " ".length();
        RequestExpectContinue.intTable[2] = "  ".length();
        RequestExpectContinue.intTable[3] = "   ".length();
        RequestExpectContinue.intTable[4] = (0x28 ^ 0x9 ^ (0x72 ^ 0x57));
        RequestExpectContinue.intTable[5] = (137 + 154 - 273 + 151 ^ 40 + 92 - -5 + 35);
        RequestExpectContinue.intTable[6] = (0x95 ^ 0x9D);
    }

    public RequestExpectContinue(final boolean activeByDefault) {
        this.activeByDefault = activeByDefault;
    }

    /**
     * Returns -1, 0 or 1 in the manner of Long.compare; for example compareLong(-1, 0) goes to the
     * first branch and gives -1.
     */
    private static int compareLong(final long first, final long second) {
        int result;
        if (first < second) {
            result = -" ".length();
        }
        else {
            result = ((first == second) ? 0 : 1);
        }
        return result;
    }

    private static boolean isZero(final int n) {
        return n == 0;
    }

    private static boolean isLessThan(final int value, final int limit) {
        return value < limit;
    }

    private static void initStringTable() {
        RequestExpectContinue.stringTable = new String[RequestExpectContinue.intTable[5]];
        RequestExpectContinue.stringTable[RequestExpectContinue.intTable[0]] = decryptDes("", "");
        RequestExpectContinue.stringTable[RequestExpectContinue.intTable[1]] = decryptBlowfish("", "");
        RequestExpectContinue.stringTable[RequestExpectContinue.intTable[2]] = xorDecode("", "");
        RequestExpectContinue.stringTable[RequestExpectContinue.intTable[3]] = xorDecode("", "");
        RequestExpectContinue.stringTable[RequestExpectContinue.intTable[4]] = xorDecode("", "");
    }

    // Base64-decodes the input and XORs it with the repeating key.
    private static String xorDecode(String encoded, final String key) {
        encoded = new String(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        final StringBuilder sb = new StringBuilder();
        // The key chars repeat by modulo, so a key of length 2 XORs input chars 0, 1, 2, 3 with
        // key chars 0, 1, 0, 1.
        final char[] keyChars = key.toCharArray();
        int keyIndex = RequestExpectContinue.intTable[0];
        final char[] chars = encoded.toCharArray();
        final int length = chars.length;
        int index = RequestExpectContinue.intTable[0];
        while (isLessThan(index, length)) {
            final char c = chars[index];
            sb.append((char) (c ^ keyChars[keyIndex % keyChars.length]));
            "".length();
            ++keyIndex;
            ++index;
            "".length();
            if (" ".length() == "   ".length()) {
                return null;
            }
        }
        return String.valueOf(sb);
    }

    @Override
    public void process(final HttpRequest httpRequest, final HttpContext httpContext) throws HttpException, IOException {
        // Entry 0 is the message label for the null check on the request.
        Args.notNull(httpRequest, RequestExpectContinue.stringTable[RequestExpectContinue.intTable[0]]);
        "".length();
        // The header check is evaluated first, then the entity-enclosing test, which guards the
        // cast on the following lines.
        if (isZero(httpRequest.containsHeader(RequestExpectContinue.stringTable[RequestExpectContinue.intTable[1]]) ? 1 : 0) && isNonZero(httpRequest instanceof HttpEntityEnclosingRequest ? 1 : 0)) {
            final ProtocolVersion protocolVersion = httpRequest.getRequestLine().getProtocolVersion();
            final HttpEntity entity = ((HttpEntityEnclosingRequest)httpRequest).getEntity();
            // getContentLength returns -1 for an unknown length, so compareLong gives -1 and the
            // check passes; only a length of exactly zero is skipped. lessEquals(HTTP_1_0) must be
            // false, so HTTP/1.1 qualifies and HTTP/1.0 does not.
            if (isNotNull(entity) && isNonZero(compareLong(entity.getContentLength(), 0L)) && isZero(protocolVersion.lessEquals(HttpVersion.HTTP_1_0) ? 1 : 0)) {
                // getBooleanParameter returns activeByDefault when the parameter named in entry 2
                // is not set.
                if (isNonZero(httpRequest.getParams().getBooleanParameter(RequestExpectContinue.stringTable[RequestExpectContinue.intTable[2]], this.activeByDefault) ? 1 : 0)) {
                    // addHeader appends the header, with name from entry 3 and value from entry 4.
                    httpRequest.addHeader(RequestExpectContinue.stringTable[RequestExpectContinue.intTable[3]], RequestExpectContinue.stringTable[RequestExpectContinue.intTable[4]]);
                }
            }
        }
    }

    private static boolean isNotNull(final Object o) {
        return o != null;
    }

    private static String decryptBlowfish(final String encoded, final String key) {
        try {
            // The key is the digest of the key text; any exception is printed and null is
            // returned, so a string table slot can end up null.
            final SecretKeySpec secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), "");
            final Cipher instance = Cipher.getInstance("");
            instance.init(RequestExpectContinue.intTable[2], secretKeySpec);
            return new String(instance.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static boolean isNonZero(final int n) {
        return n != 0;
    }

    private static String decryptDes(final String encoded, final String key) {
        try {
            // Arrays.copyOf truncates the digest to intTable[6] bytes, or pads it with zeros if
            // the digest is shorter, so the DES key has a fixed length whatever digest is used.
            final SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes(StandardCharsets.UTF_8)), RequestExpectContinue.intTable[6]), new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
            final Cipher instance = Cipher.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
            // intTable[2] is 2, which matches Cipher.DECRYPT_MODE.
            instance.init(RequestExpectContinue.intTable[2], secretKeySpec);
            return new String(instance.doFinal(Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
