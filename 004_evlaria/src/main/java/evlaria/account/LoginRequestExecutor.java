package evlaria.account;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.SDKExecutors;
import evlaria.connection.http.api.AuthenticationApi;
import evlaria.content.ResultCallback;
import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;
import evlaria.providers.RegionProvider;

/**
 * Runs a login request off the main thread. A login by email or phone that the server of the
 * current region does not know is tried in the other regions, one after the other; the answer
 * comes back on the main thread.
 */
public class LoginRequestExecutor {

    /** A login by email: email, password and the merchant's uuid (null for any merchant). */
    public interface EmailLoginRequest {
        @NonNull
        LoginResponse login(@NonNull String email, @NonNull String password, @Nullable String merchantUuid);
    }

    /** A login by phone: the phone, the code the driver got, and the merchant's uuid. */
    public interface PhoneLoginRequest {
        @NonNull
        LoginResponse login(@NonNull String phone, @NonNull String code, @Nullable String merchantUuid);
    }

    @NonNull
    private final AuthenticationApi api;
    @NonNull
    private final EnvironmentRegionSetter regionSetter;
    @NonNull
    private final LoginAttemptListener loginAttemptListener;
    @NonNull
    private final RegionProvider regionProvider;
    @NonNull
    private final SDKExecutors executors;

    public LoginRequestExecutor(@NonNull AuthenticationApi api, @NonNull EnvironmentRegionSetter regionSetter,
                                @NonNull LoginAttemptListener loginAttemptListener, @NonNull RegionProvider regionProvider,
                                @NonNull SDKExecutors executors) {
        this.api = api;
        this.regionSetter = regionSetter;
        this.loginAttemptListener = loginAttemptListener;
        this.regionProvider = regionProvider;
        this.executors = executors;
    }

    public void loginWithTokenAndSecret(@NonNull String token, @NonNull String secret, @NonNull ResultCallback<LoginResponse> callback) {
        executors.network().execute(() -> {
            LoginResponse response = api.loginWithQRCode(token, secret);
            executors.mainThread().execute(() -> callback.onResult(response));
        });
    }

    public void loginWithEmail(@NonNull String email, @NonNull String password, @Nullable LoginMerchant merchant,
                               @NonNull EmailLoginRequest request, @NonNull ResultCallback<LoginResponse> callback) {
        run(merchant, merchantUuid -> request.login(email, password, merchantUuid), callback);
    }

    public void loginWithPhone(@NonNull String phone, @NonNull String code, @Nullable LoginMerchant merchant,
                               @NonNull String countryCode, @NonNull PhoneLoginRequest request,
                               @NonNull ResultCallback<LoginResponse> callback) {
        run(merchant, merchantUuid -> request.login(phone, code, merchantUuid), callback);
    }

    private interface Attempt {
        LoginResponse login(@Nullable String merchantUuid);
    }

    private void run(@Nullable LoginMerchant merchant, @NonNull Attempt attempt, @NonNull ResultCallback<LoginResponse> callback) {
        executors.network().execute(() -> {
            if (merchant != null && !merchant.getRegion().isEmpty() && !merchant.getRegion().equals(regionProvider.getRegion())) {
                regionSetter.setRegion(merchant.getRegion());
            }
            String merchantUuid = merchant == null ? null : merchant.getUuid();
            LoginResponse response = attempt.login(merchantUuid);
            // A merchant given by the driver is only looked for in its own region.
            while (merchant == null && response.getError() == LoginError.INVALID_CREDENTIALS) {
                String next = regionSetter.switchToNextRegion();
                if (next == null) break;
                BringgLog.info(LogTag.LOGIN, "credentials unknown in the region, trying region " + next);
                response = attempt.login(null);
            }
            loginAttemptListener.onLoginAttemptDone();
            LoginResponse result = response;
            executors.mainThread().execute(() -> callback.onResult(result));
        });
    }

    /** Tells the callback about an answer that holds no user: the merchants, the sign-on, or a failure. */
    public void dispatchResult(@NonNull LoginResponse response, @NonNull LoginCallback callback) {
        if (response.getError() != null) {
            callback.onLoginFailed(response.getError());
        } else if (response.getOpenIdConnectConfig() != null) {
            callback.onShouldLoginWithSSO(response.getOpenIdConnectConfig());
        } else if (!response.getMerchants().isEmpty()) {
            callback.onLoginMultipleResults(response.getMerchants());
        } else {
            callback.onLoginFailed(LoginError.INVALID_RESPONSE);
        }
    }
}
