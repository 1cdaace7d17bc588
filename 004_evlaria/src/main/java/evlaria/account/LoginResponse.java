/*
 * Holds one answer to a login: the user with its configuration, a merchant list to choose from, a
 * single sign-on configuration, or an error. The static error factory fills only the error and
 * leaves every other part empty. The merchant list is never null, so callers can iterate it
 * without a check.
 */
package evlaria.account;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.account.oidc.OpenIdConnectLoginConfig;

import java.util.Collections;
import java.util.List;

/**
 * What the server answered a login: the user, the merchants to choose from, the merchant's
 * sign-on, or an error.
 */
public class LoginResponse {
    @Nullable
    private final UserLoginResponse user;
    @NonNull
    private final List<LoginMerchant> merchants;
    @Nullable
    private final LoginError error;
    @Nullable
    private final OpenIdConnectLoginConfig openIdConnectConfig;
    @Nullable
    private final String refreshToken;

    public LoginResponse(@Nullable UserLoginResponse user, @Nullable List<LoginMerchant> merchants, @Nullable LoginError error,
                         @Nullable OpenIdConnectLoginConfig openIdConnectConfig, @Nullable String refreshToken) {
        this.user = user;
        // A null list becomes Collections.emptyList(), which is immutable, so code that receives
        // it from getMerchants must not add to it.
        this.merchants = merchants == null ? Collections.emptyList() : merchants;
        this.error = error;
        this.openIdConnectConfig = openIdConnectConfig;
        this.refreshToken = refreshToken;
    }

    @NonNull
    public static LoginResponse error(@NonNull LoginError error) {
        return new LoginResponse(null, null, error, null, null);
    }

    @Nullable
    public UserLoginResponse getUser() {
        return user;
    }

    @NonNull
    public List<LoginMerchant> getMerchants() {
        return merchants;
    }

    @Nullable
    public LoginError getError() {
        return error;
    }

    /**
     * Only the error field decides this; for example, the mapper returns an empty merchant list
     * together with INVALID_CREDENTIALS, and that counts as an error.
     */
    public boolean isError() {
        return error != null;
    }

    @Nullable
    public OpenIdConnectLoginConfig getOpenIdConnectConfig() {
        return openIdConnectConfig;
    }

    @Nullable
    public String getRefreshToken() {
        return refreshToken;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints only the user's id and whether a sign-on configuration exists, not its fields,
        // and leaves the refresh token out.
        return "LoginResponse{user=" + (user != null && user.getUser() != null ? user.getUser().getId() : null)
                + ", merchants=" + merchants + ", error=" + error + ", oidc=" + (openIdConnectConfig != null) + '}';
    }
}
