package org.apache.a.a.a;

import java.io.UnsupportedEncodingException;

/**
 * Charset conversion util class, responsible for converting the checked
 * UnsupportedEncodingException into an
 * unchecked IllegalStateException.
 *
 */
public final class CharsetConverter extends Object {
    
    
    /**
     * Converts String s to the representing byte array in the specified
     * charset's encoding.
     *
     * @param  s        String to encode.
     * @param  charset  the charset name.
     * @return the byte array representing the string in the specified charset.
     * @throws IllegalStateException if the charset is not supported.
     */
    public static byte[] encode( final String s, final String charset ) {
        try {
            return s == null ? null : s.getBytes( charset );
        } catch(UnsupportedEncodingException e) {
            throw wrapException( charset, e );
        }
    }

    private static IllegalStateException wrapException(String charset, UnsupportedEncodingException e) {
        final StringBuffer msg =
            new StringBuffer().append(charset).append(": ").append(e);
        return new IllegalStateException(msg.toString());
    }

    /**
     * Converts bytes to String using the specified charset's encoding.
     *
     * @param  bytes   byte array to convert. May be {@code null} in which case {@code null} will be returned.
     * @param  charset the charset name of the encoding to use to convert to a String.
     * @return a String encoded from the specified bytes using the specified charset.
     */
    public static String decode( final byte[] bytes, final String charset ) {
        try {
            return bytes == null ? null : new String( bytes, charset );
        } catch(UnsupportedEncodingException e) {
            throw wrapException(charset, e);
        }
    }


}
