// Stand-in for the service platform's application settings: a system property, else the environment variable.
package com.drarenor.app.common;

public class DWApplicationConfigUtils {

    public static String getProperty(String key) {
        String value = System.getProperty(key);
        return value != null ? value : System.getenv(key);
    }
}
