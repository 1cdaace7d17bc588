/*
 * Renews the login from a token and secret. It checks and applies the region on the caller's
 * thread, then runs the refresh request on the network executor. On success it saves the user, and
 * in every case it reports one TokensRefreshStage to the callback on the main thread. An invalid
 * region is answered at once on the caller's thread and no request is made.
 */
package evlaria.account;

import androidx.annotation.NonNull;

import evlaria.SDKExecutors;
import evlaria.connection.http.api.ApiManager;
import evlaria.content.ResultCallback;
import evlaria.models.User;

/**
 * Renews the login tokens of the user with a token and secret (as a QR code gives them), in the
 * region given.
 */
public class LoginTokenActionExecutor {
    @NonNull
    private final UserAccount userAccount;
    @NonNull
    private final EndPointConfigProvider endPointConfigProvider;
    @NonNull
    private final ApiManager apiManager;
    @NonNull
    private final SDKExecutors executors;

    public LoginTokenActionExecutor(@NonNull UserAccount userAccount, @NonNull EndPointConfigProvider endPointConfigProvider,
                                    @NonNull ApiManager apiManager, @NonNull SDKExecutors executors) {
        this.userAccount = userAccount;
        this.endPointConfigProvider = endPointConfigProvider;
        this.apiManager = apiManager;
        this.executors = executors;
    }

    public void refreshTokens(@NonNull String region, @NonNull String token, @NonNull String secret,
                              @NonNull ResultCallback<TokensRefreshStage> callback) {
        // An empty API URL means the region is unknown; only "local" may pass with an empty URL.
        if (endPointConfigProvider.getApiUrl(region).isEmpty() && !"local".equals(region)) {
            callback.onResult(TokensRefreshStage.INVALID_REGION);
            return;
        }
        try {
            // The region is applied before the network call and is not undone if the refresh later
            // fails.
            userAccount.applyRegion(region);
        } catch (UserAccount.InvalidRegionException e) {
            callback.onResult(TokensRefreshStage.INVALID_REGION);
            return;
        }
        executors.network().execute(() -> {
            LoginResponse response = apiManager.refreshTokens(apiManager.createLoginUrl(token, secret));
            TokensRefreshStage stage;
            User user = response.getUser() == null ? null : response.getUser().getUser();
            // The stage is chosen as follows: a parsed user is saved and gives REFRESHED;
            // CONNECTIVITY or TIMEOUT gives NETWORK_ERROR. Every other outcome gives
            // INVALID_TOKEN, including a sign-on answer, a merchant list or a success without a
            // user.
            if (user != null) {
                userAccount.saveLoggedInUser(region, user);
                stage = TokensRefreshStage.REFRESHED;
            } else if (response.getError() == LoginError.CONNECTIVITY || response.getError() == LoginError.TIMEOUT) {
                stage = TokensRefreshStage.NETWORK_ERROR;
            } else {
                stage = TokensRefreshStage.INVALID_TOKEN;
            }
            // The stage is handed to the main thread, so callbacks can touch UI even though the
            // request ran on the network executor.
            executors.mainThread().execute(() -> callback.onResult(stage));
        });
    }
}
