/*
 * Runs restApi.getConfiguration on an AsyncTask background thread and passes the resulting JSON to
 * the listener's onResult on the main thread. If the task is cancelled, AsyncTask calls
 * onCancelled rather than onPostExecute, so the listener gets onCancel instead of a result.
 */
package evlaria.configuration;

import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.http.api.BringgRestApi;

import org.json.JSONObject;

/**
 * Fetches the app configuration in a background task and reports it to a {@link ResultListener}.
 */
public class GetAppConfigurationTask  extends AsyncTask<Void, Void, JSONObject> {

    public BringgRestApi restApi;
    public ResultListener resultListener;

    public GetAppConfigurationTask(@NonNull BringgRestApi restApi,
                                   @NonNull ResultListener resultListener) {
        this.restApi = restApi;
        this.resultListener = resultListener;
    }

    @Override
    public JSONObject doInBackground(Void... params) {
        return restApi.getConfiguration();
    }

    @Override
    public void onPostExecute(@Nullable JSONObject result) {
        resultListener.onResult(result);
    }

    @Override
    public void onCancelled() {
        resultListener.onCancel();
    }

    public interface ResultListener {

        void onResult(@Nullable JSONObject result);

        void onCancel();
    }
}
