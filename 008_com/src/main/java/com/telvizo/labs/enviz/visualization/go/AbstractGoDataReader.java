/*
 * Opens a gzip-compressed local data file for subclasses to read line by line, once the superclass
 * has found or downloaded a local copy. The constructor asks ensureLocalUpdatedData for a usable
 * file and stores the result with setDownloadedDataInfo. It then builds the reader chain. If
 * opening fails, the policy allows a reload and the file was an existing local copy, it forces one
 * fresh download and tries again. Every outcome is recorded as the downloaded-data status, and the
 * reader stays null when nothing was opened. Subclasses pull lines through getReader and skip
 * lines with isComment, read reports compressed bytes consumed for progress, and close releases
 * the stream chain.
 */
package com.telvizo.labs.enviz.visualization.go;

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
import java.util.zip.GZIPInputStream;

abstract class AbstractGoDataReader extends InternetDataDownloader implements Closeable {
    private BufferedReader reader;
    private CountingInputStream measuredStream;
    private GZIPInputStream gzipInputStream;
    /**
     * Decides what the constructor does when the local file can't be opened: retry with a fresh
     * download, or mark it unreadable.
     */
    private final UnreadableDataPolicy unreadableDataPolicy;

    /**
     * @param gene2GoUrl the URL from which the data file may be downloaded.
     **/
    public AbstractGoDataReader(final String gene2GoUrl, final ProgressListener listener,
                                final Proxy proxy, final int longestWaitTimeForLocalUpdate,
                                final String loggingName, 
                                final OldDataFileHandling policyWhenUpdatedDataExists, 
                                final UnreadableDataPolicy unreadableDataPolicy,
                                final String updatePrompt) {
        super(gene2GoUrl, policyWhenUpdatedDataExists);
        this.unreadableDataPolicy = unreadableDataPolicy;

        setDownloadedDataInfo(ensureLocalUpdatedData(listener, proxy, longestWaitTimeForLocalUpdate, 
                                                    loggingName, updatePrompt));

        // With no file, or a halted load, there is nothing to open, so the constructor returns
        // with the reader left null.
        switch (getDownloadedDataInfo().getStatus()) {
        case NO_FILE:
        case HALTED_CLEANUP_FAILED:
        case HALTED: {
            return;
        }
        default: {
        }
        }

        final File f = new File(getLocalDataFilePath());
        // The progress total is the compressed file size, which matches the compressed byte count
        // that read reports.
        final int size = (int) f.length();

        if (listener != null) {
            listener.setTotal(size);
        }

        try {
            openReader();
        } catch (IOException ioe) {
            // A retry happens only when the policy allows it and the file was an existing local
            // copy; a freshly downloaded or old file that fails is marked unreadable at once.
            if (unreadableDataPolicy != UnreadableDataPolicy.LOAD_FROM_INTERNET_WHEN_UNREADABLE
                || getDownloadedDataInfo().getStatus() != LoadState.USING_EXISTING_LOCAL_FILE) {
                setDownloadedDataInfo(new DownloadInfoImpl(LoadState.UNREADABLE_FILE, ioe.getMessage()));
                return;
            }

            // Reset it!
            setDownloadedDataInfo(ensureLocalUpdatedData(listener, proxy, 0L, loggingName,
                                   "There was a problem reading your local " + loggingName 
                                   + " data. We'll attempt to fix by downloading a new data file."));

            // Only a new file is worth reopening; its size replaces the old progress total first.
            // Any other status after the forced refresh is kept as returned.
            if (getDownloadedDataInfo().getStatus() == LoadState.USING_NEW_FILE) {
                if (listener != null) {
                    listener.setTotal((int) new File(getLocalDataFilePath()).length());
                }
                try {
                    openReader();
                } catch (IOException ioe2) {
                    setDownloadedDataInfo(new DownloadInfoImpl(LoadState.UNREADABLE_FILE, ioe2.getMessage()));
                }
            } else if (getDownloadedDataInfo().getStatus() == LoadState.USING_EXISTING_LOCAL_FILE
                       || getDownloadedDataInfo().getStatus() == LoadState.USING_OLD_FILE) {
                // The refresh kept the same unreadable file, so the status becomes unreadable with
                // the first failure's message.
                setDownloadedDataInfo(new DownloadInfoImpl(LoadState.UNREADABLE_FILE, ioe.getMessage()));
            }
        }
    }

    /**
     * Chains file stream, byte counter, gzip decoder and line reader in that order, so the counter
     * sees compressed bytes. On failure it closes whatever parts exist and rethrows, leaving the
     * constructor to decide about a retry.
     */
    private void openReader()  throws IOException {
        try {
            measuredStream = 
                new CountingInputStream(FileUtils.openInputStream(getLocalDataFilePath(), false));
            // GZIPInputStream reads the gzip header in its constructor, so a file that isn't gzip
            // fails here rather than on the first read.
            gzipInputStream = new GZIPInputStream(measuredStream, 8192);
            reader = new BufferedReader(new InputStreamReader(gzipInputStream));
        } catch (IOException ioe) {
            FileUtils.closeQuietly(reader, 
                                   "We couldn't close the BufferedReader for '" 
                                   + getLocalDataFilePath() + "'!");
            FileUtils.closeQuietly(measuredStream,
                                   "We couldn't close the CountingInputStream for '" 
                                   + getLocalDataFilePath() + "'!");
            FileUtils.closeQuietly(gzipInputStream,
                                   "We couldn't close the GZIPInputStream for '" 
                                   + getLocalDataFilePath() + "'!");
            throw ioe;
        }
    }

    /**
     * Returns compressed bytes consumed so far, for comparison with the listener total set in the
     * constructor.
     */
    public final int read() {
        return measuredStream.getBytesRead();
    }

    /**
     * Closing the reader closes the whole chain; the gzip stream is closed on its own as well, in
     * case the reader is null.
     */
    @Override
    public final void close() throws IOException {
        if (reader != null) {
            reader.close();
        }

        if (gzipInputStream != null) {
            gzipInputStream.close();
        }
    }

    /**
     * Any line whose first character is '#' counts as a comment.
     */
    protected final boolean isComment(final String rawLine) {
        return rawLine.startsWith("#");
    }

    protected final BufferedReader getReader() {
        return reader;
    }
}
