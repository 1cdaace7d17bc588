package evlaria.logging.db;

import androidx.annotation.Nullable;

public interface LogFileCallback {
    /** The file made, or null when it could not be written. */
    void onResult(@Nullable LogFile logFile);
}
