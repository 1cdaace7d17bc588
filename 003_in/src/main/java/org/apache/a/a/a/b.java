package org.apache.a.a.a;

import java.util.Base64;

/**
 * Base64 encoding and decoding (standard alphabet, unchunked output).
 */
public final class b {
    private b() {
    }

    /**
     * @param data the bytes to encode
     * @return the Base64 text, null for null
     */
    public static String a(byte[] data) {
        return data == null ? null : Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decodes Base64 text; line breaks and other characters outside the alphabet are skipped.
     *
     * @param text the Base64 text
     * @return the decoded bytes, null for null
     */
    public static byte[] a(String text) {
        return text == null ? null : Base64.getMimeDecoder().decode(text);
    }
}
