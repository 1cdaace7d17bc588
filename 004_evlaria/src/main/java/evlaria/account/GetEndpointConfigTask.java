/*
 * An AsyncTask that asks the REST api for one environment's endpoint configuration on a background
 * thread. It hands the result to a ResultListener from onPostExecute, which AsyncTask runs on the
 * main thread.
 */
package evlaria.account;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import evlaria.connection.http.api.BringgRestApi;
import evlaria.connection.http.models.EnvironmentConfig;

public class GetEndpointConfigTask extends AsyncTask<Void, Void, EnvironmentConfig> {
    public ResultListener resultListener;
    public BringgRestApi api;
    public String environment;

    public GetEndpointConfigTask(@NonNull BringgRestApi api, String environment, @NonNull ResultListener resultListener) {
        this.api = api;
        this.resultListener = resultListener;
        this.environment = environment;
    }

    @NonNull
    @Override
    public EnvironmentConfig doInBackground(Void... voids) {
        // This network call blocks, which is allowed only because doInBackground runs off the main
        // thread.
        return api.getEndPointConfiguration(environment);
    }

    @Override
    public void onPostExecute(@NonNull EnvironmentConfig environmentConfig) {
        resultListener.onResult(environmentConfig);
    }

    public interface ResultListener {
        void onResult(@NonNull EnvironmentConfig environmentConfig);
    }
}
