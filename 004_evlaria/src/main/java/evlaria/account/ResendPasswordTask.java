/*
 * Asks the api to resend a password for an identifier on a background thread. It reports the
 * outcome, with that identifier, through ResendPasswordCallback on the main thread.
 */
package evlaria.account;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import evlaria.connection.http.api.ApiManager;

public class ResendPasswordTask extends AsyncTask<String, Void, Boolean> {

    public String identifier;
    public ApiManager apiManager;
    public ResendPasswordCallback callback;

    public ResendPasswordTask(@NonNull ApiManager apiManager, @NonNull ResendPasswordCallback callback) {
        this.apiManager = apiManager;
        this.callback = callback;
    }

    @Override
    public Boolean doInBackground(@NonNull String... params) {
        if (isCancelled()) return false;

        if (params.length != 2) {
            return false;
        }

        // Kept in a field so onPostExecute can pass it on. With a wrong param count it stays null,
        // and the failure is then reported with null.
        identifier = params[0];
        String fbToken = params[1];

        return apiManager.resendPassword(null, identifier, fbToken);
    }

    @Override
    public void onPostExecute(Boolean result) {
        if (result) {
            callback.onResendPasswordSuccess(identifier);
        } else {
            callback.onResendPasswordFailure(identifier);
        }
    }

    @Override
    public void onCancelled() {
        callback.onResendPasswordCanceled();
    }
}
