package evlaria.connection.http.api;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.List;

import evlaria.models.Break;

/**
 * The start and end of the driver's breaks.
 */
public interface BreaksApi {
    void startBreak(long breakId, double lat, double lng, long time, int type);

    void endBreak(long breakId, double lat, double lng, long time, int type);

    /** The driver's breaks, or null when the server can't be asked. */
    @WorkerThread
    @Nullable
    List<Break> getBreaks();
}
