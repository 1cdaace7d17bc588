package evlaria.logging.db;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Where the persistent log lines are kept until a log file is made of them.
 */
public interface LogStorage {
    @NonNull
    List<LogBringg> getAllLog();

    /** Drops the lines created before timeCreated, then the oldest until the rest fits maxLogSizeInBytes. */
    void deleteByTimeMsAndSize(long timeCreated, long maxLogSizeInBytes);

    void delete(@NonNull Context context);

    void createLogFile(@NonNull Context context, @NonNull String statusString, @NonNull LogFileCallback callback);

    void clear();

    void add(@NonNull LogBringg logBringg);
}
