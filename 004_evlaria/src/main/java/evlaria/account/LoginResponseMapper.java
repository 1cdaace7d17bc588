/*
 * Turns the wrapped HTTP result of a login call into a LoginResponse by checks in a fixed order: a
 * missing response, a transport exception, a failing status, an explicit false "success" flag, and
 * then the shape of the body. A sign-on block takes precedence over a merchant list, and a
 * merchant list is used only when no user object is present. Gson reads the sign-on and merchant
 * JSON, while User is built straight from its JSONObject.
 */
package evlaria.account;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import evlaria.account.oidc.OpenIdConnectLoginConfig;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.models.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.List;

/**
 * Reads the server's answer to a login: the user with the merchant configuration, the merchants
 * to choose from, the merchant's sign-on, or the error by its status.
 */
public class LoginResponseMapper {
    @NonNull
    private final Gson gson;

    public LoginResponseMapper(@NonNull Gson gson) {
        this.gson = gson;
    }

    @NonNull
    public LoginResponse map(@Nullable WrappedResponse response) {
        // A missing response has no status or exception to inspect, so it maps to UNKNOWN.
        if (response == null) return LoginResponse.error(LoginError.UNKNOWN);
        if (response.getException() != null) {
            // Only a SocketTimeoutException gives TIMEOUT; any other exception, such as an unknown
            // host, gives CONNECTIVITY.
            return LoginResponse.error(response.getException() instanceof SocketTimeoutException ? LoginError.TIMEOUT : LoginError.CONNECTIVITY);
        }
        if (!response.success()) return LoginResponse.error(errorOf(response.getStatusCode()));
        JSONObject json = response.getJsonContent();
        // A missing "success" key defaults to true, so only an explicit false means bad
        // credentials.
        if (!json.optBoolean("success", true)) return LoginResponse.error(LoginError.INVALID_CREDENTIALS);

        // When "open_id_connect" is present it is returned at once, and any user or merchants in
        // the same body are ignored.
        JSONObject oidc = json.optJSONObject("open_id_connect");
        if (oidc != null) {
            return new LoginResponse(null, null, null, gson.fromJson(oidc.toString(), OpenIdConnectLoginConfig.class), null);
        }
        JSONArray merchants = json.optJSONArray("merchants");
        // The merchant path needs no "user" object; when both are present the user path wins. An
        // empty array gives an empty list together with INVALID_CREDENTIALS.
        if (merchants != null && json.optJSONObject("user") == null) {
            List<LoginMerchant> list = gson.fromJson(merchants.toString(), new TypeToken<List<LoginMerchant>>() {}.getType());
            return new LoginResponse(null, list, list.isEmpty() ? LoginError.INVALID_CREDENTIALS : null, null, null);
        }
        JSONObject userJson = json.optJSONObject("user");
        User user = null;
        if (userJson != null) {
            try {
                // A User that fails to build yields INVALID_RESPONSE. A body without "user" still
                // succeeds, with a null user inside UserLoginResponse.
                user = new User(userJson);
            } catch (Exception e) {
                return LoginResponse.error(LoginError.INVALID_RESPONSE);
            }
        }
        // isNull is true both for an absent key and for a JSON null. Without that check, optString
        // would turn a JSON null into the text "null".
        String refreshToken = json.isNull("refresh_token") ? null : json.optString("refresh_token", null);
        return new LoginResponse(new UserLoginResponse(user, json.optJSONObject("configuration")), null, null, null, refreshToken);
    }

    @NonNull
    static LoginError errorOf(int statusCode) {
        switch (statusCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_NOT_FOUND:
                return LoginError.INVALID_CREDENTIALS;
            case HttpURLConnection.HTTP_FORBIDDEN:
                return LoginError.UNAUTHORIZED_AS_DRIVER;
            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                return LoginError.TIMEOUT;
            case 423:
                return LoginError.LOCKED;
            default:
                return LoginError.UNKNOWN;
        }
    }
}
