package evlaria.location;

import androidx.annotation.NonNull;

/**
 * Callback receiving the exception from a failed Google API task.
 */
public interface GoogleApiTaskErrorListener {

    void onGoogleApiTaskError(@NonNull Exception exception);

}
