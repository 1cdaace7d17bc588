/*
 * Reads tab-separated rows from one named reader of an EnrichmentFile, opening it on the first
 * advance; each advance leaves the next row's fields in getFields.
 */
package com.telvizo.labs.enviz.data;

import com.telvizo.labs.enviz.utils.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.regex.Pattern;


class TabLineReader {

    private final Pattern tabPattern;
    private BufferedReader reader;
    private String[] fields;
    private final EnrichmentFile file;
    private final String readerName;
    final BStatistics statistics;

    public TabLineReader(BStatistics statistics, EnrichmentFile file, String readerName) {
        this.statistics = statistics;
        this.tabPattern = Pattern.compile("\t");
        this.file = file;
        this.readerName = readerName;
    }

    /**
     * Skips lines with fewer than two fields and returns false at end of input. Pattern.split
     * drops trailing empty strings, so "abc\t" yields one field and is skipped, while "a\tb"
     * yields two.
     */
    public final boolean advance() throws IOException {
        this.openReader();

        do {
            String line = this.reader.readLine();
            if (line == null) {
                return false;
            }

            this.fields = this.tabPattern.split(line);
        } while(this.fields.length <= 1);

        return true;
    }

    private void openReader() throws IOException {
        if (this.reader == null) {
            this.reader = this.file.getReader(this.readerName);
        }

    }

    /**
     * Can also be reached when advance was never called, in which case the reader is still null.
     */
    public final void close() {
        FileUtils.closeQuietly(this.reader, "Couldn't close the 'b' Reader file " + this.readerName);
    }

    public final String[] getFields() {
        return this.fields;
    }

    public final String getName() {
        return this.readerName;
    }
}
