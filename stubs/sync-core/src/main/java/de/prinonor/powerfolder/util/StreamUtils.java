// Stand-in for the sync core's stream helpers.
package de.prinonor.powerfolder.util;

import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

    /** Reads the stream to its end and closes it. */
    public static byte[] readIntoByteArray(InputStream in) throws IOException {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }
}
