/*
 * Declares the driver-deposit calls: fetching open deposits, done deposits and the next deposit
 * amounts, each nullable and marked for worker threads, plus a deposit submission that reports
 * through a ResponseCallback.
 */
package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import evlaria.connection.http.callbacks.ResponseCallback;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface DepositsApi {

    @Nullable
    @WorkerThread
    JSONArray fetchOpenDeposits();

    @Nullable
    @WorkerThread
    JSONArray fetchDoneDeposits();

    @WorkerThread
    @Nullable
    JSONObject fetchNextDepositAmounts();

    void submitDeposit(long depositId, float totalDeposit, @NonNull List<Long> taskIds,
                       @Nullable byte[] slipImage, @NonNull ResponseCallback callback);
}
