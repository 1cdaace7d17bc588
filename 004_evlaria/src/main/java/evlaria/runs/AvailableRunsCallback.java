/*
 * Receives the available runs, or on failure the response code and a non-null message.
 */
package evlaria.runs;

import androidx.annotation.NonNull;

import evlaria.models.runs.Run;

import java.util.List;

public interface AvailableRunsCallback {
    void onAvailableRunsSuccess(@NonNull List<Run> runs);

    void onAvailableRunsFailure(int responseCode, @NonNull String message);
}
