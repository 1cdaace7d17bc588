/*
 * Performs authentication requests and maps their responses. Phone, email and OIDC logins post
 * credentials to /tokens, and QR-code login issues a GET with token and secret as query
 * parameters. Token refresh uses a dedicated connection call, and all five of these hand the raw
 * response to the injected LoginResponseMapper. Logout queues a DELETE. The two reminder requests
 * post a Utils.sha1 digest of the phone or email to /tokens/remind and report whether handling
 * produced JSON.
 */
package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import evlaria.ErrorCallback;
import evlaria.account.LoginResponse;
import evlaria.account.LoginResponseMapper;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.controllers.LastLocationProvider;
import evlaria.models.ResponseData;
import evlaria.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class LoginApiManager extends BaseApiManager implements AuthenticationApi {

    public final LoginResponseMapper responseMapper;

    public LoginApiManager(@NonNull HttpConnectionManager connection,
                            @NonNull LastLocationProvider lastLocationProvider,
                            @NonNull ErrorCallback errorCallback,
                            @NonNull LoginResponseMapper responseMapper) {

        super(connection, lastLocationProvider, errorCallback);
        this.responseMapper = responseMapper;
    }

    @Override
    @NonNull
    public LoginResponse loginWithPhone(@NonNull String phone,
                                        @NonNull String verificationCode,
                                        @Nullable String merchantUuid,
                                        @NonNull String countryCode) {

        JsonObject body = new JsonObject();
        // The phone is sent only as its Utils.sha1 digest, while the verification code is sent as
        // the password field.
        body.addProperty("phone", Utils.sha1(phone));
        body.addProperty("country_code", countryCode);
        if (merchantUuid != null) {
            body.addProperty("merchant_uuid", merchantUuid);
        }
        body.addProperty("password", verificationCode);
        body.addProperty("show_logs", "false"); // disable API logging for login

        WrappedResponse response = connection.sendAPIPostRequest("/tokens", body,
                4097L);
        return responseMapper.map(response);
    }

    @Override
    @NonNull
    public LoginResponse loginWithEmail(@NonNull String email,
                                        @NonNull String password,
                                        @Nullable String merchantUuid) {

        JsonObject body = new JsonObject();
        body.addProperty("email", Utils.sha1(email.toLowerCase(Locale.ENGLISH)));
        if (merchantUuid != null) {
            body.addProperty("merchant_uuid", merchantUuid);
        }
        body.addProperty("password", password);
        body.addProperty("show_logs", "false"); // disable API logging for login

        WrappedResponse response = connection.sendAPIPostRequest("/tokens", body,
                4097L);
        return responseMapper.map(response);
    }

    @Override
    @NonNull
    public LoginResponse loginWithOIDCToken(@NonNull String oidcToken) {

        JsonObject body = new JsonObject();
        body.addProperty("oidc_token", oidcToken);
        body.addProperty("show_logs", "false"); // disable API logging for login

        WrappedResponse response = connection.sendAPIPostRequest("/tokens", body,
                4097L);
        return responseMapper.map(response);
    }

    @Override
    @NonNull
    public LoginResponse loginWithQRCode(@NonNull String loginToken, @NonNull String loginSecret) {

        // Token and secret travel as query parameters on a GET rather than in a request body.
        String url = createLoginUrl(loginToken, loginSecret);
        WrappedResponse response = connection.sendAPIGetRequest(url, 1L);
        return responseMapper.map(response);
    }

    @Override
    @NonNull
    public LoginResponse refreshTokens(@NonNull String url) {
        WrappedResponse response = connection.sendTokensRequest(url);
        return responseMapper.map(response);
    }

    @Override
    public void logout(@Nullable ResponseCallback callback) {
        // The request is queued rather than sent inline. The callback may be null, and
        // handleGeneralResponse receives it once the DELETE completes.
        connection.sendAPIDeleteRequestByQueue("/tokens", null,
                response -> handleGeneralResponse(new ResponseData(response, "/tokens", null), callback));
    }

    @Override
    public boolean requestPhoneVerificationCode(@NonNull String phone) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", Utils.sha1(phone));
        return postRemindRequest(body);
    }

    @Override
    public boolean requestResendPassword(@NonNull String email) {
        JsonObject body = new JsonObject();
        // Uses the same normalization as loginWithEmail so the digest matches the one login sends.
        body.addProperty("email", Utils.sha1(email.toLowerCase(Locale.ENGLISH)));
        return postRemindRequest(body);
    }

    @NonNull
    @Override
    public String createLoginUrl(@NonNull String loginToken,
                                 @NonNull String loginSecret) {

        StringBuilder builder = new StringBuilder();
        try {
            // URLEncoder escapes reserved characters, so a secret a+b becomes a%2Bb. UTF-8 is a
            // charset every Java platform must support.
            builder.append("?token=").append(URLEncoder.encode(loginToken, "UTF-8"));
            builder.append("&secret=").append(URLEncoder.encode(loginSecret, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "/tokens/login_with_qr_code_token" + builder.toString();
    }

    /**
     * Returns true when handleGeneralResponse returns non-null JSON, and false whenever it returns
     * null.
     */
    public final boolean postRemindRequest(@NonNull JsonObject body) {
        WrappedResponse response = connection.sendAPIPostRequest("/tokens/remind", body,
                1L);
        return handleGeneralResponse(new ResponseData(response, "/tokens/remind", null), null) != null;
    }
}
