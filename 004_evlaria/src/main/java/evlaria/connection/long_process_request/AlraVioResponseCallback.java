package evlaria.connection.long_process_request;

import androidx.annotation.NonNull;

/**
 * Told when a long-process request the server answered later has finished.
 */
public interface AlraVioResponseCallback {
    void onAlraVioResponse(@NonNull AlraVioResponse response);
}
