package com.telvizo.labs.enviz.visualization.go;

import com.telvizo.labs.enviz.utils.CopyHaltedException;

import com.telvizo.labs.enviz.utils.CountingInputStream;
import com.telvizo.labs.enviz.utils.DownloadInfoImpl;
import com.telvizo.labs.enviz.utils.FileUtils;
import com.telvizo.labs.enviz.utils.InternetDataDownloader;
import com.telvizo.labs.enviz.utils.LoadState;
import com.telvizo.labs.enviz.utils.OldDataFileHandling;
import com.telvizo.labs.enviz.utils.ProgressListener;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Proxy;

/**
 * Reads go.obo line by line and hands out only the lines inside TERM stanzas. It is Closeable so
 * the reader and the counting stream underneath it can be released.
 */
class GoHierarchyLoader extends InternetDataDownloader implements Closeable {
    private BufferedReader      reader;
    private CountingInputStream cis;

    final GoTermStore            goStore;
    private final UnreadableDataPolicy unreadableDataPolicy;

    /**
     * The editor form of go.obo divides GO terms into stanzas - currently there are TYPEDEFS and TERM. We only care about the latter
     */
    private GoTermType stanzaType = null;



    /**
     * A local copy of the GO Hierarchy data file is used if it is recent enough; otherwise a new one is downloaded.
     * @param pl
     * @param proxy
     */
    GoHierarchyLoader(GoTermStore store, String dataFileName, ProgressListener pl, Proxy proxy, int maxAgeSec,
                            OldDataFileHandling oldDataFileHandling, UnreadableDataPolicy unreadableDataPolicy, String msg) {
        super(GoTermStore.getSourceUrl(store), oldDataFileHandling);
        this.goStore = store;
        this.unreadableDataPolicy = unreadableDataPolicy;

        // does not download if we have a recent file
        setDownloadedDataInfo(ensureLocalUpdatedData(pl, proxy, maxAgeSec, "GO Hierarchy", msg));

        // On these statuses the reader is never opened, so callers must check the status before
        // calling readNextTerms.
        switch (getDownloadedDataInfo().getStatus()) {
        case NO_FILE: case HALTED: case HALTED_CLEANUP_FAILED: // could not find or download file
            return;
        }
        // The progress total is the file size in bytes, which matches the byte count kept by cis
        // in readNextTerms.
        int total = (int)new File(getLocalDataFilePath()).length();
        if (pl != null) pl.setTotal(total);

        try {
            openReader();
        } catch (IOException ioe) {  // couldn't open a Reader on this file
            // A single re-download is tried, and only when the unreadable file was the existing
            // local copy rather than one just fetched.
            if (this.unreadableDataPolicy == UnreadableDataPolicy.LOAD_FROM_INTERNET_WHEN_UNREADABLE
                    && getDownloadedDataInfo().getStatus() == LoadState.USING_EXISTING_LOCAL_FILE) {
                msg = "There was a problem reading your local GO Hierarchy data. We'll attempt to fix by downloading a new data file.";
                setDownloadedDataInfo(ensureLocalUpdatedData(pl, proxy, 0, "GO Hierarchy", msg)); // should get a new local file
                // Any status other than USING_NEW_FILE leaves the reader unopened; a kept local
                // file is the unreadable one.
                if (getDownloadedDataInfo().getStatus() != LoadState.USING_NEW_FILE) {
                    if (getDownloadedDataInfo().getStatus() == LoadState.USING_EXISTING_LOCAL_FILE
                        || getDownloadedDataInfo().getStatus() == LoadState.USING_OLD_FILE) {
                        setDownloadedDataInfo(new DownloadInfoImpl(LoadState.UNREADABLE_FILE, ioe.getMessage()));
                    }
                    return; // there was some problem in downloading
                }
                try {
                    openReader();
                } catch (IOException e1) {
                    setDownloadedDataInfo(new DownloadInfoImpl(LoadState.UNREADABLE_FILE, e1.getMessage()));
                }
            } else { // local file can't be read and we're not allowed to try again
                setDownloadedDataInfo(new DownloadInfoImpl(LoadState.UNREADABLE_FILE, ioe.getMessage()));
            }
        }
    }


    /**
     * If opening fails, whatever was opened is closed before the IOException propagates, so no
     * file handle is left behind.
     */
    private void openReader() throws IOException {
        try {
            this.cis = new CountingInputStream(FileUtils.openInputStream(getLocalDataFilePath(), false));
            this.reader = new BufferedReader(new InputStreamReader(this.cis));
        } catch (IOException ioe) { // if we can't get a local Reader, just be sure to clean up
            FileUtils.closeQuietly(this.reader, "We couldn't close the BufferedReader for '" + getLocalDataFilePath() + "'!");
            FileUtils.closeQuietly(this.cis,    "We couldn't close the CountingInputStream for '" + getLocalDataFilePath() + "'!");
            throw ioe;
        }
    }


    /**
     * @return a new GoTermType if the line starts a new GO stanza, null otherwise
     */
    private GoTermType parseStanza(String line) {
        int len = line.length();
        
        // Guards charAt(len-1) below, which would fail on an empty line.
        if (line.isEmpty()) {
        	return null;
        }
        // For example "[Term]" passes "Term" to fromLabel. Lines are trimmed before this, so
        // surrounding spaces do not stop a match.
        if (line.charAt(0) == '[' && line.charAt(len-1) == ']') {
            return GoTermType.fromLabel(line.substring(1, len-1));
        } else {
            return null;
        }
    }


    /**
     * If the line is a GO Term Id line, returns the ID; otherwise returns null.
     */
    private String parseId(String line) {
        if (line.startsWith("id: ")) return valueAfter(line, "id: ");
        return null;
    }


    /**
     * If the line contains an 'is_a' note, return the name of the parent; otherwise returns null
     */
    private String parseIsA(String line) {
        // For example "is_a: A ! B" gives "A".
        if (line.startsWith("is_a: ")) return stripComment(valueAfter(line, "is_a: "));
        return null;
    }


    /**
     * If the line is a GO Term Name line, returns the Name; otherwise returns null.
     */
    private String parseName(String line) {
        if (line.startsWith("name: ")) return valueAfter(line, "name: ");
        return null;
    }


    /**
     * If the line is a namespace line, returns the namespace; otherwise returns null.
     */
    private String parseNamespace(String line) {
        if (line.startsWith("namespace: ")) return valueAfter(line, "namespace: ");
        return null;
    }


    /**
     * If the line is a Alt Id line, returns the ID; otherwise returns null.
     */
    private String parseAltId(String line) {
        if (line.startsWith("alt_id: ")) return valueAfter(line, "alt_id: ");
        return null;
    }


    /**
     * If the line is a Obsolete line, returns the boolean value on the line; otherwise returns false.
     */
    private boolean parseObsolete(String line) {
        // Boolean.valueOf gives true only for "true" in any letter case; any other value gives
        // false.
        if (line.startsWith("is_obsolete: ")) return Boolean.valueOf(valueAfter(line, "is_obsolete: "));
        return false;
    }


    /**
     * @return true iff the line starts with an exclamation mark (!) character
     */
    private boolean isCommentLine(String stanza) {
        // This is checked before trimming, so a "!" that follows leading whitespace does not make
        // a comment line.
        return stanza.startsWith("!");
    }


    /**
     * @return the trimmed substring of line after idName, where line is expected to look like "idName <value>"
     */
    private String valueAfter(String line, String idName) {
            // The caller must have checked startsWith(idName) first, because the prefix is cut by
            // length only.
            return line.substring(idName.length()).trim();
    }


    /**
     * GO names and synonyms can be followed by comments starting with an exclamation mark; we don't want those
     * @return all the characters in line up to (but not including) the first exclamation mark character (!), from left to
     * right, OR the whole line, if none was found
     */
    public final String stripComment(String line) {
        // The result is trimmed only when a "!" is found; a line without one is returned
        // untouched.
        int iex = line.indexOf("!");
        if (iex < 0) {
            return line;
        } else {
            return line.substring(0, iex).trim();
        }
    }


    @Override
    public final String readNextTerms(ProgressListener pl) throws CopyHaltedException,  IOException {
        String line;

        // The stanza type is kept in a field across calls. Lines before the first header are
        // skipped, and blank lines inside a TERM stanza are returned as "".
        while ((line = this.reader.readLine()) != null) {

            if (pl != null) {
                if (pl.getTask().isHalted()) throw new CopyHaltedException();
                int total = pl.getTotal();
                // Progress is reported only after a total has been set, as the constructor does
                // from the file size.
                if (total > 0) pl.updateProgress(this.cis.getBytesRead());     // can measure exactly how far through the data we are
            }

            if (isCommentLine(line)) continue;
            line = line.trim();

            // Header lines themselves are never returned; they only switch which stanza the
            // following lines belong to.
            GoTermType stanzatype = parseStanza(line);      // TYPEDEF and TERM stanzas may be interspersed with each other -- don't mix up their data!
            if (stanzatype != null) {
                this.stanzaType = stanzatype;
                continue;
            } else if (this.stanzaType == GoTermType.TERM) {           // this line belongs to a TERM stanza
                return line;
            }
        }
        return null;
    }


    /**
     * Both fields are checked for null because openReader may have failed before assigning them.
     */
    @Override
    public final void close() throws IOException {
        if (this.reader != null) this.reader.close();
        if (this.cis != null)    this.cis.close();
    }

    /**
     * Static accessors give GoTermStore access to the record parsers.
     */
    static final String accessId(GoHierarchyLoader loader, String record) {
        return loader.parseId(record);
    }

    static final String accessIsA(GoHierarchyLoader loader, String record) {
        return loader.parseIsA(record);
    }

    static final String accessName(GoHierarchyLoader loader, String record) {
        return loader.parseName(record);
    }

    static final String accessNamespace(GoHierarchyLoader loader, String record) {
        return loader.parseNamespace(record);
    }

    static final String accessAltId(GoHierarchyLoader loader, String record) {
        return loader.parseAltId(record);
    }

    static final boolean accessObsolete(GoHierarchyLoader loader, String record) {
        return loader.parseObsolete(record);
    }
}
