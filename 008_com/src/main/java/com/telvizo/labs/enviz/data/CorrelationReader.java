/*
 * Reads a correlations source line by line and splits each line on tabs. nextRow advances to the
 * next row, and getRow returns the cells of the current row. getRow returns null before the first
 * successful nextRow.
 */
package com.telvizo.labs.enviz.data;

import com.telvizo.labs.enviz.utils.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.regex.Pattern;

public class CorrelationReader {

    private final Pattern tabPattern;
    private final BufferedReader reader;
    private String[] row;
    private final EnrichmentFile source;
    
    final Correlations owner;

    public CorrelationReader (Correlations owner, EnrichmentFile exportFiles) throws IOException {
        this.owner = owner;
        tabPattern = Pattern.compile("\t");
        source = exportFiles;
        reader = source.getCorrelationsReader();
    }

    public final boolean nextRow () throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            row = tabPattern.split(line);
            // Lines with at most one cell are skipped; Pattern.split drops trailing empty cells,
            // so "GENE\t\t" counts as one cell.
            if (row.length <= 1) {
                continue;
            }
            return true;
        }
        return false;
    }
    
    public final void close () {
        FileUtils.closeQuietly(reader, "Couldn't close the correlations file "+ source.getCorrelationsFileName());
    }
    
    public final String[] getRow() {
        return row;
    }
}
