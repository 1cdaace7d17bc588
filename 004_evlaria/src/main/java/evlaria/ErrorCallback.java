package evlaria;

import androidx.annotation.NonNull;

import evlaria.models.ResponseData;

/**
 * Told of an API call the server answered with an error.
 */
public interface ErrorCallback {
    void onApiError(@NonNull ResponseData responseData);
}
