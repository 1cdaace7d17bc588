/*
 * Reads a text file and returns only the lines that contain a tab, exposing the text before the
 * first tab as the key. Callers loop on readNextEntry while it returns true, call getKey after
 * each entry, and then close the reader.
 */
package com.telvizo.labs.enviz.visualization.pathway;

import com.telvizo.labs.enviz.utils.FileUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;

public class TabbedLineReader implements Closeable {
    private final BufferedReader reader;
    private String key;

    public TabbedLineReader(String fileName) throws IOException {
        reader = FileUtils.openReader(fileName, false);
    }

    /**
     * Skips lines without a tab. For example, "x\ty\tz" yields the key "x". At end of file it
     * returns false and leaves key as the last loop set it.
     */
    public final boolean readNextEntry() throws IOException {
        String line;
        do {
            line = reader.readLine();
            if (line == null) return false;
            key = null;
            int i = line.indexOf('\t');
            if (i >= 0) {
                key = line.substring(0, i);
                return true;
            }
        } while (true);
    }

    public final String getKey() {
        return key;
    }

    @Override
    public final void close() throws IOException {
        if (reader != null) {
            reader.close();
        }
    }
}
