/*
 * Stream helpers: a raw byte copy between two streams, a line-based read into a String, and a full
 * read into a byte array. Only the string reader closes the input stream. The other two leave the
 * streams for the caller to close.
 */
package evlaria.util;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class Streams {
    /**
     * Copies in 1 KB chunks until read returns -1. Any exception stops the copy silently, so
     * partial output is possible.
     */
    public static void CopyStream(@NonNull InputStream is, @NonNull OutputStream os) {
        final int buffer_size = 1024;
        try {
            byte[] bytes = new byte[buffer_size];
            for (; ; ) {
                // Read bytes from input stream

                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;

                // Write bytes to output stream
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
        }
    }

    @NonNull
    public static String convertStreamToString(@NonNull InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, gets a trailing newline, so the text "a\nb"
                // becomes "a\nb\n". Line separators like \r\n are normalised to \n.
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The input is closed even when reading failed, and whatever was read before the
                // error is still returned.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Reads in 4 KB chunks until end of stream. An IOException from the input propagates to the
     * caller.
     */
    public static byte[] toByteArray(@NonNull InputStream input) throws IOException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[1024 * 4];

            for (int nread; (nread = input.read(buffer, 0, buffer.length)) != -1; ) {
                output.write(buffer, 0, nread);
            }

            return output.toByteArray();
        }
    }
}
