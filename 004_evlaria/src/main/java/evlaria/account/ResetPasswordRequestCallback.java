package evlaria.account;

import androidx.annotation.Nullable;

/**
 * The outcome of asking for a password reset email: sent, or why not.
 */
public class ResetPasswordRequestCallback {
    public enum Error {
        INVALID_EMAIL,
        NETWORK_ERROR
    }

    @Nullable
    public final Error error;

    public ResetPasswordRequestCallback() {
        this(null);
    }

    public ResetPasswordRequestCallback(@Nullable Error error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }
}
