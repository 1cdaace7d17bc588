// Stand-in for the sync core's translation lookup: reads the "Translation" resource bundle on the class path.
package de.prinonor.powerfolder.util;

import java.util.ResourceBundle;

public class Translation {

    public static String get(String key) {
        return ResourceBundle.getBundle("Translation").getString(key);
    }
}
