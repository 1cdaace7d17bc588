package evlaria.connection.long_process_request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * The state of one long-process request as the server reports it: its id, whether it is still
 * running, and once done the answer the request would have had (status and body).
 */
public class AlraVioResponse {
    public static final String STATUS_PENDING = "pending";

    @NonNull
    public final String id;
    @NonNull
    public final String status;
    public final int statusCode;
    @Nullable
    public final JSONObject response;

    public AlraVioResponse(@NonNull JSONObject json) {
        id = json.optString("id");
        status = json.optString("status", STATUS_PENDING);
        statusCode = json.optInt("status_code", -1);
        response = json.optJSONObject("response");
    }

    public boolean isDone() {
        return !STATUS_PENDING.equals(status);
    }

    public boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }

    @NonNull
    @Override
    public String toString() {
        return "AlraVioResponse{id=" + id + ", status=" + status + ", statusCode=" + statusCode + '}';
    }
}
