/*
 * Declares the driver login calls, each returning a LoginResponse, plus token refresh from a url,
 * logout with an optional callback, and requests for a phone code or a password resend that report
 * a boolean outcome.
 */
package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import evlaria.account.LoginResponse;
import evlaria.connection.http.callbacks.ResponseCallback;

/**
 * Logging in and out, and the requests around it.
 */
public interface AuthenticationApi {
    @NonNull
    LoginResponse loginWithPhone(@NonNull String phone, @NonNull String verificationCode, @Nullable String merchantUuid, @NonNull String countryCode);

    @NonNull
    LoginResponse loginWithEmail(@NonNull String email, @NonNull String password, @Nullable String merchantUuid);

    @NonNull
    LoginResponse loginWithOIDCToken(@NonNull String oidcToken);

    @NonNull
    LoginResponse loginWithQRCode(@NonNull String loginToken, @NonNull String loginSecret);

    @NonNull
    LoginResponse refreshTokens(@NonNull String url);

    void logout(@Nullable ResponseCallback callback);

    boolean requestPhoneVerificationCode(@NonNull String phone);

    boolean requestResendPassword(@NonNull String email);

    /**
     * Builds a url from the same token and secret pair that loginWithQRCode takes.
     */
    String createLoginUrl(@NonNull String loginToken, @NonNull String loginSecret);
}
