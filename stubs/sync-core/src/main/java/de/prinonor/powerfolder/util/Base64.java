// Stand-in for the sync core's Base64 utility: hands on to java.util.Base64.
package de.prinonor.powerfolder.util;

public class Base64 {

    /** Option: no line breaks in the output (by default lines break every 76 characters). */
    public static final int DONT_BREAK_LINES = 8;

    public static String encodeBytes(byte[] source) {
        return encodeBytes(source, 0);
    }

    public static String encodeBytes(byte[] source, int options) {
        if ((options & DONT_BREAK_LINES) != 0) {
            return java.util.Base64.getEncoder().encodeToString(source);
        }
        return java.util.Base64.getMimeEncoder().encodeToString(source);
    }

    /** Line breaks and other characters outside the alphabet are skipped. */
    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
