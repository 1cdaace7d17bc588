/*
 * Declares the contract for sending API requests and returning them wrapped as WrappedResponse.
 * Each HTTP verb comes in two forms. One is a @WorkerThread call with a long flags bit mask. The
 * other is an @AnyThread "ByQueue" call that also takes an HttpResponseCallback. Multipart uploads
 * can report progress through a ProgressListener, and sendTokensRequest takes a refresh token.
 */
package evlaria.connection.http.callbacks;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import evlaria.connection.http.models.WrappedResponse;

public interface ConnectionExecutor {

    /**
     * MIME strings usable as Content-Type values; WrappedRequest.getContentType falls back to
     * CONTENT_TYPE_JSON when no Content-Type header is set.
     */
    String CONTENT_TYPE_MULTIPART = "multipart/form-data";
    String CONTENT_TYPE_JSON = "application/json";
    String CONTENT_TYPE_TEXT = "text/plain";

    /**
     * Each flag sets its own bit (bits 0, 4, 8 and 12), so several can be OR-ed into one flags
     * argument, e.g. FLAG_DO_NOT_ALLOW_RETRY | FLAG_ADD_NO_CACHE_HEADERS = 1 | 4096 = 4097, and
     * tested with (flags & FLAG) != 0.
     */
    long FLAG_DO_NOT_ALLOW_RETRY = 0b1;
    long FLAG_DO_NOT_ADD_APP_HEADERS = 0b10000;
    long FLAG_REMOVE_BASE_URL = 0b100000000;
    long FLAG_ADD_NO_CACHE_HEADERS = 0b1000000000000;

    @AnyThread
    WrappedResponse sendAPIGetRequestByQueue(String urlPath, boolean allowRetry, @Nullable HttpResponseCallback callback);

    @WorkerThread
    WrappedResponse sendAPIGetRequest(String urlPath, long flags);

    @WorkerThread
    WrappedResponse sendAPIPostRequest(String urlPath, JsonObject params, long flags);

    @WorkerThread
    WrappedResponse sendAPIPostRequest(String urlPath, JsonObject params, long flags, HttpResponseCallback callback);

    @AnyThread
    WrappedResponse sendAPIPostRequestByQueue(String urlPath, JsonObject params, long flags, @Nullable HttpResponseCallback callback);

    @WorkerThread
    WrappedResponse sendAPIDeleteRequest(String urlPath, long flags);

    @AnyThread
    WrappedResponse sendAPIDeleteRequestByQueue(String urlPath, JsonObject params, HttpResponseCallback callback);

    @WorkerThread
    WrappedResponse sendAPIPutRequest(String urlPath, JsonObject params, long flags);

    @AnyThread
    WrappedResponse sendAPIPutRequestByQueue(String urlPath, JsonObject params, long flags, HttpResponseCallback responseCallback);

    @AnyThread
    WrappedResponse sendApiPatchRequestByQueue(String urlPath, JsonElement params, HttpResponseCallback callback);

    @WorkerThread
    WrappedResponse sendApiPatchRequest(@NonNull String urlPath, @Nullable JsonObject params, long flags);

    @WorkerThread
    WrappedResponse sendApiMultipartPost(String urlPath, String name, byte[] binaryData, JsonObject params, String paramName, @NonNull String requestMethod, long flags);

    @AnyThread
    WrappedResponse uploadImageMultipartPostByQueue(String urlPath, String name, byte[] binaryData, JsonObject params, ProgressListener listener, HttpResponseCallback responseCallback);

    @WorkerThread
    WrappedResponse sendTokensRequest(@NonNull String refreshToken);
}
