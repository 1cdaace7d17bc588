// Stand-in for the sync core's native Windows shell binding: only the personal (documents) folder is known.
package de.prinonor.powerfolder.util.os.Win32;

import de.prinonor.powerfolder.util.os.OSUtil;

import java.nio.file.Paths;

public class WinUtils {

    /** CSIDL_PERSONAL: the user's documents folder. */
    public static final int CSIDL_PERSONAL = 5;

    private static final WinUtils INSTANCE = new WinUtils();

    public static boolean isSupported() {
        return OSUtil.isWindowsSystem();
    }

    public static WinUtils getInstance() {
        return isSupported() ? INSTANCE : null;
    }

    /** @return the folder's path, or null for a folder this stand-in does not know. */
    public String getSystemFolderPath(int csidl, boolean defaultValue) {
        if (csidl != CSIDL_PERSONAL) {
            return null;
        }
        return Paths.get(System.getProperty("user.home"), "Documents").toString();
    }
}
