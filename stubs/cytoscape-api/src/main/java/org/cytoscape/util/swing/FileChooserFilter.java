/*
 * Accepts directories and any name ending in a dot plus a listed extension, ignoring case.
 */
package org.cytoscape.util.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

// Stand-in for the Cytoscape 3 Swing util API: a file-chooser filter by file extension.
public class FileChooserFilter extends FileFilter {
    private final String description;
    private final String[] extensions;

    public FileChooserFilter(String description, String[] extensions) {
        this.description = description;
        this.extensions = extensions;
    }

    public String[] getExtensions() {
        return extensions;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory())
            return true;
        String name = f.getName().toLowerCase();
        for (String ext : extensions)
            if (name.endsWith("." + ext.toLowerCase()))
                return true;
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
