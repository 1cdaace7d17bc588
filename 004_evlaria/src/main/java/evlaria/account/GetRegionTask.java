/*
 * Looks up the region for a username on a background thread through ApiManager, then hands the
 * result, which may be null, to a RegionChangedListener on the UI thread.
 */
package evlaria.account;

import android.os.AsyncTask;

import evlaria.connection.http.api.ApiManager;
import evlaria.logging.DriverSDKLogger;

public class GetRegionTask extends AsyncTask<String, Void, String> {
    private ApiManager apiManager;
    private final RegionChangedListener regionChangedListener;

    GetRegionTask(ApiManager api, RegionChangedListener callback){
        this.apiManager = api;
        regionChangedListener = callback;
    }
    @Override
    protected String doInBackground(String... params) {
        // With no arguments the task logs an error and yields null, so the listener still runs and
        // receives null.
        if (params.length == 0) {
            DriverSDKLogger.onError("GetRegionTask","missing params");
            return null;
        }
        String username = params[0];

        return apiManager.getRegion(username);
    }

    @Override
    protected void onPostExecute(String region) {
        regionChangedListener.onRegionChanged(region);
    }
}
