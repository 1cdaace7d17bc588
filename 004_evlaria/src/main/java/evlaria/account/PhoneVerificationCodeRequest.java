package evlaria.account;

import androidx.annotation.Nullable;

/**
 * The outcome of asking for a verification code by SMS: sent, or why not.
 */
public class PhoneVerificationCodeRequest {
    public enum Error {
        INVALID_PHONE_NUMBER,
        NETWORK_ERROR
    }

    @Nullable
    public final Error error;

    public PhoneVerificationCodeRequest() {
        this(null);
    }

    public PhoneVerificationCodeRequest(@Nullable Error error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }
}
