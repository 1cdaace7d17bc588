/*
 * Checks, on a network task, when the server last asked for logs, and compares that time with the
 * last request answered, which is kept in key-value storage. For a newer request it builds the log
 * file from the log storage and uploads it in a second network task. Only a successful upload
 * records the request time, so a failed upload is tried again at the next check. sendLogFile
 * uploads without touching that record.
 */
package evlaria.logging.report;

import android.content.Context;

import androidx.annotation.NonNull;

import evlaria.account.LoginStateProvider;
import evlaria.connection.http.api.LogsReportApi;
import evlaria.logging.BringgLog;
import evlaria.logging.db.LogFile;
import evlaria.logging.db.LogStorageProvider;
import evlaria.providers.ShiftStateProvider;
import evlaria.storage.kvs.KeyValueStorage;
import evlaria.util.Executors;
import evlaria.util.TimeUtil;

/**
 * Uploads the driver's log file when the server asked for it: the server tells when it last asked,
 * and a request newer than the one last answered gets the log file made and sent.
 */
public class LogsReportSupervisor {
    private static final String TAG = "LogsReportSupervisor";
    public static final String KEY_LAST_ANSWERED_REQUEST = "logs_report_last_answered_request_ts";

    @NonNull public final Context context;
    @NonNull public final LoginStateProvider loginStateProvider;
    @NonNull public final ShiftStateProvider shiftStateProvider;
    @NonNull public final LogsReportApi api;
    @NonNull public final KeyValueStorage storage;
    @NonNull public final Executors executors;
    @NonNull public final LogStorageProvider logStorageProvider;

    public LogsReportSupervisor(@NonNull Context context, @NonNull LoginStateProvider loginStateProvider,
                                @NonNull ShiftStateProvider shiftStateProvider, @NonNull LogsReportApi api,
                                @NonNull KeyValueStorage storage, @NonNull Executors executors,
                                @NonNull LogStorageProvider logStorageProvider) {
        this.context = context;
        this.loginStateProvider = loginStateProvider;
        this.shiftStateProvider = shiftStateProvider;
        this.api = api;
        this.storage = storage;
        this.executors = executors;
        this.logStorageProvider = logStorageProvider;
    }

    /** Asks the server when it last requested the logs, and answers a new request. */
    public void reportIfNeeded() {
        // Login is checked on the calling thread, before any task is queued. When not logged in,
        // nothing is asked of the server.
        if (!loginStateProvider.isLoggedIn()) return;
        executors.network().execute(() -> {
            LastLogRequestedAtResponse response = api.getLastLogsRequestedAt();
            // A null response ends this check without recording anything.
            if (response == null) return;
            long requestedAt = TimeUtil.getTimeFromServerDateString(response.getLastLogsRequestedAt());
            // A time equal to or older than the last answered request was already handled, so
            // nothing is sent.
            if (requestedAt <= storage.getLong(KEY_LAST_ANSWERED_REQUEST)) return;
            BringgLog.info(TAG, "logs requested at " + response.getLastLogsRequestedAt() + ", sending");
            // The upload is queued as a further network task rather than run inside the callback.
            logStorageProvider.getLogStorage().createLogFile(context, statusString(), logFile -> {
                if (logFile == null) return;
                executors.network().execute(() -> {
                    // requestedAt is saved, not the current time, so the next check compares
                    // against exactly the request answered. A false result leaves the key
                    // unchanged, and the same request is answered at the next check.
                    if (api.sendLogs(logFile.getData())) storage.save(KEY_LAST_ANSWERED_REQUEST, requestedAt);
                });
            });
        });
    }

    /** Sends a log file made elsewhere. */
    public void sendLogFile(@NonNull LogFile logFile) {
        // The result of sendLogs is ignored, and the last answered request is not updated.
        executors.network().execute(() -> api.sendLogs(logFile.getData()));
    }

    @NonNull
    private String statusString() {
        // The status text ends in CRLF, for example "ON SHIFT: true" followed by a line break.
        return "ON SHIFT: " + shiftStateProvider.isOnShift() + "\r\n";
    }
}
