/*
 * Immutable reply to a data request that ties either a result collection or an error to the id of
 * the request it answers.
 */
package evlaria.chat.response;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.chat.enums.error.DataAccessRequestError;

import java.util.Collection;
import java.util.UUID;

/**
 * Each constructor sets exactly one of result and error and leaves the other null, so a null check
 * on error tells success from failure.
 */
public class DataAccessResponse<T> {
    @NonNull
    public final UUID requestId;
    @Nullable
    public final Collection<T> result;
    @Nullable
    public final DataAccessRequestError error;

    public DataAccessResponse(@NonNull UUID requestId, @NonNull Collection<T> result) {
        this.requestId = requestId;
        this.result = result;
        this.error = null;
    }

    /**
     * Error form: result is left null, so a caller must not read result when error is set.
     */
    public DataAccessResponse(@NonNull UUID requestId, @NonNull DataAccessRequestError error) {
        this.requestId = requestId;
        this.result = null;
        this.error = error;
    }

    @NonNull
    public UUID getRequestId() {
        return requestId;
    }

    @Nullable
    public Collection<T> getResult() {
        return result;
    }

    @Nullable
    public DataAccessRequestError getError() {
        return error;
    }
}
