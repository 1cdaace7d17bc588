/*
 * Turns WrappedRequests into OkHttp calls against the current region's api endpoint. Every send
 * method first builds its request through request(), which resolves the url and sets retry
 * permission and headers from the flag bits, then either executes it at once via
 * sendSynchronizedRequest or hands it to the RequestQueueExecutor, in which case it returns null
 * and only the callback gets the answer. The token and email come from volatile fields written by
 * the credential listener methods and read whenever headers are built, so a request built after
 * logout carries neither. Files travel as base64 inside the JSON params and become multipart parts
 * only when the body is built.
 */
package evlaria.connection.http.base;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import evlaria.ApiConfigProvider;
import evlaria.account.EndPointConfig;
import evlaria.account.RegionChangedListener;
import evlaria.connection.CredentialChangeListener;
import evlaria.connection.http.api.BringgRetryPolicy;
import evlaria.connection.http.callbacks.HttpConnectionErrorCallback;
import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.callbacks.ProgressListener;
import evlaria.connection.http.models.WrappedRequest;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.connection.http.utils.MultipartUtility;
import evlaria.connection.realtime.BringgNetworkTrafficCallback;
import evlaria.connection.services.ApiRequestExecutor;
import evlaria.connection.services.RequestQueueExecutor;
import evlaria.logging.BringgLog;
import evlaria.models.User;
import evlaria.util.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sends the SDK's requests to the API server of the current region, with the logged-in user's
 * credentials: at once on the calling (worker) thread, or through the persistent request queue.
 */
public class BringgHttpRequestExecutor implements HttpConnectionManager, ApiRequestExecutor, CredentialChangeListener,
        RegionChangedListener {
    private static final String TAG = "BringgHttpRequestExecutor";
    /**
     * Used for both the connect and the read timeout: 10 s each.
     */
    static final int CONNECTION_TIMEOUT_MILLIS = 10000;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /** Headers that keep proxies and the server from answering from a cache. */
    public static final Map<String, String> NO_CACHE_HEADERS = Collections.singletonMap("Cache-Control", "no-cache");

    @NonNull
    protected final Context context;
    @NonNull
    protected final EndPointConfig endPointConfig;
    @NonNull
    protected final ApiConfigProvider apiConfigProvider;
    @NonNull
    protected final HttpConnectionErrorCallback errorCallback;
    @NonNull
    protected final BringgRetryPolicy retryPolicy;
    @NonNull
    protected final BringgNetworkTrafficCallback trafficCallback;
    @NonNull
    protected final String deviceId;
    @Nullable
    protected final String androidId;
    @NonNull
    protected final RequestQueueExecutor requestQueue;
    private final OkHttpClient client;

    /**
     * Volatile so a token written by the credential callback is seen by the worker threads
     * building requests.
     */
    @Nullable
    private volatile String authenticationToken;
    /**
     * Sent as the X-ov-user-email header value.
     */
    @Nullable
    private volatile String credentials;
    /**
     * When true, each direct send logs a curl-style line with method and url only, no headers or
     * body.
     */
    private volatile boolean loggingCurl;

    public BringgHttpRequestExecutor(@NonNull Context context, @NonNull EndPointConfig endPointConfig,
                                     @NonNull ApiConfigProvider apiConfigProvider, @NonNull HttpConnectionErrorCallback errorCallback,
                                     @NonNull BringgRetryPolicy retryPolicy, @NonNull BringgNetworkTrafficCallback trafficCallback,
                                     @NonNull String deviceId, @Nullable String androidId, @NonNull RequestQueueExecutor requestQueue) {
        this.context = context;
        this.endPointConfig = endPointConfig;
        this.apiConfigProvider = apiConfigProvider;
        this.errorCallback = errorCallback;
        this.retryPolicy = retryPolicy;
        this.trafficCallback = trafficCallback;
        this.deviceId = deviceId;
        this.androidId = androidId;
        this.requestQueue = requestQueue;
        // Only connect and read timeouts are set; every other client setting is OkHttp's default.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .readTimeout(CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .build();
    }

    @Override
    public void onCredentialsUpdated(@NonNull String region, @Nullable User user, @Nullable String authenticationToken,
                                     @Nullable String credentials) {
        // Region and user are not kept here; only the two header values matter to this class.
        this.authenticationToken = authenticationToken;
        this.credentials = credentials;
    }

    @Override
    public void onCredentialsCleared() {
        // Requests built after this carry no Authorization or email header but still carry client
        // and device headers.
        authenticationToken = null;
        credentials = null;
    }

    @Override
    public void onRegionChanged(@NonNull String region) {
        // Only logs: request() reads the endpoint from endPointConfig on every call, so nothing
        // here has to change.
        BringgLog.info(TAG, "region=" + region + ", api host=" + getCurrentHost());
    }

    /** The api root the requests of the current region go to. */
    @NonNull
    public String getCurrentHost() {
        return endPointConfig.getApiEndpoint();
    }

    /** The headers that identify the user and the client app on each request (the chat api's too). */
    @NonNull
    public static Map<String, String> generateHeadersMap(@Nullable String authenticationToken, @Nullable String email,
                                                         @NonNull String clientName, @NonNull String clientVersion) {
        Map<String, String> headers = new HashMap<>();
        // Empty strings count as absent, so an empty token adds no Authorization header; a token
        // abc gives Token token=abc.
        if (authenticationToken != null && !authenticationToken.isEmpty()) headers.put("Authorization", "Token token=" + authenticationToken);
        if (email != null && !email.isEmpty()) headers.put("X-ov-user-email", email);
        headers.put("X-Client-Name", clientName);
        headers.put("X-Client-Version", clientVersion);
        headers.put("Accept", "application/json");
        return headers;
    }

    /** The SDK talks to a server on this machine (the "local" region). */
    public boolean isLocal() {
        String apiUrl = endPointConfig.getApiEndpoint();
        return apiUrl.contains("://localhost") || apiUrl.contains("://127.0.0.1");
    }

    public void setLoggingCurl(boolean loggingCurl) {
        this.loggingCurl = loggingCurl;
    }

    // building requests

    @NonNull
    protected WrappedRequest request(@NonNull String urlPath, @NonNull String method, @Nullable JsonElement params, long flags) {
        // A path starting with http, or any path under FLAG_REMOVE_BASE_URL, is used as given;
        // otherwise the endpoint is prefixed, e.g. /tasks becomes the endpoint followed by /tasks.
        String url = (flags & FLAG_REMOVE_BASE_URL) != 0 || urlPath.startsWith("http") ? urlPath : endPointConfig.getApiEndpoint() + urlPath;
        // Retry is allowed unless FLAG_DO_NOT_ALLOW_RETRY is set; null params yield a request
        // without params, which body() turns into an empty body for methods that carry one.
        WrappedRequest request = params == null ? new WrappedRequest(url, method, (flags & FLAG_DO_NOT_ALLOW_RETRY) == 0)
                : new WrappedRequest(url, method, params, (flags & FLAG_DO_NOT_ALLOW_RETRY) == 0);
        // App headers are on by default and left off only with FLAG_DO_NOT_ADD_APP_HEADERS; they
        // are written into the request now, from the credentials current at build time.
        if ((flags & FLAG_DO_NOT_ADD_APP_HEADERS) == 0) addAppHeaders(request);
        // The no-cache header is added only when FLAG_ADD_NO_CACHE_HEADERS is set.
        if ((flags & FLAG_ADD_NO_CACHE_HEADERS) != 0) NO_CACHE_HEADERS.forEach(request::setHeader);
        return request;
    }

    protected void addAppHeaders(@NonNull WrappedRequest request) {
        generateHeadersMap(authenticationToken, credentials, context.getPackageName(), Utils.getVersionName(context))
                .forEach(request::setHeader);
        // X-Device-Id is added here rather than in generateHeadersMap, so other users of that map
        // do not get it.
        request.setHeader("X-Device-Id", deviceId);
    }

    @Nullable
    private WrappedResponse queue(@NonNull WrappedRequest request, @Nullable HttpResponseCallback callback) {
        // Every queued send returns null; the answer, if any, reaches only the callback.
        requestQueue.addRequest(request, callback);
        return null;
    }

    // sending

    @NonNull
    @Override
    public WrappedResponse sendSynchronizedRequest(@NonNull WrappedRequest wrappedRequest) {
        Request.Builder builder = new Request.Builder().url(wrappedRequest.getUrl());
        for (Map.Entry<String, String> header : wrappedRequest.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        String method = wrappedRequest.getMethod();
        RequestBody body = null;
        // GET and HEAD go without a body, since OkHttp rejects one for them; every other method
        // gets a body, possibly empty, since OkHttp requires one for POST, PUT and PATCH.
        if (!"GET".equals(method) && !"HEAD".equals(method)) body = body(wrappedRequest);
        builder.method(method, body);
        if (loggingCurl) BringgLog.info(TAG, "curl -X " + method + " '" + wrappedRequest.getUrl() + "'");
        // try-with-resources closes the response, so the body is read into a string inside the
        // block.
        try (Response response = client.newCall(builder.build()).execute()) {
            ResponseBody responseBody = response.body();
            String content = responseBody == null ? null : responseBody.string();
            // Called for every answer that arrived, with OkHttp's 2xx test as the outcome;
            // connection failures below skip this call.
            trafficCallback.onRequestDone(response.isSuccessful());
            WrappedResponse wrapped = new WrappedResponse(response.code(), content);
            if (!wrapped.success()) {
                // The error callback gets the request, the HTTP code, the raw body and the code
                // WrappedResponse parsed; the wrapped answer is returned either way.
                errorCallback.onHttpError(wrappedRequest, response.code(), content, wrapped.getResponseCode());
            }
            return wrapped;
        } catch (IOException e) {
            // Network failures do not propagate as exceptions; after the connection-error callback
            // they become a WrappedResponse built from the exception.
            errorCallback.onConnectionError(e, wrappedRequest);
            return new WrappedResponse(e);
        }
    }

    @NonNull
    private static RequestBody body(@NonNull WrappedRequest request) {
        JsonElement params = request.getParams();
        // Null params become a zero-length body with no content type.
        if (params == null) return RequestBody.create(new byte[0], null);
        // Multipart is used only when params is an object that hasMultipartData reports as
        // carrying files; anything else is sent as one JSON body.
        if (params.isJsonObject() && MultipartUtility.hasMultipartData(params.getAsJsonObject())) {
            JsonObject object = params.getAsJsonObject();
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                String key = entry.getKey();
                // File entries are skipped here and added as file parts below; each other field
                // becomes a text part, primitives unquoted (5 or abc) and objects or arrays as
                // their JSON text.
                if (key.equals(MultipartUtility.MULTIPART_BINARY) || key.equals(MultipartUtility.MULTIPART_BINARIES)) continue;
                JsonElement value = entry.getValue();
                multipart.addFormDataPart(key, value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
            // The plural key wins when both exist; a single file object is wrapped in a one-item
            // list so both shapes share the loop below.
            JsonElement binaries = object.has(MultipartUtility.MULTIPART_BINARIES)
                    ? object.get(MultipartUtility.MULTIPART_BINARIES) : object.get(MultipartUtility.MULTIPART_BINARY);
            for (JsonElement file : binaries.isJsonArray() ? binaries.getAsJsonArray() : java.util.Collections.singletonList(binaries)) {
                JsonObject f = file.getAsJsonObject();
                // Each file object needs base64 data without line wraps, as withFile writes it,
                // and a name; the form field is param, defaulting to file.
                byte[] data = Base64.decode(f.get("data").getAsString(), Base64.NO_WRAP);
                String name = f.get("name").getAsString();
                // Each file part is labeled image/jpeg whatever its bytes are.
                multipart.addFormDataPart(f.has("param") ? f.get("param").getAsString() : "file", name,
                        RequestBody.create(data, MediaType.get("image/jpeg")));
            }
            return multipart.build();
        }
        // UTF-8 JSON body, e.g. {"a":1}.
        return RequestBody.create(params.toString(), JSON);
    }

    @NonNull
    private WrappedResponse send(@NonNull WrappedRequest request) {
        return sendSynchronizedRequest(request);
    }

    @Override
    public WrappedResponse sendAPIGetRequestByQueue(String urlPath, boolean allowRetry, @Nullable HttpResponseCallback callback) {
        // allowRetry false maps to FLAG_DO_NOT_ALLOW_RETRY; this queued GET takes no other flags.
        return queue(request(urlPath, "GET", null, allowRetry ? 0 : FLAG_DO_NOT_ALLOW_RETRY), callback);
    }

    @Override
    public WrappedResponse sendAPIGetRequest(String urlPath, long flags) {
        return send(request(urlPath, "GET", null, flags));
    }

    @Override
    public WrappedResponse sendAPIPostRequest(String urlPath, JsonObject params, long flags) {
        // Null params become an empty object, so the POST always carries {} at least.
        return send(request(urlPath, "POST", params == null ? new JsonObject() : params, flags));
    }

    @Override
    public WrappedResponse sendAPIPostRequest(String urlPath, JsonObject params, long flags, HttpResponseCallback callback) {
        // Direct send, then the callback runs on this same thread with the answer, a
        // connection-failure answer included.
        WrappedResponse response = sendAPIPostRequest(urlPath, params, flags);
        if (callback != null) callback.onReceive(response);
        return response;
    }

    @Override
    public WrappedResponse sendAPIPostRequestByQueue(String urlPath, JsonObject params, long flags, @Nullable HttpResponseCallback callback) {
        return queue(request(urlPath, "POST", params == null ? new JsonObject() : params, flags), callback);
    }

    @Override
    public WrappedResponse sendAPIDeleteRequest(String urlPath, long flags) {
        // No params, so body() gives DELETE an empty body.
        return send(request(urlPath, "DELETE", null, flags));
    }

    @Override
    public WrappedResponse sendAPIDeleteRequestByQueue(String urlPath, JsonObject params, HttpResponseCallback callback) {
        // Queued DELETE passes params as given, possibly null, with no flags.
        return queue(request(urlPath, "DELETE", params, 0L), callback);
    }

    @Override
    public WrappedResponse sendAPIPutRequest(String urlPath, JsonObject params, long flags) {
        return send(request(urlPath, "PUT", params == null ? new JsonObject() : params, flags));
    }

    @Override
    public WrappedResponse sendAPIPutRequestByQueue(String urlPath, JsonObject params, long flags, HttpResponseCallback responseCallback) {
        return queue(request(urlPath, "PUT", params == null ? new JsonObject() : params, flags), responseCallback);
    }

    @Override
    public WrappedResponse sendApiPatchRequestByQueue(String urlPath, JsonElement params, HttpResponseCallback callback) {
        // Takes any JsonElement, not only objects, passes null through, and uses no flags.
        return queue(request(urlPath, "PATCH", params, 0L), callback);
    }

    @Override
    public WrappedResponse sendApiPatchRequest(@NonNull String urlPath, @Nullable JsonObject params, long flags) {
        return send(request(urlPath, "PATCH", params == null ? new JsonObject() : params, flags));
    }

    @NonNull
    private static JsonObject withFile(@Nullable JsonObject params, @NonNull String paramName, @NonNull String fileName, @NonNull byte[] data) {
        // deepCopy keeps the caller's params unchanged by the added file entry.
        JsonObject body = params == null ? new JsonObject() : params.deepCopy();
        JsonObject file = new JsonObject();
        file.addProperty("param", paramName);
        file.addProperty("name", fileName);
        // Bytes are stored as base64 without line wraps; body() decodes them with the same flag.
        file.addProperty("data", Base64.encodeToString(data, Base64.NO_WRAP));
        // Stored under the single-file key, replacing any single file already in params.
        body.add(MultipartUtility.MULTIPART_BINARY, file);
        return body;
    }

    @Override
    public WrappedResponse sendApiMultipartPost(String urlPath, String name, byte[] binaryData, JsonObject params, String paramName,
                                                @NonNull String requestMethod, long flags) {
        // A null paramName falls back to file; the caller picks the method, e.g. PUT, and the file
        // name is used as given.
        return send(request(urlPath, requestMethod, withFile(params, paramName == null ? "file" : paramName, name, binaryData), flags));
    }

    @Override
    public WrappedResponse uploadImageMultipartPostByQueue(String urlPath, String name, byte[] binaryData, JsonObject params,
                                                           ProgressListener listener, HttpResponseCallback responseCallback) {
        // The form field is name and the file name is name plus .jpg, e.g. avatar gives field
        // avatar with file avatar.jpg.
        return queue(request(urlPath, "POST", withFile(params, name, name + ".jpg", binaryData), 0L), response -> {
            // Progress is reported once, as 100, only when the queue answers and before the
            // caller's callback; there are no intermediate steps.
            if (listener != null) listener.progress(100);
            if (responseCallback != null) responseCallback.onReceive(response);
        });
    }

    /** Renews the login with the tokens path the login API gives. */
    @Override
    public WrappedResponse sendTokensRequest(@NonNull String tokensPath) {
        // The tokens path may be a full url, which request() leaves as given;
        // FLAG_DO_NOT_ALLOW_RETRY marks it as not retryable, and app headers with the current
        // token are still added.
        return send(request(tokensPath, "GET", null, FLAG_DO_NOT_ALLOW_RETRY));
    }
}
