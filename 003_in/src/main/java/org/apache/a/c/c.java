package org.apache.a.c;

import java.util.Objects;

/**
 * Array utility methods.
 */
public final class c {
    private c() {
    }

    /**
     * @param array the array to search, may be null
     * @param value the value to find, may be null
     * @return true if the array holds the value
     */
    public static boolean a(Object[] array, Object value) {
        if (array == null) {
            return false;
        }
        for (Object element : array) {
            if (Objects.equals(element, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins two arrays into a new one.
     *
     * @param first the first array, may be null
     * @param second the second array, may be null
     * @return a new array holding the elements of both, null if both are null
     */
    public static byte[] a(byte[] first, byte[] second) {
        if (first == null) {
            return second == null ? null : second.clone();
        }
        if (second == null) {
            return first.clone();
        }
        byte[] joined = new byte[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}
