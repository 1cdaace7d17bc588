package com.telvizo.labs.enviz.visualization.go;

import com.telvizo.labs.enviz.utils.CopyHaltedException;

import com.telvizo.labs.enviz.ENVizConfig;
import com.telvizo.labs.enviz.data.IdNormalizer;
import com.telvizo.labs.enviz.utils.DownloadInfoImpl;
import com.telvizo.labs.enviz.utils.FileUtils;
import com.telvizo.labs.enviz.utils.LoadOption;
import com.telvizo.labs.enviz.utils.LoadState;
import com.telvizo.labs.enviz.utils.MessageDialogs;
import com.telvizo.labs.enviz.utils.OldDataFileHandling;
import com.telvizo.labs.enviz.utils.ProgressListener;
import com.telvizo.labs.enviz.utils.StatusReporter;
import com.telvizo.labs.lsiutils.MiscUtils;

import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Creates a Map<Gene Symbol, List<Gene Id>> and a Map<Gene Id, List<Gene Symbol>> from the GO Gene2Symbol data
 */
public class GeneSymbolMapper  {
    @SuppressWarnings ("unused")
    private final char      tabSeparator = '\t';
    /**
     * The pipe is escaped because split takes a regex; an unescaped "|" would match the empty
     * string and split between every character.
     */
    private final Pattern   pipePattern  = Pattern.compile("\\|"); // split on a pipe (|)

    /**
     * symbolToIds and idToSymbols contain cached info about the mapping between Gene Symbols and GeneIDs form the current
     * GeneToSymbol dta
     */
    @SuppressWarnings ("unchecked")
    private Map         symbolToIds = new HashMap(),
                        idToSymbols = new HashMap();

    private String sourceUrl; 
    private final Proxy  proxy; 
    private final OldDataFileHandling         oldDataFileHandling; 
    private final UnreadableDataPolicy        unreadableDataPolicy; 
    private final LoadOption  loadOption; 
    private final String taxId;

    /**
     * used to read in Gene2Symbol data one line at a time
     */
    private Gene2SymbolLoader  loader;


    /**
     * We have certain parameters set at construction time that we don't want to have to keep
     * re-passing at load time.
     * @param proxy
     * @param oldDataFileHandling
     * @param loadOption
     */
    public GeneSymbolMapper(String sourceUrl, String organism, Proxy proxy, OldDataFileHandling oldDataFileHandling,
            UnreadableDataPolicy unreadableDataPolicy, LoadOption loadOption) {
        // Gene2SymbolLoader filters rows by this id, so an organism that has no mapping is
        // rejected up front.
        this.taxId = IdNormalizer.INSTANCE.getTaxonId(organism);
        if (this.taxId == null) {
            MiscUtils.throwIllegalStateException("We don't have a mapping from '" + organism + " to NCBI taxonomy ID.");
        }
        this.oldDataFileHandling = oldDataFileHandling;
        this.unreadableDataPolicy = unreadableDataPolicy;
        this.sourceUrl = sourceUrl;
        this.proxy = proxy;
        this.loadOption = loadOption;
    }


    /**
     * Discards any Gene Symbol to Gene Id numbers that we currently have, if the GO hierarchy gets dropped
     * and reloaded. We shouldn't allow the GO hierarchy to get reloaded while this is running, but just to make
     * sure...
     */
    @SuppressWarnings ("unchecked")
    public final void reset() {
        this.idToSymbols.clear();
        this.symbolToIds.clear();
        this.loader = null;
    }



    /**
     * Reads in a GeneToSymbol data file, using an existing local copy if appropriate, and fetching a new source file
     * if needed.
     * @param pl
     * @param synonymMode whether to include Synonyms (for Gene Symbols) as well as exact Gene Name matches
     * @return the status of the download and load
     */
    public final StatusReporter load(ProgressListener pl, Set onlyTheseGeneIds, SynonymMode synonymMode) {
        try {
            return loadWithMaxAge(onlyTheseGeneIds, synonymMode, ENVizConfig.INSTANCE.maxFileAgeSeconds, pl, null); // max file age in data cache is 30 days
        } catch (IOException ioe) {
            // The loader holds the status of the failed attempt, which tells whether it read a
            // local copy.
            LoadState status = this.loader.getDownloadedDataInfo().getStatus();
            if (this.unreadableDataPolicy == UnreadableDataPolicy.LOAD_FROM_INTERNET_WHEN_UNREADABLE
                            && status == LoadState.USING_EXISTING_LOCAL_FILE) {
                // The lists here allow duplicates, so without this clear a retry would append
                // every pair a second time.
                reset();
                try {
                    String msg = "There was a problem reading your local Gene2Symbol data. We'll attempt to fix by downloading a new data file.";
                    return loadWithMaxAge(onlyTheseGeneIds, synonymMode, 0, pl, msg);
                } catch (IOException e1) {
                    return new DownloadInfoImpl(LoadState.UNREADABLE_FILE, e1.getMessage());
                } catch (CopyHaltedException e2) {
                    return new DownloadInfoImpl(LoadState.HALTED, e2.getMessage());
                }
            } else {
                return new DownloadInfoImpl(LoadState.UNREADABLE_FILE, ioe.getMessage());
            }
        } catch (CopyHaltedException e) {
            return new DownloadInfoImpl(LoadState.HALTED, e.getMessage());
        }
    }




    /**
     * Reads in a GeneToSymbol data file, using an existing local copy if appropriate, and fetching a new source file
     * if needed.
     * @param pl
     * @param synonymMode whether to include Synonyms (for Gene Symbols) as well as exact Gene Name matches
     * @param maxAgeSec max number of seconds to consider the local copy of the file as fresh
     * @return the status of the download and load
     * @throws CopyHaltedException
     * @throws IOException
     */
    private StatusReporter loadWithMaxAge( Set onlyTheseGeneIds, SynonymMode synonymMode, int maxAgeSec, ProgressListener pl, String warningMsg)
                    throws CopyHaltedException,  IOException {
        // A fresh loader per load also resets its clustered-organism tracking.
        this.loader = new Gene2SymbolLoader(this, this.taxId, this.sourceUrl, pl, this.proxy, maxAgeSec, this.oldDataFileHandling, this.unreadableDataPolicy, this.loadOption, warningMsg);
        // With no readable data, the loader's status is returned unchanged and nothing is parsed.
        switch (this.loader.getDownloadedDataInfo().getStatus()) {
            case NO_FILE: case UNREADABLE_FILE: case HALTED: case HALTED_CLEANUP_FAILED:
                return this.loader.getDownloadedDataInfo();
        }
        long start = System.currentTimeMillis();
        readGeneSymbolData(pl, onlyTheseGeneIds, synonymMode); // load the data, with option of including synonyms
        // Measures parsing only; for example 1200 ms gives 1.2f seconds.
        float elapsed = (System.currentTimeMillis() - start) / 1000.0f;
        return new DownloadInfoImpl( this.loader.getDownloadedDataInfo().getStatus(), this.loader.getDownloadedDataInfo().getMessage(), elapsed, this.loader.getDownloadedDataInfo().getDownloadTime());
    }


    /**
     * Loads two Maps, one for Gene Symbol->Gene Ids and one for Gene Id->Gene Symbols, optionally including synonyms,
     * and only for the given Gene Ids if any are given.
     */
    @SuppressWarnings ("unchecked")
    private void readGeneSymbolData(ProgressListener pl, Set onlyTheseGeneIds, SynonymMode synonymMode) throws CopyHaltedException, IOException {
        String          line, canonicalSymbol, geneId;
        Collection      synonyms;
        
        try {
            if (pl != null) {
                pl.setStatusMessage("Reading Gene2Symbol Data");
                pl.reset();
            }

            while ((line = this.loader.readNextTerms(pl)) != null) {
                canonicalSymbol = getSymbol(line); // canonical symbol for a map from Gene Symbols -> Gene Ids
                geneId = getGeneId(line); 

                // null keeps every gene, while an empty set keeps none.
                if (onlyTheseGeneIds != null && !onlyTheseGeneIds.contains(geneId)) {
                    continue;
                }

                // Values are Lists, so a symbol/id pair that appears on two rows is stored twice.
                addToList(this.symbolToIds, canonicalSymbol, geneId);
                addToList(this.idToSymbols, geneId, canonicalSymbol);

                // Synonyms become extra keys in symbolToIds and are appended after the canonical
                // symbol in that gene's idToSymbols list.
                if (synonymMode == SynonymMode.INCLUDE_SYNONYMS) { // also make it possible to obtain Ids from Synonyms
                    synonyms = getSynonyms(line);
                    if (synonyms != null) {
                        for (String synonym : (Collection<String>) synonyms) addToList(this.symbolToIds, synonym, geneId);
                        addAllToList(this.idToSymbols, geneId, synonyms);
                    }
                }
            }
        } catch (CopyHaltedException e) {
            // Maps are cleared on halt; an IOException leaves them partly filled for load() to
            // reset.
            reset();
            throw e;
        } finally {
            FileUtils.closeQuietly(this.loader, "readGeneSymbolData: Couldn't close the BufferedReader!");
       }
    }



    /**
     * @return the cached mapping from Gene Symbols to GeneIds
     */
    @SuppressWarnings ("unchecked")
    public final Map getSymbolToIds() {
        // This is the live map; reset() empties it in place.
        return this.symbolToIds;
    }


    /**
     * @return the mapping from GeneIds to Gene Symbols
     */
    @SuppressWarnings ("unchecked")
    public final Map getIdToSymbols() {
        // This is the live map; reset() empties it in place.
        return this.idToSymbols;
    }


    /**
     * Column 2 holds the symbol (columns: 0 taxon, 1 gene id, 2 symbol, 4 synonyms).
     */
    public final String getSymbol(String line) {
        return MessageDialogs.getFieldAt(line, '\t', 2);
    }


    public final String getGeneId(String line) {
        return MessageDialogs.getFieldAt(line, '\t', 1);
    }


    @SuppressWarnings ("unchecked")
    public final Collection getSynonyms(String line) {
        Collection      syns;
        
        // readNextTerms returns only lines where this field is present, and "-" means the gene has
        // no synonyms.
        String str = MessageDialogs.getFieldAt(line, '\t', 4);
        if ("-".equals(str)) {
            return null;
        } else {
            // For example "A|B|C" gives [A, B, C]. Trailing empty parts are dropped, so "A|" gives
            // [A].
            String[] rawsyns = this.pipePattern.split(str);
            syns = new ArrayList(rawsyns.length);
            for (String syn : rawsyns) {
                syns.add(syn);
            }
            return syns;
        }
    }


    @SuppressWarnings ("unchecked")
    private void addToList(Map map, String key, String value) {
        // There is no duplicate check, unlike addToMultimap in GeneGoLoader.
        List list = (List)map.get(key);
        if (list == null) {
            list = new ArrayList();
            map.put(key, list);
        }
        list.add(value);
    }


    @SuppressWarnings ("unchecked")
    private void addAllToList(Map map, String key, Collection synonyms) {
        List list = (List)map.get(key);
        if (list == null) {
            // The list is presized only when it is created; an existing list grows as needed.
            list = new ArrayList(synonyms.size());
            map.put(key, list);
        }
        list.addAll(synonyms);
    }

}
