/*
 * Runs one region-detection report on an AsyncTask background thread: execute must be given
 * exactly two arguments, a List of step data and then a SmartAlertData, and doInBackground passes
 * both to AnalyticsApi.reportRegionDetection.
 */
package app.analytics;

import android.os.AsyncTask;

import evlaria.connection.http.api.AnalyticsApi;
import evlaria.location.regiondetection.SmartAlertData;

import java.util.List;

public class StepsReportTask extends AsyncTask<Object, Void, Boolean> {

    public String tag = StepsReportTask.class.getSimpleName();
    public AnalyticsApi analyticsApi;

    public StepsReportTask(AnalyticsApi analyticsApi) {
        this.analyticsApi = analyticsApi;
    }

    @Override
    public void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        if (success != null) {
            success.booleanValue();
        }
    }

    @Override
    public Boolean doInBackground(Object[] params) {
        // Returns false without reporting when no API was supplied or the argument count is not
        // two; an argument of the wrong type throws ClassCastException at the casts below.
        if (analyticsApi == null || params.length != 2) {
            return false;
        }
        @SuppressWarnings({"unchecked", "rawtypes"})
        List stepsData = (List) params[0];
        SmartAlertData smartAlertData = (SmartAlertData) params[1];
        analyticsApi.reportRegionDetection(stepsData, smartAlertData);
        return true;
    }
}
