package evlaria.connection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.models.User;

/**
 * Told when the logged-in user's credentials change or are cleared.
 */
public interface CredentialChangeListener {
    void onCredentialsUpdated(@NonNull String region, @Nullable User user, @Nullable String authenticationToken,
                              @Nullable String credentials);

    void onCredentialsCleared();
}
