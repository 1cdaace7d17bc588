package evlaria.providers;

import androidx.annotation.NonNull;

import evlaria.content.ResultCallback;

/**
 * The address at a place (null when none is known).
 */
public interface GeocodeProvider {
    void getAddress(double lat, double lng, @NonNull ResultCallback<String> callback);
}
