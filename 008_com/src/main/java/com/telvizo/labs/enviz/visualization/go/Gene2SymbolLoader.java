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
 * Hands out only rows of one taxon that also have a fifth tab-separated field (the synonyms
 * column).
 */
class Gene2SymbolLoader extends AbstractGoDataReader {

    final GeneSymbolMapper mapper;
    private String      organismId;
    /**
     * This is set once the first matching row is seen. A new loader is made for each load, so it
     * starts false every time.
     */
    private boolean     organismSeen = false;

    private final LoadOption  loadOption;


    Gene2SymbolLoader( GeneSymbolMapper mapper, String taxonId, String sourceUrl, ProgressListener pl, Proxy proxy,
                                    int maxAgeSec, OldDataFileHandling oldDataFileHandling, UnreadableDataPolicy unreadableDataPolicy, LoadOption loadOption, String msg) {

        super(sourceUrl, pl, proxy, maxAgeSec, "Gene2Symbol", oldDataFileHandling, unreadableDataPolicy, msg);
        this.mapper = mapper;
        this.organismId = taxonId;
        this.loadOption = loadOption;
    }

    //
    // Returns the next line of the wanted organism that has a synonyms column, or null at the end of the data
    //

    @Override
    public final String readNextTerms(ProgressListener pl) throws CopyHaltedException,  IOException {
        String line;

        BufferedReader reader = getReader();
        while ((line = reader.readLine()) != null) {
            if (pl != null) {
                if (pl.getTask().isHalted()) throw new CopyHaltedException();
                if (pl.getTotal() > 0) pl.updateProgress(this.read());
            }
            if (isComment(line)) continue;
            line = line.trim();
            // FULL_DATA_READ scans the whole file. With ASSUME_CLUSTERED_ORGANISM, rows of the
            // taxon that appear after a gap are never read. Any other option skips taxon filtering
            // altogether.
            if (this.loadOption == LoadOption.FULL_DATA_READ) {
                if (!matchesOrganism(line, this.organismId)) {
                    continue; // skip lines of other organisms
                }
            } else if (this.loadOption == LoadOption.ASSUME_CLUSTERED_ORGANISM) { // under this assumption we can cut reading short as soon as we finish the wanted organism
                if (!matchesOrganism(line, this.organismId)) {
                    if (this.organismSeen) {
                        return null;
                    }
                    continue;
                }
                this.organismSeen = true; // Mark that we saw the clustered line, so we can stop once it's done
            }
            // Rows of the right taxon whose fifth field is null are skipped, not returned.
            if (MessageDialogs.getFieldAt(line, '\t', 4) != null) {
                return line;
            }
        }
        return null;
    }


    private boolean matchesOrganism(String line, String taxonId) {
        // Column 0 holds the taxonomy id, and the comparison is exact string equality.
        return taxonId.equals(MessageDialogs.getFieldAt(line, '\t', 0));
    }
}
