package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import android.location.Location;

import evlaria.ErrorCallback;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.controllers.LastLocationProvider;
import evlaria.logging.BringgLog;
import evlaria.models.ResponseData;

import org.json.JSONObject;

/**
 * What every API manager shares: the transport, the device location for the request bodies, and
 * the handling of the server's answer.
 */
public class BaseApiManager {
    private static final String TAG = "BaseApiManager";

    @NonNull
    public final HttpConnectionManager connection;
    @NonNull
    public final LastLocationProvider lastLocationProvider;
    @NonNull
    public final ErrorCallback errorCallback;

    public BaseApiManager(@NonNull HttpConnectionManager connection,
                          @NonNull LastLocationProvider lastLocationProvider,
                          @NonNull ErrorCallback errorCallback) {
        this.connection = connection;
        this.lastLocationProvider = lastLocationProvider;
        this.errorCallback = errorCallback;
    }

    /** A body the server accepted: not marked "success": false. */
    public boolean isSuccessResponse(@Nullable JSONObject json) {
        return json != null && json.optBoolean("success", true);
    }

    /**
     * The JSON of a successful answer (that holds the expected key, when one is given), handed to
     * the callback too; otherwise null, with the error told to the error callback and the callback.
     */
    @Nullable
    public JSONObject handleGeneralResponse(@NonNull ResponseData responseData, @Nullable ResponseCallback callback) {
        WrappedResponse response = responseData.getResponse();
        JSONObject json = response == null ? null : response.getJsonContent();
        String key = responseData.getKeyInJson();
        boolean ok = response != null && response.accepted()
                && (key == null || json.has(key));
        if (ok) {
            if (callback != null) callback.onSuccess(json);
            return json;
        }
        int statusCode = response == null ? ResponseCallback.DEFAULT_STATUS_CODE : response.getStatusCode();
        String message = response == null ? ResponseCallback.DEFAULT_MESSAGE : response.getReason();
        BringgLog.error(TAG, "request failed, path=" + responseData.getPath() + ", status=" + statusCode + ", reason=" + message);
        errorCallback.onApiError(responseData);
        if (callback != null) {
            int responseCode = response == null ? ResponseCallback.DEFAULT_RESPONSE_CODE : response.getResponseCode();
            callback.onError(responseCode, statusCode, message);
        }
        return null;
    }

    /** Adds the fields every request body of the SDK carries. */
    public void decorateRequestBody(@NonNull JsonObject body) {
        addCommonParams(body);
    }

    /** Adds the device's last location and the time of the request. */
    public void addCommonParams(@NonNull JsonObject params) {
        Location location = lastLocationProvider.getLastLocation();
        if (location != null) {
            params.addProperty("lat", location.getLatitude());
            params.addProperty("lng", location.getLongitude());
        }
        params.addProperty("ts", System.currentTimeMillis());
    }
}
