package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import evlaria.logging.report.LastLogRequestedAtResponse;

/**
 * The driver log file, and when the server last asked for it.
 */
public interface LogsReportApi {
    boolean sendLogs(@NonNull byte[] compressed);

    LastLogRequestedAtResponse getLastLogsRequestedAt();
}
