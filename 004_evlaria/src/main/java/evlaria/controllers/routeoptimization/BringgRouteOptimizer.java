/*
 * Runs a route optimization request off the main thread through an AsyncTask and maps the result
 * status onto one of three callback outcomes. The outer object holds the API manager and the
 * running task. The inner task clears that field when it finishes or is cancelled, so the field is
 * non-null only while a request is outstanding.
 */
package evlaria.controllers.routeoptimization;

import android.location.Location;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.http.api.ApiManager;
import evlaria.routeoptimization.RouteOptimizationResult;

import java.util.Map;

public class BringgRouteOptimizer
{

    /**
     * Gets exactly one of the three outcomes for each completed task, and nothing when the task is
     * cancelled.
     */
    public interface OptimizationDoneCallback
    {
        void onOptimizationSuccess(Map<Long, RouteOptimizationResult.Step> taskRouteInfo);

        void onOptimizationFailed(int status);

        void onOptimizationInProgress();
    }

    public ApiManager apiManager;
    public RouteOptimizationTask optimizationTask;

    public BringgRouteOptimizer(ApiManager apiManager)
    {
        this.apiManager = apiManager;
    }

    public class RouteOptimizationTask extends AsyncTask<Void, Void, RouteOptimizationResult>
    {

        @NonNull
        public final OptimizationDoneCallback callback;

        @Nullable
        public final Location location;

        public RouteOptimizationTask(@NonNull OptimizationDoneCallback callback, @Nullable Location location)
        {
            this.callback = callback;
            // May be null and is passed to optimizeRoute unchanged.
            this.location = location;
        }

        @Override
        public RouteOptimizationResult doInBackground(Void... params)
        {
            return apiManager.optimizeRoute(location);
        }

        @Override
        public void onCancelled()
        {
            optimizationTask = null;
        }

        @Override
        public void onPostExecute(final RouteOptimizationResult result)
        {
            // Cleared before the callback runs, so the optimizer already looks idle from inside
            // any callback.
            optimizationTask = null;

            // status 0: success, 4: in progress, 5: reported as failure when no route info came back
            if (result.getResultStatus() == RouteOptimizationResult.STATUS_SUCCESS)
            {
                if (result.getTaskRouteInfo() != null)
                {
                    callback.onOptimizationSuccess(result.getTaskRouteInfo());
                }
                else
                {
                    callback.onOptimizationFailed(5);
                }
            }
            else if (result.getResultStatus() == 4)
            {
                callback.onOptimizationInProgress();
            }
            else
            {
                // Any status other than success or 4 is passed on unchanged as the failure code.
                callback.onOptimizationFailed(result.getResultStatus());
            }
        }
    }

}
