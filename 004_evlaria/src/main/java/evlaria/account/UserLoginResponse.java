package evlaria.account;

import androidx.annotation.Nullable;

import evlaria.models.User;

import org.json.JSONObject;

/**
 * The logged-in user and the merchant configuration that a successful login brings.
 */
public class UserLoginResponse {
    @Nullable
    private final User user;
    @Nullable
    private final JSONObject config;

    public UserLoginResponse(@Nullable User user, @Nullable JSONObject config) {
        this.user = user;
        this.config = config;
    }

    @Nullable
    public User getUser() {
        return user;
    }

    @Nullable
    public JSONObject getConfig() {
        return config;
    }
}
