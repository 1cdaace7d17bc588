/*
 * Fetches the current user off the main thread through ApiManager and reports success or failure
 * to a listener once the fetch is done.
 */
package evlaria.account;

import android.os.AsyncTask;

import evlaria.connection.http.api.ApiManager;
import evlaria.models.User;

import org.jetbrains.annotations.NotNull;

public class GetUserTask extends AsyncTask<Void, Void, User> {
    private ApiManager apiManager;
    private GetUserTaskListener listener;

    public interface GetUserTaskListener {
        void onGetUserSuccess(User user);
        void onGetUserFailed();
    }

    public GetUserTask(@NotNull ApiManager api, @NotNull GetUserTaskListener listener){
        this.apiManager = api;
        this.listener = listener;
    }
    @Override
    protected User doInBackground(Void... params) {
        return apiManager.getUser();
    }

    @Override
    protected void onPostExecute(User user) {
        // A null user from the API is the only failure signal; nothing else about the result is
        // checked.
        if (user == null){
            listener.onGetUserFailed();
        } else {
            listener.onGetUserSuccess(user);
        }
    }

    @Override
    protected void onCancelled() {
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no listener
        // callback is delivered, and the task also drops its reference to the listener.
        listener = null;
    }
}
