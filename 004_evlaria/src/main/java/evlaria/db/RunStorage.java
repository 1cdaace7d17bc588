/*
 * Storage contract for runs: look up runs by ids, save a collection of runs, and remove all stored
 * runs.
 */
package evlaria.db;

import androidx.annotation.NonNull;

import evlaria.models.runs.Run;

import java.util.Collection;

public interface RunStorage {

    @NonNull
    Collection<Run> getRunsByIds(@NonNull Collection<Long> runIds);

    void saveRuns(@NonNull Collection<Run> runs);

    void clearRuns();
}
