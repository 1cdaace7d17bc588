/*
 * Callback contract for chat data requests: one method receives a result collection, the other an
 * error.
 */
package evlaria.chat.result_receivers;

import androidx.annotation.NonNull;

import evlaria.chat.enums.error.DataAccessRequestError;

import java.util.Collection;

public interface ChatDataResultReceiver<T> {
    void onResult(@NonNull Collection<T> result);

    void onError(@NonNull DataAccessRequestError error);
}
