// Stand-in for the sync core's OS helpers.
package de.prinonor.powerfolder.util.os;

public class OSUtil {

    public static boolean is64BitPlatform() {
        return System.getProperty("os.arch", "").contains("64");
    }

    public static boolean isWindowsSystem() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
