package evlaria.connection.http.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * The outcome of an HTTP request: its status code and body, or the exception that stopped it.
 * Negative status codes are local outcomes that never reached the server.
 */
public class WrappedResponse {
    private final int statusCode;
    @Nullable
    private final String content;
    @Nullable
    private final Exception exception;
    private JSONObject jsonContent;

    public WrappedResponse(int statusCode, @Nullable String content) {
        this.statusCode = statusCode;
        this.content = content;
        this.exception = null;
    }

    public WrappedResponse(@Nullable Exception exception) {
        this.statusCode = -1;
        this.content = null;
        this.exception = exception;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The server's own result code in the body ("rc"), or -1 when it gives none. */
    public int getResponseCode() {
        return getJsonContent().optInt("rc", -1);
    }

    @Nullable
    public String getContent() {
        return content;
    }

    @Nullable
    public Exception getException() {
        return exception;
    }

    public boolean success() {
        return exception == null && statusCode >= 200 && statusCode < 300;
    }

    /** A 2xx answer whose body is not marked "success": false. */
    public boolean accepted() {
        return success() && getJsonContent().optBoolean("success", true);
    }

    /** The server asks to slow down (429). */
    public boolean throttled() {
        return statusCode == 429;
    }

    /** A client error that sending the request again will not mend. */
    public boolean irrecoverableHttpError() {
        return statusCode >= 400 && statusCode < 500 && statusCode != 401 && statusCode != 408 && statusCode != 429;
    }

    /** A connection failure that retrying will not mend (bad address, TLS). */
    public boolean irrecoverableConnectionError() {
        return exception instanceof UnknownHostException || exception instanceof SSLException
                || exception instanceof MalformedURLException;
    }

    /**
     * The body as a JSON object; an array body comes under "data", and an empty or non-JSON body
     * gives an empty object.
     */
    @NonNull
    public synchronized JSONObject getJsonContent() {
        if (jsonContent == null) {
            jsonContent = new JSONObject();
            if (content != null && !content.trim().isEmpty()) {
                try {
                    String text = content.trim();
                    if (text.startsWith("[")) jsonContent.put("data", new JSONArray(text));
                    else if (text.startsWith("{")) jsonContent = new JSONObject(text);
                } catch (JSONException ignored) {
                    jsonContent = new JSONObject();
                }
            }
        }
        return jsonContent;
    }

    /** Why the request failed: the exception, the server's message, or the status. */
    @NonNull
    public String getReason() {
        if (exception != null) return String.valueOf(exception.getMessage());
        String message = getJsonContent().optString("message", "");
        if (!message.isEmpty()) return message;
        if (content != null && !content.trim().startsWith("{")) return content;
        return "status " + statusCode;
    }

    @NonNull
    @Override
    public String toString() {
        return "WrappedResponse{statusCode=" + statusCode + (exception != null ? ", exception=" + exception : "")
                + ", content=" + (content == null ? "null" : content.length() > 300 ? content.substring(0, 300) + "..." : content) + '}';
    }
}
