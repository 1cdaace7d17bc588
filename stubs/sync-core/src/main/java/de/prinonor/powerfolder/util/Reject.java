// Stand-in for the sync core's argument checks: each throws IllegalArgumentException when its check fails.
package de.prinonor.powerfolder.util;

public class Reject {

    public static void ifNull(Object o, String message) {
        ifTrue(o == null, message);
    }

    public static void ifBlank(String s, String message) {
        ifTrue(StringUtils.isBlank(s), message);
    }

    public static void ifTrue(boolean condition, String message) {
        if (condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
