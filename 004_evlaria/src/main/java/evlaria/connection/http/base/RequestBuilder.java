/*
 * Turns queued Apache HTTP requests into numbered action objects and packs them into one
 * compressed JSON array. compressRequests drains the queue and hands each request to
 * buildActionJson. That method looks up an action code from the upper-cased method and last path
 * segment, merges in the parameters parseParams reads from the query string or body, and adds a
 * task_id cut from the path for task actions. Any request that yields no object goes back on the
 * queue.
 */
package evlaria.connection.http.base;

import android.util.Log;
import android.util.Pair;

import evlaria.connection.http.models.WrappedRequest;
import evlaria.connection.http.utils.JsonSerializer;
import evlaria.util.CompressUtil;
import evlaria.util.Streams;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for wrapping the creation of http requests
 */
public class RequestBuilder {

    public static final short ACTION_ADD_PICTURE = 9;
    public static final short ACTION_ADD_SIGNATURE = 10;

    /**
     * Task actions are codes 4 through 10: POST /start maps to 5 and counts, while PUT /user (11)
     * and DELETE /shift (3) do not.
     */
    private static boolean isTaskAction(short action) {
        return action > 3 && action <= ACTION_ADD_SIGNATURE;
    }

    /**
     * Parses the request's string form; if that text is not a JSON object, the exception is
     * swallowed and null is returned.
     */
    public static JSONObject toJson(WrappedRequest wrapped) {
        JSONObject content = null;
        try {
            content = new JSONObject(wrapped.toString());
        } catch (JSONException e) {
            // Nothing to do but return null
        }
        return content;
    }

    static WrappedRequest parseRequest(JSONObject json) {
        return JsonSerializer.fromJSONObject(json);
    }

    /**
     * Keys are pairs of upper-case method and last path segment with its leading slash, filled
     * once in the static block below.
     */
    private static final HashMap<Pair<String, String>, Short> actionCodesByRoute = new HashMap<>();

    static {
        // Binds HTTP operation + resource path combination with the according Task action code.
        actionCodesByRoute.put(Pair.create("DELETE", "/tokens"), (short) 1);
        actionCodesByRoute.put(Pair.create("POST", "/shift"), (short) 2);
        actionCodesByRoute.put(Pair.create("DELETE", "/shift"), (short) 3);
        actionCodesByRoute.put(Pair.create("POST", "/accept"), (short) 4);
        actionCodesByRoute.put(Pair.create("POST", "/start"), (short) 5);
        actionCodesByRoute.put(Pair.create("POST", "/checkin"), (short) 6);
        actionCodesByRoute.put(Pair.create("POST", "/checkout"), (short) 7);
        actionCodesByRoute.put(Pair.create("POST", "/notes"), (short) 8);
        actionCodesByRoute.put(Pair.create("PUT", "/user"), (short) 11);
    }

    private static JSONObject buildActionJson(HttpUriRequest request) {
        if (request == null) return null;

        final JSONObject json = new JSONObject();
        final String uri = request.getURI().getPath();
        // Keeps only the last segment, so /tasks/42/start gives /start, which is the form the
        // route table uses.
        final String methodAndPath = uri.substring(uri.lastIndexOf("/"));
        try {
            // first, save the numeric action code
            final Pair<String, String> key = Pair.create(request.getMethod().toUpperCase(), methodAndPath);
            // An unmapped route returns null, which makes compressRequests keep the request queued
            // instead of batching it.
            if (!actionCodesByRoute.containsKey(key)) return null;
            final short action = actionCodesByRoute.get(key);
            json.putOpt("action", action);

            // then, add the actual params from the request itself
            final HashMap<String, Object> params = parseParams(request);
            // parseParams returns null only when the body cannot be read or decoded, and the
            // request is then kept queued as well.
            if (params == null) return null;
            for (final String paramName : params.keySet()) {
                json.putOpt(paramName, params.get(paramName));
            }

            // if applicable, add the associated task ID parsed from the request path
            if (isTaskAction(action)) {
                // Throws NumberFormatException, caught below, if the path has no
                // numeric segment after "/tasks/".
                final long taskId = parseTaskId(uri);
                // For /tasks/42/start this stores 42 under task_id.
                json.putOpt("task_id", taskId);
            }

            return json;
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Drains the whole queue, and the array keeps the poll order. An empty queue still compresses
     * the text []. If compression fails, null is returned and the converted requests are not put
     * back.
     */
    public static byte[] compressRequests(Queue<HttpUriRequest> pendingNetworkRequests) {
        final JSONArray array = new JSONArray();
        // Unconvertible requests are collected here and re-added only after the loop, since
        // putting them back while polling would keep the queue from ever emptying.
        final ArrayList<HttpUriRequest> remainingRequests = new ArrayList<>();

        // for each pending request, generate the appropriate JSON object
        while (!pendingNetworkRequests.isEmpty()) {
            final HttpUriRequest request = pendingNetworkRequests.poll();
            final JSONObject action = buildActionJson(request);
            if (action != null) {
                array.put(action);
            } else
                remainingRequests.add(request);
        }

        // put back any action-less requests remaining
        if (!remainingRequests.isEmpty())
            pendingNetworkRequests.addAll(remainingRequests);

        // compress the JSON array
        try {
            return CompressUtil.compress(array.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * DELETE and GET read the query string, and other entity-enclosing requests read the body. Any
     * other request yields an empty map.
     */
    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> parseParams(HttpUriRequest request) throws IOException {
        final HashMap<String, Object> paramMap = new HashMap<>();
        final String method = request.getMethod();

        // for DELETE/GET methods, take the params from the request URI
        if (method.equals("DELETE")
                || method.equals("GET")) {
            if (request.getURI().getQuery() != null) {
                // Pairs are split on & and then on =. With a=1&flag, a=1 is kept and flag is
                // dropped for having no value, and a=1=2 keeps 1 as the value.
                String[] paramsArray = request.getURI().getQuery().split("&");
                for (final String param : paramsArray) {
                    final String[] keyAndValue = param.split("=");
                    if (keyAndValue.length > 1) {
                        paramMap.put(keyAndValue[0], keyAndValue[1]);
                    }
                }
            }
        }
        // for other requests, take the logical body parameters
        else if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest postRequest = (HttpEntityEnclosingRequest) request;
            String bodyString;
            try {
                // A body that is not a JSON object is URL-decoded before parsing; JSON text is
                // kept as it is.
                bodyString = Streams.convertStreamToString(postRequest.getEntity().getContent());
                // For example, name=a%20b becomes name=a b before splitting, while a body starting
                // with { is parsed unchanged.
                if (!bodyString.trim().startsWith("{")) {
                    bodyString = URLDecoder.decode(bodyString, "UTF-8");
                }
            } catch (Exception e) {
                Log.e("RequestBuilder", e.getMessage());
                // The error is logged, and null tells buildActionJson to leave this request in the
                // queue.
                return null;
            }

            // try JSON
            try {
                JSONObject json = new JSONObject(bodyString);
                paramMap.putAll(flattenJson(json));
            } catch (JSONException e) {
                // if bad, try URL-like URL params
                String[] paramsArray = bodyString.split("&");
                for (final String param : paramsArray) {
                    final String[] keyAndValue = param.split("=");
                    if (keyAndValue.length > 1) {
                        // remove newline characters from the value
                        paramMap.put(keyAndValue[0], keyAndValue[1].replace("\n", ""));
                    }
                }
            }
        }

        return paramMap;
    }

    /**
     * Takes the text after /tasks/ up to the next slash, so /tasks/42/accept gives 42. A
     * non-numeric segment makes Long.parseLong throw NumberFormatException.
     */
    private static long parseTaskId(String uri) {
        final String afterTasks = uri.substring(uri.indexOf("/tasks/") + 7);
        String digits = afterTasks.split("/")[0];
        return Long.parseLong(digits);
    }

    /**
     * Lifts the keys of nested objects to the top level and drops the nested object's own key:
     * {"note":{"text":"x"},"id":1} becomes text=x and id=1. When two levels share a key, whichever
     * is processed later wins.
     */
    private static HashMap<String, Object> flattenJson(JSONObject nestedJson) throws JSONException {
        final HashMap<String, Object> map = new HashMap<>();
        for (final Iterator<String> keys = nestedJson.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            final Object value = nestedJson.get(key);
            if (value instanceof JSONObject) {
                map.putAll(flattenJson((JSONObject) value));
            } else {
                map.put(key, value);
            }
        }

        return map;
    }
}
