package evlaria.account;

import androidx.annotation.NonNull;

import evlaria.models.User;
import evlaria.models.configuration.Configuration;

/**
 * Told when the driver logged in, logged out, or lost the login (the server refused the tokens).
 */
public interface LoginStateListener {
    void onUserLoggedIn(@NonNull String region, @NonNull User user, @NonNull Configuration configuration);

    void onLoggedOut();

    void onAuthenticationError();
}
