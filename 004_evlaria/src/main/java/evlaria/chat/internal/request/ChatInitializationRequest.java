package evlaria.chat.internal.request;

import androidx.annotation.NonNull;

import evlaria.chat.result_receivers.UsersResultReceiver;

/**
 * Request object holding the user id and the result receiver for building responses.
 */
public class ChatInitializationRequest {

    /**
     * Both fields are public and final, so the getters are only a second way to read the same
     * values.
     */
    public final long userId;
    @NonNull public final UsersResultReceiver resultReceiver;

    public ChatInitializationRequest(long userId, @NonNull UsersResultReceiver resultReceiver) {
        this.userId = userId;
        this.resultReceiver = resultReceiver;
    }

    public long getUserId() {
        return userId;
    }

    @NonNull
    public UsersResultReceiver getResultReceiver() {
        return resultReceiver;
    }
}
