/*
 * Logs a driver in with credentials on a background thread, and retries in other regions while the
 * server response allows a region switch. doInBackground unpacks five strings in a fixed order,
 * calls login, then loops through the region provider. The final response goes to the
 * LoginCallback on the main thread, or onCancel is called if the task was cancelled.
 */
package evlaria.account;

import sdk.login.LoginCallback;

import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import evlaria.connection.http.api.ApiManager;
import evlaria.logging.DriverSDKLogger;

public class LoginWithCredentialsTask extends AsyncTask<String, Void, LoginResponse> {
    public static final String TAG = "LoginTask";

    public ApiManager apiManager;
    public SwitchRegionProvider regionProvider;
    public LoginCallback callback;

    public String region;

    public LoginWithCredentialsTask(@NonNull ApiManager apiManager, @NonNull SwitchRegionProvider switchRegionProvider, @NonNull LoginCallback callback) {
        this.apiManager = apiManager;
        this.regionProvider = switchRegionProvider;
        this.callback = callback;
    }

    @Override
    public LoginResponse doInBackground(@NonNull String... params) {
        // Params must be email, phone, password, merchant id and country code, in that order. Any
        // other count logs an error and yields null, and onPostExecute still passes that null to
        // the callback.
        if (params.length != 5) {
            DriverSDKLogger.onError(TAG, "there should be 5 params");
            return null;
        }
        String email = params[0];
        String phone = params[1];
        String password = params[2];
        String merchantId = params[3];
        String countryCode = params[4];

        LoginResponse loginResponse = login(email, phone, password, merchantId, countryCode);

        // region starts null, so the first check counts as changed, and loadRegion records the
        // starting region once. Each pass moves the provider on and logs in again. If the provider
        // cycles A, B, C, A, logins run in A, B and C, and the loop stops when the provider is
        // back at A. It stops sooner if a response forbids switching or if switchRegion returns
        // false.
        while (shouldRetryLogin(loginResponse)) {
            if (region == null) {
                loadRegion();
            }
            if (!switchRegion()) {
                DriverSDKLogger.onError(TAG, "failed to switch region, region=" + region);
                break;
            }
            loginResponse = login(email, phone, password, merchantId, countryCode);
        }

        return loginResponse;
    }

    @VisibleForTesting
    public void loadRegion() {
        this.region = regionProvider.getRegion();
    }

    @Override
    public void onPostExecute(LoginResponse loginResponse) {
        callback.onResult(loginResponse);
    }

    @Override
    public void onCancelled() {
        callback.onCancel();
    }

    @VisibleForTesting
    public LoginResponse login(String email, String phone, String password, String merchantId, String countryCode) {
        return apiManager.login(email, phone, password, merchantId, countryCode);
    }

    @VisibleForTesting
    public boolean shouldRetryLogin(LoginResponse loginResponse) {
        return hasRegionChanged() && loginResponse.allowToSwitchRegion();
    }

    @VisibleForTesting
    public boolean hasRegionChanged() {
        return region == null || !region.equals(regionProvider.getRegion());
    }

    @VisibleForTesting
    public boolean switchRegion() {
        return regionProvider.switchToNextRegion();
    }

    @VisibleForTesting
    public void setRegion(String region) {
        this.region = region;
    }

    @VisibleForTesting
    public String getRegion() {
        return region;
    }
}
