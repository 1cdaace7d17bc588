/*
 * EnrichmentTable whose header reader turns annotation header cells into stripped pathway names,
 * with a helper that spots pathway ids in text.
 */
package com.telvizo.labs.enviz.data;

import com.telvizo.labs.enviz.visualization.pathway.PathwayLabels;

import java.io.IOException;
import java.util.regex.Pattern;

public class EnrichmentResultsImpl extends EnrichmentTable {

    /**
     * Matches "_WP" followed by one or more digits anywhere in a string, as in "Apoptosis_WP254".
     */
    private static final Pattern pathwayIdPattern = Pattern.compile("_WP\\d++");
    
    public EnrichmentResultsImpl (final double netScoreCutoff) {
        super(netScoreCutoff);
    }
    
    @Override protected final String[] readHeader (final String[] headerCells) throws IOException  {
        if (headerCells == null) throw new IOException("Enrichment cutoffs doesn't have a header line with the annotation names!");
        String[] pathways = new String[headerCells.length];
        // Cell 0 is the row-id column and stays null.
        pathways[0] = null;
        for (int cellIdx=1; cellIdx<headerCells.length; ++cellIdx) {
            pathways[cellIdx] = PathwayLabels.stripPathwayId (headerCells[cellIdx]);
        }
        return pathways;
    }
    
    public static final boolean matchesPathwayId (String str) {
        return pathwayIdPattern.matcher(str).find();
    }
}
