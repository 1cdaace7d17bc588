/*
 * Requests a confirmation with an SMS code and a token on a background thread. It reports success,
 * error or cancellation through RequestConfirmationCallback on the main thread.
 */
package evlaria.account;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import evlaria.connection.http.api.ApiManager;
import evlaria.logging.DriverSDKLogger;

public class RequestConfirmationTask extends AsyncTask<String, Void, Boolean> {
    public final String tag = RequestConfirmationTask.class.getSimpleName();
    public ApiManager apiManager;
    public RequestConfirmationCallback callback;

    public RequestConfirmationTask(@NonNull ApiManager apiManager, @NonNull RequestConfirmationCallback callback) {
        this.apiManager = apiManager;
        this.callback = callback;
    }

    @Override
    public Boolean doInBackground(@NonNull String... params) {
        // Skips the network call if the task was cancelled before it started; onCancelled then
        // runs instead of onPostExecute.
        if (isCancelled()) return false;

        if (params.length != 2) {
            DriverSDKLogger.onError(tag, "there should be 2 params");
            return false;
        }

        String smsCode = params[0];
        String fbToken = params[1];
        // ResendPasswordTask makes the same call, but this task puts the SMS code in the first
        // slot and null where that task passes an identifier.
        return apiManager.resendPassword(smsCode, null, fbToken);
    }

    @Override
    public void onPostExecute(Boolean result) {
        // The null check comes before unboxing. Any result other than true, including a wrong
        // param count, is reported as an error.
        if (result != null && result) {
            callback.onRequestConfirmationSuccess();
        } else {
            callback.onRequestConfirmationError();
        }
    }

    @Override
    public void onCancelled() {
        callback.onRequestConfirmationCanceled();
    }
}
