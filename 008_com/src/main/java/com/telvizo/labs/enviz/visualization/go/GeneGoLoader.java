package com.telvizo.labs.enviz.visualization.go;

import com.telvizo.labs.enviz.utils.CopyHaltedException;

import com.telvizo.labs.enviz.ENVizConfig;
import com.telvizo.labs.enviz.data.IdNormalizer;
import com.telvizo.labs.enviz.utils.DownloadInfoImpl;
import com.telvizo.labs.enviz.utils.FileUtils;
import com.telvizo.labs.enviz.utils.LoadOption;
import com.telvizo.labs.enviz.utils.LoadState;
import com.telvizo.labs.enviz.utils.OldDataFileHandling;
import com.telvizo.labs.enviz.utils.ProgressListener;
import com.telvizo.labs.enviz.utils.StatusReporter;
import com.telvizo.labs.lsiutils.MiscUtils;

import java.io.IOException;
import java.net.Proxy;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Creates a Map<GO Id, Set<Gene Ids>> and a Map<Gene Id, Set<GO Ids>> from the Gene2GO data
 * in a stream, using the GO hierarchy (need to load that first). The GeneGoMode
 * indicates whether genes are associated only with their direct GO Terms or also with the parents of those terms.
 * GO Ids that are not found in the GO hierarchy are skipped.
 */
public class GeneGoLoader {
    @SuppressWarnings ("unused")
    private final char        tabSeparator = '\t';


    /**
     * goToGenes and geneToGos contain cached info about the mapping between GO Terms and Genes form the current
     * Gene2GO data. These should be reset when the GO Hierarchy is reloaded.
     */
    @SuppressWarnings ("unchecked")
    private Map         goToGenes = new HashMap(),
                        geneToGos = new HashMap();

    private final String sourceUrl;
    private final String dataFileName;
    private final Proxy  proxy;
    private final OldDataFileHandling         oldDataFileHandling;
    private final UnreadableDataPolicy        unreadableDataPolicy;
    private final LoadOption  loadOption;
    private final String taxonId;

    /**
     * used to read in Gene2Go data one stanza at a time
     */
    private Gene2GoReader  reader;




    /**
     * We have certain parameters set at construction time that we don't want to have to keep
     * re-passing at load time.
     * @param proxy
     * @param oldDataFileHandling
     * @param loadOption
     */
    public GeneGoLoader(String sourceUrl, String organism, String dataFileName, Proxy proxy, OldDataFileHandling oldDataFileHandling,
            UnreadableDataPolicy unreadableDataPolicy, LoadOption loadOption) {
        // Every load filters Gene2GO rows by this taxonomy id, so an organism that has no mapping
        // must be rejected before any load is attempted.
        this.taxonId = IdNormalizer.INSTANCE.getTaxonId(organism);
        if (this.taxonId == null) {
            MiscUtils.throwIllegalStateException("We don't have a mapping from '" + organism + " to NCBI taxonomy ID.");
        }
        this.oldDataFileHandling = oldDataFileHandling;
        this.unreadableDataPolicy = unreadableDataPolicy;
        this.sourceUrl = sourceUrl;
        this.dataFileName = dataFileName;
        this.proxy = proxy;
        this.loadOption = loadOption;
    }


    /**
     * Discards any GO to Genes and Genes to GO numbers that we currently have, if the GO hierarchy gets dropped
     * and reloaded. We shouldn't allow the GO hierarchy to get reloaded while this is running, but just to make
     * sure...
     */
    @SuppressWarnings ("unchecked")
    public final void reset() {
        this.goToGenes.clear();
        this.geneToGos.clear();
        this.reader = null;
    }


    /**
     * Reads in a Gene2GO data file, using an existing local copy if appropriate, and fetching a new source file
     * if needed.
     * @param mode
     * @param pl
     * @return
     */
    public final StatusReporter load(GeneGoMode mode, ProgressListener pl) {
        // The first attempt honours the configured cache age. On an IOException it retries exactly
        // once with age 0 to force a fresh download, and only if the policy allows it and the
        // failed data came from the existing local file. A failure of that fresh download is
        // reported as is, not retried again.
        try {
            return loadWithMaxAge(mode, ENVizConfig.INSTANCE.maxFileAgeSeconds, pl, null);
        } catch (IOException e) {
            // The reader still holds the status of the attempt that just failed, which tells
            // whether the unreadable data was a local copy or a new download.
            LoadState status = this.reader.getDownloadedDataInfo().getStatus();
            if (this.unreadableDataPolicy == UnreadableDataPolicy.LOAD_FROM_INTERNET_WHEN_UNREADABLE
                            && status == LoadState.USING_EXISTING_LOCAL_FILE) {
                // readGeneGoData may have filled the maps partly before the IOException, so they
                // are cleared before the second attempt reads a different file.
                reset();
                try {
                    String msg = "There was a problem reading your local Gene2Go data. We'll attempt to fix by downloading a new data file.";
                    return loadWithMaxAge(mode, 0, pl, msg);
                } catch (IOException e1) {
                    return new DownloadInfoImpl(LoadState.UNREADABLE_FILE, e1.getMessage());
                } catch (CopyHaltedException e2) {
                    return new DownloadInfoImpl(LoadState.HALTED, e2.getMessage());
                }
            } else {
                return new DownloadInfoImpl(LoadState.UNREADABLE_FILE, e.getMessage());
            }
        } catch (CopyHaltedException e) {
                return new DownloadInfoImpl(LoadState.HALTED, e.getMessage());
        }
    }



    /**
     * Reads in a Gene2GO data file, using an existing local copy if it is no older than maxAgeSec, and fetching
     * a new source file if needed.
     * @param mode
     * @param pl
     * @return
     * @throws CopyHaltedException
     * @throws IOException
     */
    private StatusReporter loadWithMaxAge(GeneGoMode mode, int maxAgeSec, ProgressListener pl, String warningMsg) throws CopyHaltedException,  IOException {
        // A new reader is made for every load, so the status checked below always belongs to this
        // attempt.
        this.reader = new Gene2GoReader(this, this.taxonId, this.sourceUrl, pl, this.proxy, this.dataFileName, maxAgeSec,
                        this.oldDataFileHandling, this.unreadableDataPolicy, this.loadOption, warningMsg);
        switch (this.reader.getDownloadedDataInfo().getStatus()) {
            // These statuses mean there is no readable data. The reader's own status is passed
            // back unchanged, without timing or reading.
            case NO_FILE: case UNREADABLE_FILE: case HALTED: case HALTED_CLEANUP_FAILED:
                return this.reader.getDownloadedDataInfo();
        }
        long start = System.currentTimeMillis();
        readGeneGoData(mode, pl); // load the data, with option of Genes->Parent GOs or Genes->only direct GOs

        // The time covers parsing only, not the download; for example 2500 ms gives 2.5f seconds.
        float elapsed = (System.currentTimeMillis()-start)/1000.0f;
        return new DownloadInfoImpl(this.reader.getDownloadedDataInfo().getStatus(), this.reader.getDownloadedDataInfo().getMessage(), elapsed, this.reader.getDownloadedDataInfo().getDownloadTime());
    }






    /**
     * Loads two Maps, one for GoID -> Genes and one for Gene->GoIDs. If a Gene is associated with a GO, the
     * GeneGoMode can make it associated with the parents of that GO, as well.
     * @param mode whether to add the parent GOs as well as the direct GOs
     * @param pl can be used to halt this
     * @throws CopyHaltedException
     * @throws IOException
     */
    @SuppressWarnings ("unchecked")
    private void readGeneGoData(GeneGoMode mode, ProgressListener pl) throws CopyHaltedException, IOException {
        String          line;

        try {
            if (pl != null) {
                pl.setStatusMessage("Reading Gene2GO Data");
                pl.reset();
            }

            // Each returned line holds one gene/GO association; null marks the end of the data.
            while ((line = this.reader.readNextTerms(pl)) != null) {
                String geneId = this.reader.getGeneId(line), goId = this.reader.getGoId(line);
                GoTerm term = GoTermSource.INSTANCE.getTerm(goId);
                // Only GO ids known to the loaded hierarchy reach the maps, so the hierarchy must
                // be loaded before this runs.
                if (term == null) {
                    System.err.println("Warning: Ignoring " + goId + " which was found in gene2go but doesn't exist in GOHierarchy");
                    continue;
                }
                // Both maps are keyed by the canonical id, so an alternate id and its main id
                // collapse into one entry.
                goId = term.getGoId();                 // cope with the occasional ambiguous GO Identifier, by using a canonical one
                addToMultimap(this.goToGenes, goId, geneId); // add in the direct GO Term association
                addToMultimap(this.geneToGos, geneId, goId);
                // In this mode the gene is also added under every id that getParentIds returns, so
                // a parent's gene set includes the genes of its children.
                if (mode == GeneGoMode.GENE_TO_DIRECT_AND_PARENT_GOS) { // also fill in an association from each Gene that belongs to a GO Term to all its Parent GO Terms
                    for (String parentId : (Set<String>) getParentIds(goId)) {
                        addToMultimap(this.goToGenes, parentId, geneId);
                        addToMultimap(this.geneToGos, geneId, parentId);
                    }
                }
            }
        } catch (CopyHaltedException e) {
            reset();
            throw e;
        } finally {
            // The reader is closed on every exit path, including halt and IOException.
            FileUtils.closeQuietly(this.reader, "readGeneGoData: Couldn't close the BufferedReader!");
       }
    }



    /**
     * Gets the Parent-GO-Term IDs of the GO Term with the specified ID
     * @param goId
     * @return may be empty, but not null, if there are no parents, or if goId is unknown
     */
    @SuppressWarnings ("unchecked")
    private Set getParentIds(String goId) {
        // Returns an empty set, never null, when the id is unknown or the term has no parents.
        Set<GoTerm> parents;
        Set parentIds = new HashSet();
        GoTerm term = GoTermSource.INSTANCE.getTerm(goId);
        if (term != null) {
            parents = new HashSet<GoTerm>();
            // setParents is handed an empty set, and the parent terms are then read back from that
            // same set.
            term.setParents(parents);
            for (GoTerm parent : parents) {
                parentIds.add(parent.getGoId());
            }
        }
        return parentIds;
    }



    /**
     * @return the cached mapping that lists all the GO Terms for each gene - which can be discarded when the
     * GO Hierarchy is reloaded
     */
    @SuppressWarnings ("unchecked")
    public final Map getGeneToGos() {
        // This is the live map, not a copy. reset() clears it in place, so callers holding it will
        // see it empty after a reload.
        return this.geneToGos;
    }


    /**
     * Values are HashSets, so an association that repeats in the data, or arrives both directly
     * and through a parent, is stored only once.
     */
    @SuppressWarnings ("unchecked")
    private void addToMultimap(Map map, String key, String value) {
        Collection list = (Collection)map.get(key);
        if (list == null) {
            list = new HashSet();
            map.put(key, list);
        }
        if (!list.contains(value)) list.add(value);
    }
}
