// Stand-in for the sync core's path helpers: opening goes through the desktop's default application.
package de.prinonor.powerfolder.util;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PathUtils {

    private static final String INVALID_FILENAME_CHARS = "\\/:*?\"<>|";

    /** @return true if the desktop opened the file. */
    public static boolean openFile(Path file) {
        if (!Desktop.isDesktopSupported()
            || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
        {
            return false;
        }
        try {
            Desktop.getDesktop().open(file.toFile());
            return true;
        } catch (IOException | RuntimeException e) {
            Logger.getLogger(PathUtils.class.getName()).log(Level.WARNING,
                "Unable to open " + file + ". " + e, e);
            return false;
        }
    }

    /** Drops characters that are not allowed in file names (separators, wildcards, controls). */
    public static String removeInvalidFilenameChars(String name) {
        StringBuilder b = new StringBuilder(name.length());
        for (char c : name.toCharArray()) {
            if (c >= 32 && INVALID_FILENAME_CHARS.indexOf(c) < 0) {
                b.append(c);
            }
        }
        return b.toString();
    }
}
