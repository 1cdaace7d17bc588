/*
 * Implements the deposit calls on the shared connection under the /driver_deposits path. Both list
 * fetches share fetchDeposits, which issues a GET, passes the response through
 * handleGeneralResponse and pulls the driver_deposits array out of the result. The next-amounts
 * call returns the handled object whole. Submitting is queued rather than awaited: it builds a
 * JSON body, queues a multipart upload with the slip image, and hands the response and the
 * caller's callback to handleGeneralResponse when it arrives.
 */
package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import evlaria.ErrorCallback;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.controllers.LastLocationProvider;
import evlaria.models.ResponseData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DepositsApiManager extends BaseApiManager implements DepositsApi {

    public static final String DEPOSITS_API_PATH = "/driver_deposits";

    public DepositsApiManager(@NonNull HttpConnectionManager connection,
                              @NonNull LastLocationProvider lastLocationProvider,
                              @NonNull ErrorCallback errorCallback) {
        super(connection, lastLocationProvider, errorCallback);
    }

    @Nullable
    @Override
    @WorkerThread
    public JSONArray fetchOpenDeposits() {
        return fetchDeposits(DEPOSITS_API_PATH + "/open");
    }

    @Nullable
    @Override
    @WorkerThread
    public JSONArray fetchDoneDeposits() {
        return fetchDeposits(DEPOSITS_API_PATH + "/done");
    }

    @Nullable
    public JSONArray fetchDeposits(@NonNull String path) {
        WrappedResponse response = connection.sendAPIGetRequest(path, 0L);
        // The third ResponseData argument names the same key that is read back out below.
        ResponseData responseData = new ResponseData(response, path, "driver_deposits");
        JSONObject json = handleGeneralResponse(responseData, null);
        return json != null ? json.optJSONArray("driver_deposits") : null;
    }

    @Nullable
    @Override
    @WorkerThread
    public JSONObject fetchNextDepositAmounts() {
        String path = DEPOSITS_API_PATH + "/next_deposit_amounts";
        WrappedResponse response = connection.sendAPIGetRequest(path, 0L);
        ResponseData responseData = new ResponseData(response, path, null);
        return handleGeneralResponse(responseData, null);
    }

    @Override
    @WorkerThread
    public void submitDeposit(long depositId, float totalDeposit, @NonNull List<Long> taskIds,
                              byte[] slipImage, @NonNull ResponseCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("deposit_id", depositId);
        body.addProperty("deposit_amount", totalDeposit);

        // Each task ID is added as a JSON number, so [12, 15] becomes "task_ids":[12,15]. An empty
        // list still sends an empty array.
        JsonArray ids = new JsonArray();
        for (Long taskId : taskIds) {
            ids.add(taskId);
        }
        body.add("task_ids", ids);

        // slipImage may be null per the interface, and no progress listener is given. The response
        // is wrapped with the deposit key before the caller's callback is passed on.
        connection.uploadImageMultipartPostByQueue(DEPOSITS_API_PATH, "slip", slipImage, body,
                null, response -> {
                    ResponseData responseData = new ResponseData(response, DEPOSITS_API_PATH, "deposit");
                    handleGeneralResponse(responseData, callback);
                }
        );
    }
}
