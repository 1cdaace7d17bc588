/*
 * Wraps each DeliveryBlocksApi call in an action for ApiConnectionProvider, so the request runs on
 * its background thread. The JSON answer is then parsed into DeliveryBlock models on the main
 * thread before the Callback is told. Assigning and unassigning share blockAction, which reads one
 * "delivery_block" object. Listing reads the "delivery_blocks" array, and the analytics report
 * ignores its answer.
 */
package evlaria.contents;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import evlaria.connection.http.api.DeliveryBlocksApi;
import evlaria.models.DeliveryBlock;

/**
 * The delivery blocks (shifts of work offered to drivers): listing them, taking and leaving one.
 * Each call answers on the main thread, with null when the server could not be asked.
 */
public class DeliveryBlocksProvider {
    @NonNull
    private final DeliveryBlocksApi api;

    public DeliveryBlocksProvider(@NonNull DeliveryBlocksApi api) {
        this.api = api;
    }

    public void getDeliveryBlocks(@NonNull Callback<List<DeliveryBlock>> callback) {
        ApiConnectionProvider.execute(new ApiConnectionProvider.ActionWithCallbackResponse() {
            @Override
            public JSONObject onActionBackground() {
                return api.getDeliveryBlocks();
            }

            @Override
            public void onResponse(@Nullable JSONObject response) {
                // A null response and a response without a "delivery_blocks" array both give the
                // callback null; an empty array gives an empty list, which tells "no blocks" apart
                // from a failed request.
                JSONArray blocks = response == null ? null : response.optJSONArray("delivery_blocks");
                if (blocks == null) {
                    callback.onResult(null);
                    return;
                }
                List<DeliveryBlock> result = new ArrayList<>();
                for (int i = 0; i < blocks.length(); i++) {
                    result.add(new DeliveryBlock(blocks.optJSONObject(i)));
                }
                callback.onResult(result);
            }
        });
    }

    public void assignToDeliveryBlock(long deliveryBlockId, @NonNull Callback<DeliveryBlock> callback) {
        // The request is passed as a lambda so the API call runs later on the background thread,
        // not on the calling thread.
        ApiConnectionProvider.execute(blockAction(() -> api.assignToDeliveryBlock(deliveryBlockId), callback));
    }

    public void unassignToDeliveryBlock(long deliveryBlockId, @NonNull Callback<DeliveryBlock> callback) {
        ApiConnectionProvider.execute(blockAction(() -> api.unassignToDeliveryBlock(deliveryBlockId), callback));
    }

    public void reportAnalyticsDeliveryBlocksInvite(long displayedInAppAt, boolean didShow) {
        ApiConnectionProvider.execute(new ApiConnectionProvider.ActionWithCallbackResponse() {
            @Override
            public JSONObject onActionBackground() {
                return api.reportAnalyticsDeliveryBlocksInvite(displayedInAppAt, didShow);
            }

            // The answer is not used and the caller is not told; the report is sent and forgotten.
            @Override
            public void onResponse(@Nullable JSONObject response) {
            }
        });
    }

    private interface Request {
        JSONObject send();
    }

    private static ApiConnectionProvider.ActionWithCallbackResponse blockAction(Request request, Callback<DeliveryBlock> callback) {
        return new ApiConnectionProvider.ActionWithCallbackResponse() {
            @Override
            public JSONObject onActionBackground() {
                return request.send();
            }

            @Override
            public void onResponse(@Nullable JSONObject response) {
                // A missing response or a response without a "delivery_block" object both give the
                // callback null.
                JSONObject block = response == null ? null : response.optJSONObject("delivery_block");
                callback.onResult(block == null ? null : new DeliveryBlock(block));
            }
        };
    }
}
