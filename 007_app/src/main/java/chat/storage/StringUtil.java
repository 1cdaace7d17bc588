/*
 * Joins two strings with +, so a null argument appears as "null".
 */
package chat.storage;

public final class StringUtil {
    public static String concat(String first, String second) {
        return first + second;
    }
}
