package evlaria.logging.report;

import androidx.annotation.NonNull;

/**
 * When the server last asked for the driver's logs, as the server's date string (empty when it
 * never asked).
 */
public class LastLogRequestedAtResponse {
    @NonNull public final String lastLogsRequestedAt;

    public LastLogRequestedAtResponse(@NonNull String lastLogsRequestedAt) {
        this.lastLogsRequestedAt = lastLogsRequestedAt;
    }
}
