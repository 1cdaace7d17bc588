/*
 * Logs API errors. For failed /start and /accept calls it reports a task state mismatch through
 * the task-state callback, unless the response's rc code marks the failure as one to ignore.
 */
package evlaria.connection.http.callbacks;

import android.util.Log;

import evlaria.logging.DriverSDKLogger;
import evlaria.models.ResponseData;

import org.jetbrains.annotations.NotNull;

public class DefaultApiErrorCallback implements ApiErrorCallback {

    private ApiTaskStateErrorCallback taskStateCallback;

    public DefaultApiErrorCallback(@NotNull ApiTaskStateErrorCallback taskStateCallback) {
        this.taskStateCallback = taskStateCallback;
    }

    /**
     * Throttling is only logged.
     */
    public void onApiThrottle(String apiPath) {
        Log.e("ApiErrorCallback", "onApiThrottle: " + apiPath);
    }

    @Override
    public void onAccessNotAllowed(ResponseData responseData) {
        onApiError(responseData);
    }

    @Override
    public void onApiError(ResponseData responseData) {

        if (responseData == null) {
            Log.e("ApiErrorCallback", "response data is null");
            return;
        }

        String path = responseData.getPath();
        String message = "";
        // Stays -1 when the response has no JSON content, which falls to the default branch below
        // and so counts as a mismatch for /start or /accept.
        int rc = -1;
        if (responseData.getResponse() != null && responseData.getResponse().getJsonContent() != null) {
            message = responseData.getResponse().getJsonContent().optString("message");
            rc = responseData.getResponse().getJsonContent().optInt("rc");
        }
        responseData.getTaskId();

        DriverSDKLogger.onError(path, message);

        // Switches on the last path segment; any path other than /start or /accept is only logged.
        switch (path.substring(path.lastIndexOf("/"))) {
            case "/start":
                switch (rc) {
                    // rc 2 or 3 on /start and rc 1 on /accept are ignored, and every other code
                    // reports a mismatch.
                    case 2:
                    case 3:
                        return;
                    default:
                        taskStateCallback.onTaskStateMismatched();
                        return;
                }

            case "/accept":
                switch (rc) {
                    case 1:
                        return;
                    default:
                        taskStateCallback.onTaskStateMismatched();
                }
        }
    }
}
