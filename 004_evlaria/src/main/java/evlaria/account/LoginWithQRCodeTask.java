/*
 * Logs a driver in by QR code on a background thread and passes the response to the LoginCallback
 * on the main thread. If the task was cancelled, onCancel is called instead.
 */
package evlaria.account;

import sdk.login.LoginCallback;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import evlaria.connection.http.api.ApiManager;
import evlaria.logging.DriverSDKLogger;

public class LoginWithQRCodeTask extends AsyncTask<String, Void, LoginResponse> {
    public final String tag = LoginWithQRCodeTask.class.getSimpleName();
    public ApiManager apiManager;
    public LoginCallback callback;

    public LoginWithQRCodeTask(@NonNull ApiManager apiManager, @NonNull LoginCallback callback) {
        this.apiManager = apiManager;
        this.callback = callback;
    }

    @Override
    public LoginResponse doInBackground(@NonNull String... params) {
        // Params are driver id, then token. Any other count logs an error and returns null, and
        // that null still reaches callback.onResult.
        if (params.length != 2) {
            DriverSDKLogger.onError(tag, "there should be 2 params");
            return null;
        }
        String driverId = params[0];
        String token = params[1];
        return apiManager.loginWithQRCode(driverId, token);
    }

    @Override
    public void onPostExecute(LoginResponse loginResponse) {
        callback.onResult(loginResponse);
    }

    @Override
    public void onCancelled() {
        callback.onCancel();
    }
}
