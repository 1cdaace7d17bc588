package evlaria.util;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip for text sent or saved, JPEG for images uploaded.
 */
public final class CompressUtil {
    static final int JPEG_QUALITY = 80;

    private CompressUtil() {
    }

    @NonNull
    public static byte[] compress(@NonNull String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** The bitmap as JPEG, or null when it could not be compressed. */
    @Nullable
    public static ByteArrayOutputStream compress(@NonNull Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bytes) ? bytes : null;
    }
}
