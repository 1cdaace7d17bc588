/*
 * Runnable that refreshes login tokens through the executor's loginService. It then posts the
 * response, together with tokenKey and the callback, to the executor's refresh-result handler on
 * the main thread.
 */
package app.login;

import evlaria.account.LoginResponse;
import evlaria.account.LoginTokenActionExecutor;
import evlaria.content.ResultCallback;

public final class TokenRefreshTask implements Runnable {
    public final LoginTokenActionExecutor executor;
    public final String token;
    public final String tokenKey;
    public final ResultCallback callback;

    public TokenRefreshTask(LoginTokenActionExecutor loginTokenActionExecutor, String token, String tokenKey, ResultCallback resultCallback) {
        this.executor = loginTokenActionExecutor;
        this.token = token;
        this.tokenKey = tokenKey;
        this.callback = resultCallback;
    }

    @Override
    public final void run() {
        // refreshTokens returns its response directly, so the request runs on whichever thread
        // runs this task; only the result handling moves to the main thread.
        final LoginResponse response = executor.loginService.refreshTokens(token);
        executor.executors.mainThread().execute(new Runnable() {
            @Override
            public final void run() {
                LoginTokenActionExecutor._access$onRefreshTokensResult(executor, tokenKey, response, callback);
            }
        });
    }
}
