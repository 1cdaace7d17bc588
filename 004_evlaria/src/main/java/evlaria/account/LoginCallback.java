package evlaria.account;

import androidx.annotation.NonNull;

import evlaria.account.oidc.OpenIdConnectLoginConfig;

import java.util.List;

/**
 * Told how a login ended.
 */
public interface LoginCallback {
    void onLoginSuccess();

    /** The credentials match users of several merchants: the driver picks one and logs in again. */
    void onLoginMultipleResults(@NonNull List<LoginMerchant> merchants);

    void onLoginFailed(@NonNull LoginError loginError);

    /** The merchant logs its drivers in through its identity provider (single sign-on). */
    void onShouldLoginWithSSO(@NonNull OpenIdConnectLoginConfig config);
}
