/*
 * Keeps track of the signed-in user: it runs logins by token, email, phone or OIDC token, turns
 * the server response into the current user, and drops that user on logout. Login paths first set
 * the region or refresh the endpoints, then send the request through LoginRequestExecutor or
 * ApiManager, and responses carrying an error or a user end in handleLoginResponse, which checks
 * them, saves the user and runs the post-login operations. The user is cached in currentUser,
 * backed by secured storage and key-value storage, and posted to userLiveData. A generation
 * counter raised by clearCredentials keeps a user refresh begun earlier from writing its result
 * back.
 */
package evlaria.account;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import evlaria.SDKExecutors;
import evlaria.connection.CredentialChangeListener;
import evlaria.connection.http.api.ApiManager;
import evlaria.connection.http.api.AuthenticationApi;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.content.ResultCallback;
import evlaria.controllers.env.EnvironmentManager;
import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;
import evlaria.models.BringgUser;
import evlaria.models.User;
import evlaria.storage.db.SecuredStorageProvider;
import evlaria.storage.kvs.KeyValueStorage;
import evlaria.util.Utils;
import evlaria.util.ext.StringExtensions;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class UserAccount {
    public static final String KEY_ENCRYPTED_PASSWORD = "param_pd_key";
    public static final String KEY_ENCRYPTION_IV = "pd_eiv_key";
    /**
     * Key under which the time of the last successful user fetch is kept as epoch milliseconds;
     * refreshUser and handleUserUpdate write it and getLastUserUpdate reads it.
     */
    public static final String LAST_USER_UPDATE = "last_user_update_ts";
    /**
     * Key for the user id that saveLoggedInUser stores with the other login properties.
     */
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_SMART_LOGIN_EMAIL = "email_key";

    @NonNull
    public final SecuredStorageProvider securedStorage;
    @NonNull
    public final KeyValueStorage keyValueStorage;
    @NonNull
    public final ApiManager apiManager;
    @NonNull
    public final CredentialChangeListener credentialListener;
    @NonNull
    public final EnvironmentStore environmentStore;
    @NonNull
    public final EndpointsFetcher endpointsFetcher;
    @NonNull
    public final PostLoginOperations postLoginOperations;
    @NonNull
    public final LoginRequestExecutor loginRequestExecutor;
    @NonNull
    public final LoginTokenActionExecutor loginTokenActionExecutor;
    @NonNull
    public final SDKExecutors executors;
    @NonNull
    public final EnvironmentManager environmentManager;
    /**
     * Receives each user passed to setCurrentUser; it starts out holding null and is exposed
     * read-only through getUser.
     */
    @NonNull
    public final MutableLiveData<BringgUser> userLiveData = new MutableLiveData<>(null);

    /**
     * In-memory copy of the logged-in user, filled lazily from secured storage by loadCurrentUser
     * and set back to null by clearCredentials.
     */
    @Nullable
    public User currentUser;

    /**
     * Raised under the instance lock by each clearCredentials call; refreshUser records it before
     * its network call and drops the result if it has changed since.
     */
    private int credentialsGeneration;

    public UserAccount(@NonNull SecuredStorageProvider securedStorage,
                       @NonNull KeyValueStorage keyValueStorage,
                       @NonNull EndpointsFetcher endpointsFetcher,
                       @NonNull EndPointConfigProvider endPointConfigProvider,
                       @NonNull ApiManager apiManager,
                       @NonNull CredentialChangeListener credentialListener,
                       @NonNull EnvironmentStore environmentStore,
                       @NonNull PostLoginOperations postLoginOperations,
                       @NonNull EnvironmentManager environmentManager,
                       @NonNull SDKExecutors executors) {
        this.securedStorage = securedStorage;
        this.keyValueStorage = keyValueStorage;
        this.apiManager = apiManager;
        this.credentialListener = credentialListener;
        this.environmentStore = environmentStore;
        this.endpointsFetcher = endpointsFetcher;
        this.postLoginOperations = postLoginOperations;
        this.executors = executors;
        this.environmentManager = environmentManager;

        // The environment manager fills three separate constructor parameters of the executor.
        this.loginRequestExecutor = new LoginRequestExecutor(
                apiManager,
                environmentManager,
                environmentManager,
                environmentManager,
                executors);
        // Gets a reference to this account, and refreshTokens later delegates to it.
        this.loginTokenActionExecutor = new LoginTokenActionExecutor(
                this,
                endPointConfigProvider,
                apiManager,
                executors);
    }


    /**
     * Unchecked exception that applyRegion throws for a null or empty region; the login entry
     * points catch it and report LoginError.INVALID_REGION.
     */
    public static class InvalidRegionException extends RuntimeException {
    }

    /**
     * An empty region fails at once; otherwise the region is set on the environment manager before
     * the request is sent, and the response is then handled with the same region string.
     */
    public void loginWithToken(@NonNull String region, @NonNull String token, @NonNull String secretKey, @NonNull LoginCallback loginCallback) {
        if (StringExtensions.isNullOrEmpty(region)) {
            loginCallback.onLoginFailed(LoginError.INVALID_REGION);
            return;
        }

        try {
            applyRegion(region);
        } catch (InvalidRegionException exception) {
            loginCallback.onLoginFailed(LoginError.INVALID_REGION);
            return;
        }

        loginRequestExecutor.loginWithTokenAndSecret(token, secretKey,
                (response) -> handleLoginResponse(region, response, loginCallback));
    }

    /**
     * Refreshes the endpoints first, so the email login runs only after the stored region has been
     * re-applied; no merchant is passed.
     */
    public void loginWithEmailInRegion(@NonNull String emailAddress, @NonNull String password, @NonNull LoginCallback loginCallback) {
        if (StringExtensions.isNullOrEmpty(emailAddress)) {
            loginCallback.onLoginFailed(LoginError.INVALID_CREDENTIALS);
            return;
        }
        refreshEndpoints(() -> loginWithEmail(emailAddress, password, null, loginCallback));
    }

    /**
     * Same flow as email login: an empty phone fails with INVALID_CREDENTIALS, otherwise endpoints
     * are refreshed and the login runs without a merchant.
     */
    public void loginWithPhoneInRegion(@NonNull String phone, @NonNull String code, @NonNull String verificationCode,
                                       @NonNull LoginCallback loginCallback) {
        if (StringExtensions.isNullOrEmpty(phone)) {
            loginCallback.onLoginFailed(LoginError.INVALID_CREDENTIALS);
            return;
        }
        refreshEndpoints(() -> loginWithPhone(phone, code, verificationCode, null, loginCallback));
    }

    /**
     * Sets the region on the environment manager; a null or empty region throws
     * InvalidRegionException instead and leaves the current region unchanged.
     */
    public void applyRegion(@Nullable String region) {
        if (!StringExtensions.isNullOrEmpty(region)) {
            environmentManager.setRegion(region);
        } else {
            throw new InvalidRegionException();
        }
    }


    /**
     * Takes the region from the merchant when one was given, else the stored region, then sends
     * responses with an error or a user to handleLoginResponse and all others to the executor's
     * dispatchResult.
     */
    private void routeLoginResponse(@Nullable LoginMerchant merchant, LoginCallback loginCallback, LoginResponse response) {
        String region;

        if (merchant == null) {
            region = environmentStore.getRegion();
        } else {
            region = merchant.getRegion();
        }

        if (response.isError() || response.getUser() != null) {
            handleLoginResponse(region, response, loginCallback);
        } else { // merchant in new region
            loginRequestExecutor.dispatchResult(response, loginCallback);
        }
    }

    /**
     * Used for email logins; the region choice and the split between handleLoginResponse and
     * dispatchResult match routeLoginResponse.
     */
    private void handleMerchantLoginResponse(@Nullable LoginMerchant merchant, LoginCallback loginCallback, LoginResponse response) {
        String region;

        if (merchant == null) {
            region = environmentStore.getRegion();
        } else {
            region = merchant.getRegion();
        }

        if (response.isError() || response.getUser() != null) {
            handleLoginResponse(region, response, loginCallback);
        } else { // merchant in new region
            loginRequestExecutor.dispatchResult(response, loginCallback);
        }
    }

    /**
     * An empty email fails with INVALID_CREDENTIALS; the executor gets a lambda that issues the
     * API call with the outer email and password and whatever merchant the executor passes in.
     */
    public final void loginWithEmail(@NonNull String emailAddress, @NonNull String password,
                                @Nullable LoginMerchant merchant,
                                @NonNull LoginCallback loginCallback) {
        if (StringExtensions.isNullOrEmpty(emailAddress)) {
            loginCallback.onLoginFailed(LoginError.INVALID_CREDENTIALS);
            return;
        }

        this.loginRequestExecutor.loginWithEmail(emailAddress, password, merchant, (email, pass, loginMerchant) -> {
            return apiManager.loginWithEmail(emailAddress, password, loginMerchant);
        }, response -> handleMerchantLoginResponse(merchant, loginCallback, response));
    }

    /**
     * The country code reaches the API as its code argument, and the verification code is captured
     * from the outer call.
     */
    public final void loginWithPhone(@NonNull String phone, @NonNull String countryCode,
                                @NonNull String verificationCode,
                                @Nullable LoginMerchant merchant,
                                @NonNull LoginCallback loginCallback) {
        if (StringExtensions.isNullOrEmpty(phone)) {
            loginCallback.onLoginFailed(LoginError.INVALID_CREDENTIALS);
            return;
        }

        this.loginRequestExecutor.loginWithPhone(phone, countryCode, merchant, verificationCode, (rawPhone, code, loginMerchant) -> {
            return apiManager.loginWithPhone(rawPhone, code, loginMerchant, verificationCode);
        }, response -> routeLoginResponse(merchant, loginCallback, response));
    }

    /**
     * Reads the stored fetch time; a value of zero or below counts as never updated, so a stored 0
     * or -1 gives null.
     */
    @Nullable
    public final Date getLastUserUpdate() {
        long userUpdate = keyValueStorage.getLong(LAST_USER_UPDATE);
        if (userUpdate <= 0) {
            return null;
        }

        return new Date(userUpdate);
    }

    /**
     * Wraps the listener so that, once the endpoints are saved, the stored region is re-applied
     * before the caller continues; an empty stored region makes applyRegion throw inside the
     * wrapper and the caller's listener is never reached.
     */
    @VisibleForTesting
    public void refreshEndpoints(@NonNull final EndPointChangeListener endPointChangeListener) {
        EndPointChangeListener interceptedListener = () -> {
            final String region = environmentStore.getRegion();
            applyRegion(region);
            endPointChangeListener.onEndpointSaved();
        };
        endpointsFetcher.refreshEndpoints(interceptedListener);
    }


    /**
     * An empty phone reports INVALID_PHONE_NUMBER at once with no network call; otherwise, after
     * the endpoint refresh, the blocking API call runs on the network executor and the result is
     * delivered on the main thread, with false mapped to NETWORK_ERROR.
     */
    public void requestPhoneVerificationCode(@NonNull String phone, @NonNull ResultCallback<PhoneVerificationCodeRequest> callback) {
        if (StringExtensions.isNullOrEmpty(phone)) {
            BringgLog.error(LogTag.LOGIN, "requestPhoneVerificationCode called with invalid phone=" + phone);
            callback.onResult(new PhoneVerificationCodeRequest(PhoneVerificationCodeRequest.Error.INVALID_PHONE_NUMBER));
            return;
        }
        refreshEndpoints(() -> {
            executors.network().execute(() -> {
                boolean success = apiManager.requestPhoneVerificationCode(phone);
                BringgLog.info(LogTag.LOGIN, "got response for phone verification request=" + success + ", phone=" + phone + ", region=" + environmentManager.getRegion());
                executors.mainThread().execute(() -> {
                    if (success) {
                        callback.onResult(new PhoneVerificationCodeRequest());
                    } else {
                        callback.onResult(new PhoneVerificationCodeRequest(PhoneVerificationCodeRequest.Error.NETWORK_ERROR));
                    }
                });
            });
        });

    }

    /**
     * Same thread path as requestPhoneVerificationCode: an empty email gives INVALID_EMAIL at
     * once, and a false result from the server call gives NETWORK_ERROR.
     */
    public void requestPasswordReset(@NonNull String email, @NonNull ResultCallback<ResetPasswordRequestCallback> callback) {
        if (StringExtensions.isNullOrEmpty(email)) {
            BringgLog.error(LogTag.LOGIN, "requestRestPassword called with invalid email=" + email);
            callback.onResult(new ResetPasswordRequestCallback(ResetPasswordRequestCallback.Error.INVALID_EMAIL));
            return;
        }
        refreshEndpoints(() -> {
            executors.network().execute(() -> {
                boolean success = apiManager.requestResendPassword(email);
                BringgLog.info(LogTag.LOGIN, "got response for phone verification request=" + success + ", region=" + environmentManager.getRegion());
                executors.mainThread().execute(() -> {
                    if (success) {
                        callback.onResult(new ResetPasswordRequestCallback());
                    } else {
                        callback.onResult(new ResetPasswordRequestCallback(ResetPasswordRequestCallback.Error.NETWORK_ERROR));
                    }
                });
            });
        });
    }

    /**
     * When the current region is "local", the region argument is not applied at all. A rejected
     * region fails with INVALID_REGION and sends nothing.
     */
    public void loginWithOidcToken(@NonNull String region, @NonNull String oidcToken, @NonNull LoginCallback loginCallback) {
        if (!"local".equals(environmentManager.getRegion())) {
            try {
                applyRegion(region);
            } catch (InvalidRegionException exception) {
                BringgLog.error("loginWithOIDCToken: error setting region", exception.getMessage());
                loginCallback.onLoginFailed(LoginError.INVALID_REGION);
                return;
            }
        }

        // The OIDC call blocks, so it runs on the network executor; the response is handled on the
        // main thread with the region argument, whether or not that region was applied.
        executors.network().execute(() -> {
            LoginResponse response = apiManager.loginWithOIDCToken(oidcToken);

            executors.mainThread().execute(() -> handleLoginResponse(region, response, loginCallback));
        });
    }

    /**
     * Checks the response in order: a reported error goes straight to the callback, while a
     * missing user wrapper, user or config each fail with INVALID_RESPONSE. Only a complete
     * response saves the user and runs the post-login operations with the config.
     */
    public void handleLoginResponse(@NonNull String region, @NonNull LoginResponse response, @NonNull LoginCallback loginCallback) {
        LoginError responseError;
        if ((responseError = response.getError()) != null) {
            BringgLog.error(LogTag.LOGIN, "login error, response=" + response);
            loginCallback.onLoginFailed(responseError);
            return;
        }

        UserLoginResponse responseUser;
        if ((responseUser = response.getUser()) == null) {
            BringgLog.error(LogTag.LOGIN, "login responseUser missing, response=" + response);
            loginCallback.onLoginFailed(LoginError.INVALID_RESPONSE);
            return;
        }

        User user;
        if ((user = responseUser.getUser()) == null) {
            BringgLog.error(LogTag.LOGIN, "login user missing, response=" + response);
            loginCallback.onLoginFailed(LoginError.INVALID_RESPONSE);
            return;
        }

        JSONObject config;
        if ((config = responseUser.getConfig()) == null) {
            BringgLog.error(LogTag.LOGIN, "login configuration missing, response=" + response);
            loginCallback.onLoginFailed(LoginError.INVALID_RESPONSE);
            return;
        }

        // Saving comes before the post-login operations; an exception from either step is logged
        // and reported as INVALID_RESPONSE.
        try {
            saveLoggedInUser(region, user);
            postLoginOperations.perform(loginCallback, config);
        } catch (Exception e) {
            BringgLog.error("handleLoginResponse error", e.getMessage());
            loginCallback.onLoginFailed(LoginError.INVALID_RESPONSE);
        }
    }

    /**
     * Login counts as email when the user's email is non-empty, else as phone. setCurrentUser runs
     * first and the properties are saved before the listener call, because getAuthenticationToken
     * and getStoredCredentialId read the values just written.
     */
    public void saveLoggedInUser(@NonNull String region, @NonNull User user) {
        setCurrentUser(user);

        boolean isEmailLogin = !user.getEmail().isEmpty();
        Map<String, Object> userProperties = new HashMap<>();
        userProperties.put(KEY_USER_ID, user.getId());
        userProperties.put("credentials", isEmailLogin ? "email" : "phone");
        userProperties.put("email", user.getEmail());
        userProperties.put("phone", user.getPhone());

        keyValueStorage.saveMap(userProperties);

        credentialListener.onCredentialsUpdated(region, user, getAuthenticationToken(), getStoredCredentialId());
        BringgLog.info(LogTag.LOGIN, "logged in, got user loaded from login response, user=" + user);
    }

    /**
     * The stored user is read on the disk executor, with the in-memory user as fallback. With no
     * user at all the server is not contacted and nothing is cleared; otherwise credentials are
     * cleared after the server logout whether it succeeds or fails.
     */
    public void logout(@NonNull final AuthenticationApi authnApi) {
        BringgLog.info(LogTag.LOGIN, "user account log out");

        executors.disk().execute(() -> {
            User storedUser = securedStorage.getStorage().getUser();
            final User loggedInUser = storedUser != null ? storedUser : currentUser;

            if (loggedInUser == null) {
                BringgLog.info(LogTag.LOGIN, "logout called when not logged in, skip notifying the server");
            } else {
                executors.network().execute(() -> authnApi.logout(new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        clearCredentials();
                    }

                    @Override
                    public void onError(int status, int errorCode, String message) {
                        clearCredentials();
                    }
                }));
            }
        });
    }

    /**
     * Raising the generation and dropping currentUser happen together under the lock, so a
     * refreshUser fetch already in flight sees the change and discards its result; the listener is
     * told on the main thread.
     */
    public void clearCredentials() {
        BringgLog.info(LogTag.LOGIN, "user credentials cleared");
        synchronized (this) {
            credentialsGeneration++;
            currentUser = null;
        }
        executors.mainThread().execute(credentialListener::onCredentialsCleared);
    }

    /**
     * Keeps the previous token when the new user has none: if the current user holds token t and
     * the new user has an empty token, the new user is given t; if neither has one, it gets null.
     * The passed user object itself is modified and becomes currentUser, and postValue lets this
     * run off the main thread.
     */
    public void setCurrentUser(@NonNull User user) {
        String previousToken = currentUser == null ? null : currentUser.getAuthenticationToken();
        String previousCredentials = currentUser == null ? null : getStoredCredentialId();
        String lastId = currentUser == null ? null : String.valueOf(currentUser.getId());

        String authToken = !TextUtils.isEmpty(user.getAuthenticationToken()) ? user.getAuthenticationToken()
                : (currentUser != null && !TextUtils.isEmpty(currentUser.getAuthenticationToken())) ? currentUser.getAuthenticationToken()
                : null;

        currentUser = user;
        currentUser.setAuthenticationToken(authToken);

        BringgLog.info(LogTag.LOGIN, "updated current user, " +
                "lastId=" + lastId + ", " +
                "userId=" + currentUser.getId() + ", " +
                "token=" + Utils.getCompareLogString(previousToken, getAuthenticationToken()) + ", " +
                "credentials=" + Utils.getCompareLogString(previousCredentials, getStoredCredentialId()));

        userLiveData.postValue(user);
    }

    /**
     * Returns the cached user if set; otherwise reads secured storage and, when a user is found,
     * caches it through setCurrentUser. Returns null when neither holds a user.
     */
    @Nullable
    public User loadCurrentUser() {
        if (currentUser != null)
            return currentUser;
        User storedUser = securedStorage.getStorage().getUser();

        if (storedUser != null) {
            BringgLog.info(LogTag.LOGIN, "user loaded from local db, lastUpdate=" + getLastUserUpdate() + ", user=" + storedUser);
            setCurrentUser(storedUser);
        }

        return storedUser;
    }

    /**
     * Loads the user from storage on first use; returns null when no user is cached or stored.
     */
    @Nullable
    public String getAuthenticationToken() {
        if (currentUser == null) {
            currentUser = loadCurrentUser();
        }

        if (currentUser == null) {
            return null;
        }

        return currentUser.getAuthenticationToken();
    }

    /**
     * Returns the id matching the stored credential kind, which defaults to phone when unset:
     * email gives the stored email, phone gives the stored phone or, when that is empty, the
     * stored email; any other kind returns null.
     */
    public String getStoredCredentialId() {
        String credentialsName = keyValueStorage.getStringWithDefault("credentials", "phone");

        if ("email".equals(credentialsName)) {
            return keyValueStorage.getString("email");
        } else if ("phone".equals(credentialsName)) {
            String phone = keyValueStorage.getString("phone");
            if (phone.isEmpty())
                return keyValueStorage.getString("email");
            else
                return phone;

        } else {
            return null;
        }
    }

    /**
     * Skips the fetch when a user is cached and the last fetch is under six hours old, so a fetch
     * 2 hours ago skips while one 7 hours ago fetches again. Otherwise the user is fetched on the
     * network executor, and a null result is logged and ignored.
     */
    public void refreshUser() {
        Date lastUserUpdate = getLastUserUpdate();

        if (currentUser != null && lastUserUpdate != null && System.currentTimeMillis() - lastUserUpdate.getTime() < TimeUnit.HOURS.toMillis(6)) {
            BringgLog.info(LogTag.LOGIN, "returning cached user, lastUpdate=" + lastUserUpdate);
        } else {
            BringgLog.info(LogTag.LOGIN, "fetching user, lastUpdate=" + lastUserUpdate);
            // Captured before the request so a clearCredentials call during it can be detected.
            final int generation;
            synchronized (this) {
                generation = credentialsGeneration;
            }
            executors.network().execute(() -> {

                User onlineUser = apiManager.getUser();
                if (onlineUser == null) {
                    BringgLog.error("UserError", "error getting user from server");
                    return;
                }

                BringgLog.info(LogTag.LOGIN, "get user update, lastUpdate=" + getLastUserUpdate() + ", user=" + onlineUser);

                // The lock is the UserAccount instance, the same one clearCredentials takes; when
                // the generation has moved on the fetched user is dropped, otherwise the
                // timestamp, secured storage and current user are updated together.
                synchronized (this) {
                    if (generation != credentialsGeneration) {
                        return;
                    }
                    keyValueStorage.save(LAST_USER_UPDATE, System.currentTimeMillis());

                    securedStorage.getStorage().updateUser(onlineUser);
                    setCurrentUser(onlineUser);
                }

            });
        }
    }

    /**
     * Fetches on the network executor and passes the result, possibly null, to handleUserUpdate on
     * that thread.
     */
    public void fetchUser(@NonNull final ResultCallback<User> onUpdated) {
        executors.network().execute(() -> {
            User updatedUser = apiManager.getUser();
            handleUserUpdate(updatedUser, onUpdated);
        });
    }

    /**
     * A null update falls back to loadCurrentUser and leaves the fetch time unchanged, while a
     * non-null update stamps the time. Any resulting user is written to secured storage and made
     * current, and the callback gets it, or null, on the main thread.
     */
    @VisibleForTesting
    public void handleUserUpdate(@Nullable User updatedUser, @NonNull final ResultCallback<User> onUpdated) {
        BringgLog.info(LogTag.LOGIN, "get user update, lastUpdate=" + getLastUserUpdate() + ", user=" + updatedUser);

        if (updatedUser == null) {
            updatedUser = loadCurrentUser();
        } else {
            keyValueStorage.save(LAST_USER_UPDATE, System.currentTimeMillis());
        }

        if (updatedUser != null) {
            securedStorage.getStorage().updateUser(updatedUser);
        }

        if (updatedUser != null) {
            setCurrentUser(updatedUser);
        }

        final User finalUpdatedUser = updatedUser;
        executors.mainThread().execute(() -> onUpdated.onResult(finalUpdatedUser));

    }

    /**
     * Removes the stored fetch time that refreshUser uses for its six-hour check.
     */
    public void onShiftEnded() {
        keyValueStorage.remove(LAST_USER_UPDATE);
    }

    /**
     * Delegates to the token action executor, which was built with this account.
     */
    public void refreshTokens(@NonNull String region, @NonNull String token,
                              @NonNull String secret,
                              @NonNull ResultCallback<TokensRefreshStage> callback) {
        loginTokenActionExecutor.refreshTokens(region, token, secret, callback);
    }

    /**
     * Read-only view of userLiveData, which carries each user set by setCurrentUser.
     */
    @NonNull
    public LiveData<BringgUser> getUser() {
        return userLiveData;
    }
}
