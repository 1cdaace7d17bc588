/*
 * Static helpers that read envelope values from a String-keyed map. Strings and integers are
 * checked with instanceof, so a missing key, a null value and a value of the wrong type are all
 * treated alike.
 */
package _org.mule.modules.edi.base._1._2._2.lib;

import java.util.Map;

/**
 * Base class for envelope handlers, with helpers for reading envelope values from maps.
 */
public abstract class BaseEnvelopeHandler {

    public static String requiredString(Object key, Map<String, Object> map) {
        Object value = map.get(key);
        if (value instanceof String) {
            return value.toString();
        } else {
            throw new IllegalArgumentException("Key " + key + " not present in map or value is not a string");
        }
    }

    /**
     * Falls back to the empty string instead of throwing, even when the key is present with a
     * non-String value.
     */
    public static String optionalString(Object key, Map<String, Object> map) {
        Object value = map.get(key);
        if (value instanceof String) {
            return value.toString();
        } else {
            return "";
        }
    }

    public static int requiredInt(Object key, Map<String, Object> map) {
        Object value = map.get(key);
        // Only an Integer passes; a Long or a numeric String under the key throws.
        if (value instanceof Integer) {
            return (Integer) value;
        } else {
            throw new IllegalArgumentException("Key " + key + " not present in map or value is not an integer");
        }
    }

    /**
     * A null expected value means no constraint and passes; otherwise an absent key fails the
     * equals check.
     */
    public static boolean verifySetting(String value, Object key, Map<String, Object> map) {
        if (value != null) {
            return value.equals(map.get(key));
        } else {
            return true;
        }
    }
}
