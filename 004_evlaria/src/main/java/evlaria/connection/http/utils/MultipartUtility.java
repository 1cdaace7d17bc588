package evlaria.connection.http.utils;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

/**
 * The params of a request that uploads files (multipart): the file bytes ride in the JSON params
 * under MULTIPART_BINARY (one file) or MULTIPART_BINARIES (several), base64 encoded.
 */
public final class MultipartUtility {
    public static final String MULTIPART_BINARY = "MULTIPART_BINARY";
    public static final String MULTIPART_BINARIES = "MULTIPART_BINARIES";

    private MultipartUtility() {
    }

    public static boolean hasMultipartData(@NonNull JsonObject params) {
        return params.has(MULTIPART_BINARY) || params.has(MULTIPART_BINARIES);
    }
}
