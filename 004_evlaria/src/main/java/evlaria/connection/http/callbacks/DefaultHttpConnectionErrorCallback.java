/*
 * Logs transport and HTTP failures, and a 401 also triggers the supplied callback. The return
 * value of onHttpError says whether the request is kept (true) or dropped (false).
 */
package evlaria.connection.http.callbacks;

import evlaria.connection.http.models.WrappedRequest;
import evlaria.logging.DriverSDKLogger;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Represents the default server error-handler implementation
 */
public class DefaultHttpConnectionErrorCallback implements HttpConnectionErrorCallback {

    private Http401ErrorCallback http401Callback;

    public DefaultHttpConnectionErrorCallback(@NotNull Http401ErrorCallback callback) {
        http401Callback = callback;
    }

    @Override
    public void onConnectionError(@NotNull IOException e, WrappedRequest request) {
        // When the exception has no message, its simple class name, such as
        // SocketTimeoutException, is logged instead.
        if (e.getMessage() != null && !e.getMessage().isEmpty()) {
            DriverSDKLogger.onError(request.getMethod() + " " + request.getUrl(), e.getMessage());
        } else {
            DriverSDKLogger.onError(request.getMethod() + " " + request.getUrl(), e.getClass().getSimpleName());
        }
    }

    @Override
    public boolean onHttpError(WrappedRequest request, int statusCode, String statusPhrase, Integer errorCode) {
        String path = request.getUrl();
        DriverSDKLogger.onError(path, statusCode + ", " + statusPhrase);

        // server error - either keep the request or report the error and drop it
        if (statusCode >= 500) {

            // driver alert requests are always kept
            if (path.contains("/driver_alerts")) {
                return true;
            }

            // a 500 error on an already retried request is kept without reporting
            if (statusCode == 500 && request.getRetryCount() >= 1)
                return true;

            // Reached for 5xx responses outside driver alerts, except a 500 already retried once,
            // so a 503 or a first 500 is reported and dropped.
            DriverSDKLogger.onReportableError(path, String.valueOf(statusCode));
            return false;
        } else if (statusCode == 401) {
            // A 401 notifies the callback and drops the request.
            http401Callback.on401Error();
            return false;
        } else if (statusCode == 404) {
            return false;
        } else if (statusCode == 400) {
            // 404 and 400 are dropped, while every other status below 500, such as 409 or 429,
            // keeps the request.
            return false;
        } else
            return true;
    }

    @Override
    public void onError(String title, String message) {
        DriverSDKLogger.onError("onError",
                "title: " + title + " message: " + message
        );
    }
}
