package org.apache.a.b;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import org.apache.commons.io.output.StringBuilderWriter;

/**
 * Utility class for I/O stream convenience methods.
 */
public final class StreamUtils {
    static {
        final int BUFFER_SIZE = 4;
        final StringBuilderWriter buffer = new StringBuilderWriter(BUFFER_SIZE);
        final PrintWriter writer = new PrintWriter(buffer);
        writer.println();
        buffer.toString();
        writer.close();
    }
    /**
     * Read the full required content of a stream. The method will attempt to read until the end of stream (EOS),
     * or until desired number of bytes is read.
     *
     * @param inputStream  the stream to fully read
     * @param array        the array where to put read content
     * @return number of read bytes
     * @throws IOException if reading from the stream fails
     */
    public static int readFully(InputStream inputStream, byte[] array) throws IOException {
        final int offset = 0, length = array.length;
        if (length < 0) throw new IllegalArgumentException("Length must not be negative: " + length);
        int remaining = length;
        while (remaining > 0) {
            final int location = length - remaining;
            final int count = inputStream.read(array, offset + location, remaining);
            if (-1 == count) {
                break;
            }
            remaining -= count;
        }

        return length - remaining;
    }
}
