/*
 * Sends delivery-block requests through the shared HTTP connection: a GET for the list, PUTs that
 * assign or unassign a block by ID, and a POST reporting when an invite was displayed in the app.
 * Each call waits for its response and returns a JSONObject. Every call except unassign passes the
 * raw response through the inherited handleGeneralResponse with no callback. Unassign returns the
 * response's own JSON, and only when it succeeded.
 */
package evlaria.connection.http.api;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import evlaria.ErrorCallback;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.controllers.LastLocationProvider;
import evlaria.models.ResponseData;

import org.json.JSONObject;

public class DeliveryBlocksApiManager extends BaseApiManager implements DeliveryBlocksApi {

    public DeliveryBlocksApiManager(@NonNull HttpConnectionManager connection,
                                    LastLocationProvider lastLocationProvider,
                                    @NonNull ErrorCallback errorCallback) {
        super(connection, lastLocationProvider, errorCallback);
    }

    @Override
    public JSONObject getDeliveryBlocks() {
        WrappedResponse response = connection.sendAPIGetRequest(DELIVERY_BLOCKS_PATH,
                0L);

        return handleGeneralResponse(new ResponseData(response, DELIVERY_BLOCKS_PATH, null),
                null);
    }

    @Override
    public JSONObject assignToDeliveryBlock(long deliveryBlockId) {
        // The %d placeholder takes the block ID, so 42 gives /delivery_blocks/42/assign. The same
        // formatted path is built again for ResponseData so the handler sees the exact request
        // path.
        WrappedResponse response = connection.sendAPIPutRequest(String.format(ASSIGN_DELIVERY_BLOCKS_PATH,
                deliveryBlockId), null, 0L);

        return handleGeneralResponse(new ResponseData(response, String.format(ASSIGN_DELIVERY_BLOCKS_PATH,
                deliveryBlockId), null), null);
    }

    @Override
    public JSONObject unassignToDeliveryBlock(long deliveryBlockId) {
        WrappedResponse response = connection.sendAPIPutRequest(String.format(UNASSIGN_DELIVERY_BLOCKS_PATH,
                deliveryBlockId), null, 0L);
        return handleUnassignToDeliveryBlockResponse(response);
    }

    /**
     * Returns the JSON content only when a response exists and reports success. A null or failed
     * response yields null without going through handleGeneralResponse.
     */
    public JSONObject handleUnassignToDeliveryBlockResponse(WrappedResponse response) {
        if (response != null && response.success()) {
            return response.getJsonContent();
        }
        return null;
    }

    @Override
    public JSONObject reportAnalyticsDeliveryBlocksInvite(long displayedInAppAt, boolean didShow) {
        // The body carries the display timestamp and the didShow flag under the keys declared in
        // DeliveryBlocksApi. It is built as a Gson JsonObject, while results come back as org.json
        // objects.
        JsonObject bodyObject = new JsonObject();
        bodyObject.addProperty(KEY_DISPLAYED_IN_APP_AT, displayedInAppAt);
        bodyObject.addProperty(KEY_DID_SHOW, didShow);
        WrappedResponse response = connection.sendAPIPostRequest(PATH_REPORT_DELIVERY_BLOCKS_INVITE,
                bodyObject, 0L);
        return handleGeneralResponse(new ResponseData(response, PATH_REPORT_DELIVERY_BLOCKS_INVITE,
                null), null);
    }
}
