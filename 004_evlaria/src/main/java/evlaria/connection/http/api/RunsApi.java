package evlaria.connection.http.api;

import androidx.annotation.NonNull;

import evlaria.content.ResultCallback;
import evlaria.driver.model.result.AcceptRunResult;
import evlaria.runs.AvailableRunsCallback;

/**
 * The runs open to the driver, and taking one.
 */
public interface RunsApi {
    void getAvailableRuns(@NonNull AvailableRunsCallback callback);

    void chooseRun(long runId, @NonNull ResultCallback<AcceptRunResult> callback);
}
