/*
 * Builds an in-memory GO term graph from hierarchy records read through a GoHierarchyLoader.
 * Records are streamed in order, and state for the current term is held until the next id record
 * arrives. load treats a non-empty term map as already loaded. After a failure or halt, clearTerms
 * empties both maps so that the next load reads the data again. getTerm serves lookups by primary
 * id, then by alternate id.
 */
package com.telvizo.labs.enviz.visualization.go;

import com.telvizo.labs.enviz.utils.CopyHaltedException;

import com.telvizo.labs.enviz.utils.DownloadInfoImpl;
import com.telvizo.labs.enviz.utils.FileUtils;
import com.telvizo.labs.enviz.utils.LoadState;
import com.telvizo.labs.enviz.utils.OldDataFileHandling;
import com.telvizo.labs.enviz.utils.ProgressListener;
import com.telvizo.labs.enviz.utils.StatusReporter;
import com.telvizo.labs.lsiutils.MiscUtils;

import java.io.IOException;
import java.net.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GoTermStore implements GoTermSource {
    private final String sourceUrl;
    private final Proxy proxy;
    /**
     * Primary map from GO id to term. It also holds placeholder terms that were created from is_a
     * parents before their own id record arrived.
     */
    private Map termsById = new HashMap(50001);
    /**
     * Consulted only when the primary map has no entry for an id.
     */
    private Map altIdTerms = new HashMap(); // Alternate GoId -> GoTerm
    private final OldDataFileHandling oldDataFileHandling;
    private final UnreadableDataPolicy unreadableDataPolicy;

    /**
     * Reader of the GO hierarchy records.
     */
    private GoHierarchyLoader loader;
    /**
     * Incremented once per detached term and printed in the parse summary.
     */
    private int obsoleteCount;

    GoTermStore(String url, Proxy proxy, int maxAgeSecs, OldDataFileHandling oldDataFileHandling, UnreadableDataPolicy unreadableDataPolicy) {
        this.oldDataFileHandling = oldDataFileHandling;
        this.unreadableDataPolicy = unreadableDataPolicy;
        this.sourceUrl = url;
        this.proxy = proxy;
    }

    static final String getSourceUrl(GoTermStore store) {
        return store.sourceUrl;
    }

    /**
     * Also drops the loader reference, so a later load creates a new loader and parses from
     * scratch.
     */
    public final void clearTerms() {
        this.termsById.clear();
        this.altIdTerms.clear();
        loader = null;
    }

    /**
     *
     * @param listener progress listener, may be null
     * @return The status of the GO data that would be used
     */
    @Override
    public final StatusReporter load(ProgressListener listener) {
        // A non-empty map serves as the loaded marker, so repeat calls return at once without
        // touching the loader.
        if (!this.termsById.isEmpty()) {
            return new DownloadInfoImpl( LoadState.USING_EXISTING_LOCAL_FILE, null );
        }
        try {
            // maximum age of the local data: 30 days
            return loadTerms(2592000, listener, null);
        } catch (IOException ioe) {
            // The status of the loader created by the failed loadTerms call shows whether the bad
            // data came from the existing local file.
            LoadState loadStatus = this.loader.getDownloadedDataInfo().getStatus();
            // A retry happens only when the policy allows it and the failure came from the local
            // file. The retry passes a maximum age of 0 and a message for the user, and a second
            // IOException or a halt is reported with its own message.
            if ( this.unreadableDataPolicy == UnreadableDataPolicy.LOAD_FROM_INTERNET_WHEN_UNREADABLE
                 && loadStatus == LoadState.USING_EXISTING_LOCAL_FILE ) {
                clearTerms();
                try {
                    final String message = "There was a problem reading your local Gene Hierarchy data. We'll attempt to fix by downloading a new data file.";
                    return loadTerms(0, listener, message);
                }
                catch ( IOException repeat ) {
                    clearTerms();
                    return new DownloadInfoImpl( LoadState.UNREADABLE_FILE, repeat.getMessage() );
                }
                catch ( CopyHaltedException halt ) {
                    return new DownloadInfoImpl( LoadState.HALTED, halt.getMessage() );
                }
            }
            // Partially parsed terms are discarded so that the next load does not treat them as a
            // complete cache.
            clearTerms();
            return new DownloadInfoImpl( LoadState.UNREADABLE_FILE, ioe.getMessage() );
        }
        catch ( CopyHaltedException halt ) {
            return new DownloadInfoImpl( LoadState.HALTED, halt.getMessage() );
        }
    }

    /**
     * Creates a new loader on every call. For the no-file, unreadable and halted statuses, it
     * returns the loader's own status without reading anything.
     */
    private StatusReporter loadTerms(int maxAgeSecs, ProgressListener listener, String loadFailureMessage) throws CopyHaltedException, IOException {
        this.loader = new GoHierarchyLoader(this, this.sourceUrl, listener, this.proxy, maxAgeSecs, this.oldDataFileHandling, this.unreadableDataPolicy, loadFailureMessage);
        LoadState loadStatus = this.loader.getDownloadedDataInfo().getStatus();
        switch ( loadStatus ) {
            case NO_FILE:
            case UNREADABLE_FILE:
            case HALTED:
            case HALTED_CLEANUP_FAILED:
                return this.loader.getDownloadedDataInfo();
            default:
                long startTime = System.currentTimeMillis();
                readTerms(listener);
                // Parse time in seconds: for example, 1500 ms gives 1.5.
                float elapsed = ( System.currentTimeMillis() - startTime ) / 1000F ;
                System.err.println("" + size() + " Total GO TERMS PARSED, " + this.obsoleteCount + " Obsolete");
                // Copies the loader's status, message and download time, and adds the parse time.
                return new DownloadInfoImpl(this.loader.getDownloadedDataInfo().getStatus(), this.loader.getDownloadedDataInfo().getMessage(), elapsed, this.loader.getDownloadedDataInfo().getDownloadTime());
        }
    }

    /**
     *
     * @param goId GoTerm ID
     * @return The term associated with the passed ID
     */
    @Override
    public final GoTerm getTerm(String goId) {
        // An empty primary map is taken to mean the terms were never loaded.
        if (this.termsById.isEmpty()) {
            MiscUtils.throwIllegalStateException( "Attempt to call getGOTerm() before GOTerms have been created." );
        }
        // The primary id wins over an alternate id. The result is null when neither map has the
        // id.
        GoTerm term = (GoTerm)this.termsById.get(goId);
        if (term == null) {
            term = (GoTerm)this.altIdTerms.get(goId);
        }
        return term;
    }

    @Override
    public final int size() {
        return this.termsById.size();
    }

    /**
     * Each record is tested as an id, then is_a, name, namespace, alt_id and obsolete, and the
     * first match ends that record's handling.
     */
    private void readTerms(ProgressListener tracker) throws CopyHaltedException, IOException {
        // Held locally so that the finally block can still close this loader after clearTerms has
        // set the field to null on a halt.
        GoHierarchyLoader openLoader = this.loader;
        try {
            if (tracker != null) {
                tracker.setStatusMessage("Reading GO Hierarchy Data");
                tracker.reset();
            }

            // Alt ids and the obsolete marker of a term are only applied once the next id
            // (or the end of the data) is reached.
            GoTerm currTerm = null;
            Set prevAltIds = new HashSet(2);
            boolean obsolete = false;
            String rawRecord;

            while ((rawRecord = this.loader.readNextTerms(tracker)) != null) {
                String goId;

                // A new id finishes the previous term
                goId = GoHierarchyLoader.accessId(this.loader, rawRecord);
                // A new id settles the previous term: it is either detached as obsolete or has its
                // collected alt ids registered. On the first id, the alt-id set is empty and
                // obsolete is false, so nothing is registered.
                if (goId != null) {

                    if (obsolete) {
                        detachTerm(currTerm);
                    }
                    else {
                        // Register Alt Id terms with current good GO term
                        registerAltIds(prevAltIds, currTerm);
                    }

                    // Start over with next record.
                    prevAltIds.clear();
                    obsolete = false;
                    // Reuses a placeholder that an earlier is_a record created, which keeps the
                    // links already made to it.
                    currTerm = getOrCreateTerm(goId);
                    continue;
                }

                // if has an is_a, link to the parent
                String isA = GoHierarchyLoader.accessIsA(this.loader, rawRecord);
                if (isA != null) {
                    // A parent not yet seen is created empty and filled in once its own id record
                    // arrives. Links are added in both directions so that detachTerm can undo
                    // them.
                    GoTerm parentTerm = getOrCreateTerm(isA);
                    parentTerm.addChild(currTerm);
                    currTerm.addParent(parentTerm);
                    continue;
                }

                String name = GoHierarchyLoader.accessName(this.loader, rawRecord);
                if (name != null) {
                    currTerm.setName(name);
                    continue;
                }

                String namespace = GoHierarchyLoader.accessNamespace(this.loader, rawRecord);
                if (namespace != null) {
                    // The namespace text is mapped to a category through GoTermCategory.fromLabel.
                    currTerm.setCategory(GoTermCategory.fromLabel(namespace));
                    continue;
                }

                // Save any altIds of the current term
                String altId = GoHierarchyLoader.accessAltId(this.loader, rawRecord);
                if (altId != null) {
                    prevAltIds.add(altId);
                    continue;
                }

                // Might be obsolete.  Set marker, read another record
                if (GoHierarchyLoader.accessObsolete(this.loader, rawRecord)) {
                    // Only a flag is set here. Records that follow still apply to the term, and
                    // detachTerm removes its links when the term is settled.
                    obsolete = true;
                }
            }
            // Register any AltId Terms for GoTerms that weren't obsolete.
            if (obsolete) {
                detachTerm(currTerm);
            }
            else {
                registerAltIds(prevAltIds, currTerm);
            }
        }
        catch ( CopyHaltedException halt ) {
            // Clearing before rethrowing keeps a half-built map from passing the non-empty check
            // in load.
            clearTerms();
            throw halt;
        }
        finally {
            // Runs whether parsing finished, failed or was halted.
            FileUtils.closeQuietly(openLoader, "Couldn't close the Gene Ontology file " + "http://geneontology.org/ontology/gene_ontology_edit.obo");
        }
    }

    /**
     * A detached term's alt ids are never registered, because the set is cleared when the next id
     * arrives.
     */
    private void detachTerm(GoTerm detachIt) {
        this.obsoleteCount++;
        // Unlink the obsolete term from its parents and children, then drop it
        Set<GoTerm> parents = detachIt.getParents();
        for (GoTerm parent : parents) {
            parent.removeChild(detachIt);
        }
        Set<GoTerm> children = detachIt.getChildren();
        for (GoTerm child : children) {
            child.removeParent(detachIt);
        }
        removeFromTerms(detachIt);
    }

    /**
     * Look for previously created item, or create
     * @param useGoId
     * @return the term with the passed ID
     */
    private GoTerm getOrCreateTerm(String useGoId) {
        // A repeated id returns the existing term instead of replacing it, so earlier parent and
        // child links survive.
        GoTerm term = (GoTerm)this.termsById.get(useGoId);
        if (term == null) {
            term = new GoTermNode(useGoId);
            this.termsById.put(useGoId, term);
        }
        return term;
    }

    private void removeFromTerms(GoTerm term) {
        // Removes the term only from the primary map, and only by its own id.
        this.termsById.remove(term.getGoId());
    }

    private void registerAltIds(Set prevAltIds, GoTerm currTerm) {
        for (String altId : (Set<String>) prevAltIds) {
            // If two terms list the same alternate id, the later term overwrites the earlier
            // mapping.
            this.altIdTerms.put(altId, currTerm);
        }
    }

    /**
     * Loads the GO hierarchy and prints a short summary.
     * @param args
     */
    public static final void main(String args[]) {
        StatusReporter status = INSTANCE.load((ProgressListener)null);
        status.setListener( null );
        // The term count and the looked-up term's child count are printed only when isDone reports
        // false.
        if ( status.isDone() ) {
            return;
        }
        System.out.println("" + INSTANCE.size() + " GO terms parsed");

        GoTerm metabolism = INSTANCE.getTerm("GO:0008150");
        System.out.println(metabolism.getName() + " has " +
                           metabolism.getChildren().size() + " children");
    }

    static final String accessSourceUrl(GoTermStore store) {
        return store.sourceUrl;
    }

}
