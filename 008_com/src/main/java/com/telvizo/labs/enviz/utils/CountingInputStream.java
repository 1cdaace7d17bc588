package com.telvizo.labs.enviz.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * A <code>CountingInputStream</code> is a wrapper for an <code>InputStream</code> that 
 * keeps track of how many bytes have been read so far via calls to methods of its 
 * <code>read(...)</code> family of methods.
 * <p>
 * <p><strong>Note:</strong> it is the responsibility of the user also to call <code>close()</code> 
 * on this input stream, after which all subsequent calls to its methods will fail.</p>
 * <p>Calls to <code>skip(n)</code> add the number of bytes actually skipped to the count.</p>
 * <p>Since one is not permitted to skip past the end of an input stream, calling 
 * <code>skip(n)</code> on this object does not cause the number of bytes returned by the method 
 * <code>getBytesRead()</code> to exceed the size of the input stream.</p>
 * <p>Once <code>mark()</code> has been called on this object, calls to <code>reset()</code> set
 * the count of bytes read equal to the number of bytes read as of the last call to <code>mark(...)</code>.
 * 
 */
public class CountingInputStream extends InputStream {
    private volatile InputStream wrapped;
    /**
     * Count captured by the last mark(); reset() restores bytesRead to this value so the count
     * follows the wrapped stream's position.
     */
    private int markedBytes;
    
    // number of bytes read or skipped so far; restored to the marked count on reset()
    private int bytesRead;

    public CountingInputStream(InputStream in) {
        this.wrapped = in;
    }

    public final int getBytesRead() {
        return this.bytesRead;
    }

    @Override
    public final int read() throws IOException {
        // Only a real byte advances the count; -1 at end of stream leaves it unchanged.
        int i = wrapped.read();
        if (i != -1) {
            this.bytesRead++;
        }
        return i;
    }

    @Override
    public final int read(byte[] buf) throws IOException {
        int n = wrapped.read(buf);
        // End of stream (-1) and empty reads (0) add nothing, so only positive counts are summed.
        if (n > 0) {
            this.bytesRead += n;
        }
        return n;
    }

    @Override
    public final int read(byte[] buf, int off, int len) throws IOException {
        int n = wrapped.read(buf, off, len);
        if (n > 0) {
            this.bytesRead += n;
        }
        return n;
    }

    @Override
    public final long skip(long n) throws IOException {
        // Adds what the wrapped stream reports as skipped, not the requested n; the += narrows
        // this long into the int count.
        final long m = wrapped.skip(n);
        this.bytesRead += m;
        return m;
    }

    @Override
    public final int available() throws IOException {
        return wrapped.available();
    }

    /**
     * Closes this input stream.
     * <br>Further calls to methods of this input stream will result in an IOException!
     */
    @Override
    public final void close() throws IOException {
        wrapped.close();
    }

    @Override
    public final synchronized void mark(int readLimit) {
        // The wrapped stream is marked first and the count recorded after, so a later reset()
        // restores both together.
        wrapped.mark(readLimit);
        this.markedBytes = this.bytesRead;
    }

    @Override
    public final synchronized void reset() throws IOException {
        // If the wrapped reset() throws, the count keeps its current value, matching the unmoved
        // stream.
        wrapped.reset();
        this.bytesRead = this.markedBytes;
    }

    /**
     * Returns whether the wrapped stream supports marking.
     */
    @Override
    public final boolean markSupported() {
        return wrapped.markSupported();
    }

}
