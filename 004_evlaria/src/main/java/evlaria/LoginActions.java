/*
 * Declares the login requests the host can make; each reports through a callback instead of a
 * return value. The merchant variants take a LoginMerchant, the kind
 * LoginCallback.onLoginMultipleResults hands out when the credentials match several merchants, so
 * the driver can log in again with one.
 */
package evlaria;

import androidx.annotation.NonNull;

import evlaria.account.LoginCallback;
import evlaria.account.LoginMerchant;
import evlaria.account.PhoneVerificationCodeRequest;
import evlaria.account.ResetPasswordRequestCallback;
import evlaria.account.TokensRefreshStage;
import evlaria.content.ResultCallback;

/**
 * The ways the driver logs in, and the requests around them.
 */
public interface LoginActions {
    /**
     * This call, loginWithOIDCToken and refreshTokens take an explicit region; the email and phone
     * logins do not.
     */
    void loginWithQRCode(@NonNull String region, @NonNull String token, @NonNull String secret, @NonNull LoginCallback callback);

    void loginWithOIDCToken(@NonNull String region, @NonNull String token, @NonNull LoginCallback callback);

    void loginWithEmail(@NonNull String email, @NonNull String password, @NonNull LoginCallback callback);

    void loginWithPhone(@NonNull String phoneNumber, @NonNull String verificationCode, @NonNull LoginCallback callback);

    void loginWithEmailAndMerchant(@NonNull String email, @NonNull String password, @NonNull LoginMerchant merchant,
                                   @NonNull LoginCallback callback);

    void loginWithPhoneAndMerchant(@NonNull String phoneNumber, @NonNull String verificationCode, @NonNull LoginMerchant merchant,
                                   @NonNull LoginCallback callback);

    void requestConfirmation(@NonNull String phoneNumber, @NonNull ResultCallback<PhoneVerificationCodeRequest> result);

    void forgotPassword(@NonNull String email, @NonNull ResultCallback<ResetPasswordRequestCallback> result);

    /**
     * Its outcome comes back as a TokensRefreshStage through ResultCallback, not through a
     * LoginCallback.
     */
    void refreshTokens(@NonNull String region, @NonNull String token, @NonNull String secret,
                       @NonNull ResultCallback<TokensRefreshStage> result);
}
