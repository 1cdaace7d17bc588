package evlaria.account;

import androidx.annotation.Nullable;

/**
 * The logged-in user's id and the credentials the requests carry.
 */
public interface CredentialsProvider {
    long getUserId();

    @Nullable
    String getAuthenticationToken();

    @Nullable
    String getCredentials();
}
