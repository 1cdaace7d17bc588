package com.telvizo.labs.enviz.visualization.go;

import com.telvizo.labs.enviz.utils.CopyHaltedException;

import com.telvizo.labs.enviz.utils.LoadOption;
import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.enviz.utils.OldDataFileHandling;
import com.telvizo.labs.enviz.utils.ProgressListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.Proxy;

/**
 * Reads in a gene2go file, returning the lines that match the taxon and the
 * category and that carry no NOT qualifier.
 */
class Gene2GoReader extends AbstractGoDataReader {
    final GeneGoLoader owner;
    /**
     * boolean variable keeps track of whether the taxon has been matched (for
     * making optimization assumptions)
     */
    private boolean taxonMatched = false;
    private final LoadOption option;

    private String taxon;

    private String category;

    /**
     * With FULL_DATA_READ the whole file is read and lines of other taxons are
     * skipped. With ASSUME_CLUSTERED_ORGANISM the lines of the taxon are taken
     * to form a single block, so reading stops at the first non-matching line
     * after that block.
     * @param taxon The taxon whose lines are read
     * @param filePath The path to the file
     * @param category The category the lines must have
     */
    Gene2GoReader(GeneGoLoader owner, String taxon, String filePath,
                  ProgressListener listener, Proxy proxy, String category, int maxAge,
                  OldDataFileHandling oldDataHandling,
                  UnreadableDataPolicy unreadableDataPolicy, LoadOption option,
                  String vaName) {
        super(filePath, listener, proxy, maxAge, "Gene2Go",
                oldDataHandling, unreadableDataPolicy, vaName);
        this.owner = owner;
        this.taxon = taxon;
        this.category = category;
        this.option = option;
    }

    /**
     * Returns the next line that passes the filters, or null when there is none.
     */
    public final String readNextTerms(ProgressListener reporter)
            throws CopyHaltedException, IOException {
        BufferedReader reader = getReader();
        String line;
        // Each call continues from where the shared reader stopped, so lines are consumed only
        // once across calls.
        while ((line = reader.readLine()) != null) {
            // With a null reporter there is no halt check and no progress update.
            if (reporter != null) {
                if (reporter.getTask().isHalted()) {
                    throw new CopyHaltedException();
                }
                int total = reporter.getTotal();
                // Progress is reported only when a positive total has been set.
                if (total > 0) {
                    reporter.updateProgress(read());
                }
            }
            if (isComment(line)) {
                continue;
            }
            line = line.trim();

            // Any option other than the two handled here applies no taxon filter at all.
            if (option == LoadOption.FULL_DATA_READ) {
                // skip lines that don't match taxon keyword
                if (!matchesTaxon(line, taxon)) {
                    continue;
                }
            } else if (option == LoadOption.ASSUME_CLUSTERED_ORGANISM) {
                if (!matchesTaxon(line, taxon)) {
                    if (taxonMatched) {
                        // Ending here makes this call return null, as at end of file.
                        break;
                    }
                    continue;
                }
                taxonMatched = true;
            }

            // A line with no field at index 7 is skipped. This check comes first, so
            // hasDifferentCategory never compares against null.
            if (MessageDialogs.getFieldAt(line, '\t', 7) == null) {
                continue;
            }
            // we ignore NOT entries and incorrect categories
            if (hasNotQualifier(line) || hasDifferentCategory(line, category)) {
                continue;
            }
            return line;
        }
        return null;
    }

    /**
     * Checks whether the first field of the line equals the taxon.
     * @param taxon The specific taxon string to search for
     */
    private boolean matchesTaxon(String line, String taxon) {
        // Field 0 is the taxon. The comparison is exact and case-sensitive, and a null field never
        // matches.
        String taxonValue = MessageDialogs.getFieldAt(line, '\t', 0);
        return taxon.equals(taxonValue);
    }

    /**
     * Determines if a given line from the gene2go file contains a NOT entry;
     * that is, if its qualifier field has the value NOT
     * @param line A tab delimited string that contains data from the gene2go
     *            file
     * @return True if line has a NOT entry, else false
     */
    protected final boolean hasNotQualifier(String line) {
        // Field 4 is the qualifier. Only a value exactly equal to "NOT" counts.
        return "NOT".equals(MessageDialogs.getFieldAt(line, '\t', 4));
    }

    /**
     * Determines if a line in the gene2go file has a category other than
     * the given category
     */
    protected final boolean hasDifferentCategory(String line, String category) {
        // Field 7 is the category. category must not be null, and the match is exact.
        return !category.equals(MessageDialogs.getFieldAt(line, '\t', 7));
    }

    /**
     * @param newLine A line of a gene2go file
     * @return Returns the go id value on a line
     */
    protected final String getGoId(String newLine) {
        // Field 2 holds the GO id.
        return MessageDialogs
                .getFieldAt(newLine, '\t', 2);
    }

    protected final String getGeneId(String newLine) {
        // Field 1 holds the gene id.
        return MessageDialogs
                .getFieldAt(newLine, '\t', 1);
    }
}
