package evlaria.providers;

import androidx.annotation.Nullable;

import evlaria.models.User;

/**
 * The user logged in on this device, or null.
 */
public interface LocalUserProvider {
    @Nullable
    User getCurrentUser();
}
