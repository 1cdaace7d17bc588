package evlaria.connection.http.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import evlaria.connection.http.models.WrappedRequest;
import evlaria.models.configuration.forms.FormField;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * Turns maps and stored request JSON into request objects and bodies.
 */
public final class JsonSerializer {
    private static final Gson GSON = new Gson();

    private JsonSerializer() {
    }

    /** A JSON object of the map: form fields by their key, other keys by their text. */
    @NonNull
    public static JsonObject fromMap(@NonNull Map<?, ?> map) {
        JsonObject json = new JsonObject();
        fromMap(json, map);
        return json;
    }

    /** Adds each entry of the map to the JSON object. */
    public static void fromMap(@NonNull JsonObject json, @Nullable Map<?, ?> map) {
        if (map == null) return;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object key = entry.getKey();
            String name = key instanceof FormField ? ((FormField) key).getKey() : String.valueOf(key);
            json.add(name, toJson(entry.getValue()));
        }
    }

    @NonNull
    private static JsonElement toJson(@Nullable Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof JsonElement) return (JsonElement) value;
        if (value instanceof JSONObject || value instanceof org.json.JSONArray) return JsonParser.parseString(value.toString());
        if (value instanceof Map) return fromMap((Map<?, ?>) value);
        return GSON.toJsonTree(value);
    }

    /**
     * A request from the JSON of a stored request: "method", "url", "creationTimeStamp",
     * "headers" and "params".
     */
    @NonNull
    public static WrappedRequest fromJSONObject(@NonNull JSONObject json) {
        WrappedRequest request = new WrappedRequest(json.optString("url"), json.optString("method"),
                json.optLong("creationTimeStamp", System.currentTimeMillis()));
        JSONObject headers = json.optJSONObject("headers");
        if (headers != null) {
            for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                String name = it.next();
                request.setHeader(name, headers.optString(name));
            }
        }
        Object params = json.opt("params");
        if (params != null && params != JSONObject.NULL) request.setParams(JsonParser.parseString(params.toString()));
        return request;
    }
}
