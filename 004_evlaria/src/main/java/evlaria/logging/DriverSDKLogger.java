package evlaria.logging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Logs the driver's actions (numbered) and the errors met on their way, through BringgLog.
 */
public final class DriverSDKLogger {
    private static final String TAG = "DriverSDK";

    private DriverSDKLogger() {
    }

    public static void onAction(int actionCode, @Nullable String message) {
        BringgLog.info(TAG, "action=" + actionCode + ", " + message);
    }

    public static void onError(@NonNull String tag, @Nullable String message) {
        BringgLog.error(tag, message);
    }

    /** An error the server should hear of: the request path and what went wrong. */
    public static void onReportableError(@Nullable String path, @Nullable String error) {
        BringgLog.nonFatal(TAG, "reportable error, path=" + path + ", error=" + error,
                new IllegalStateException("request to " + path + " failed: " + error));
    }
}
