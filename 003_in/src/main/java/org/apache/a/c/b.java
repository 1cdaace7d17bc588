package org.apache.a.c;

/**
 * Object utility methods.
 */
public final class b {
    private b() {
    }

    /**
     * @param object the object, may be null
     * @return the object's toString, or an empty String for null
     */
    public static String a(Object object) {
        return object == null ? "" : object.toString();
    }
}
