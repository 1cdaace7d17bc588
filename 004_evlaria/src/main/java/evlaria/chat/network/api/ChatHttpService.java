/*
 * Calls the chat server's REST endpoints for conversations, messages and users through Retrofit
 * over an OkHttp client that adds authorization headers to each request. Every call runs
 * synchronously, hands the raw response to the ChatResponseParser, and turns a thrown network or
 * runtime failure into a null result after logging it. The service is also passed to the parser as
 * its last-page listener, so conversation paging stops asking past the page recorded.
 */
package evlaria.chat.network.api;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonObject;

import evlaria.account.CredentialsProvider;
import evlaria.chat.interfaces.ChatConversationApi;
import evlaria.chat.interfaces.ChatMessageApi;
import evlaria.chat.interfaces.ChatUserApi;
import evlaria.chat.models.ChatConversation;
import evlaria.chat.models.ChatMessage;
import evlaria.chat.models.ChatUser;
import evlaria.chat.network.api.serialize.ServerTimestampSerializer;
import evlaria.logging.BringgLog;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The chat REST api of the user's region, called on the caller's (worker) thread with the
 * user's credentials; a null result means the call failed.
 */
public class ChatHttpService implements ChatConversationApi, ChatMessageApi, ChatUserApi,
        ChatResponseParser.LastPageListener {
    private static final String TAG = "ChatHttpService";
    /**
     * Content type of every request body, each of which is a JSON object built with Gson's
     * JsonObject.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /** The chat endpoints, relative to the api root. */
    interface Endpoints {
        @GET("chat/conversations")
        Call<ResponseBody> conversations(@Query("page") int page);

        @GET("chat/conversations/{id}")
        Call<ResponseBody> conversation(@Path("id") long conversationId);

        @POST("chat/conversations")
        Call<ResponseBody> createConversation(@Body RequestBody body);

        @POST("chat/conversations/{id}/read")
        Call<ResponseBody> read(@Path("id") long conversationId, @Body RequestBody body);

        /**
         * before and after are epoch milliseconds; Retrofit leaves a null one out of the query, so
         * both null asks for the whole conversation.
         */
        @GET("chat/conversations/{id}/messages")
        Call<ResponseBody> messages(@Path("id") long conversationId, @Query("before") Long before, @Query("after") Long after);

        @POST("chat/messages")
        Call<ResponseBody> sendMessages(@Body RequestBody body);

        @GET("chat/users")
        Call<ResponseBody> users(@Query("ids") String userIds);
    }

    @NonNull
    private final Endpoints endpoints;
    @NonNull
    private final ChatResponseParser parser;
    /**
     * Highest conversation page known to exist; it starts unbounded and is lowered only through
     * onLastPageReached.
     */
    private volatile int lastPage = Integer.MAX_VALUE;

    /**
     * clientName and versionName go only to the header interceptor, along with the credentials
     * provider.
     */
    public ChatHttpService(@NonNull String baseUrl, @NonNull CredentialsProvider credentialsProvider,
                           @NonNull String versionName, @NonNull ChatResponseParser parser, @NonNull String clientName) {
        this.parser = parser;
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HeaderAuthorizationInterceptor(credentialsProvider, clientName, versionName))
                .build();
        // Retrofit is built without a converter, which works because every endpoint takes a
        // RequestBody and returns a ResponseBody; Retrofit requires the base url to end with a
        // slash.
        this.endpoints = new Retrofit.Builder().baseUrl(baseUrl).client(client).build().create(Endpoints.class);
    }

    @Override
    public void onLastPageReached(int pageReached) {
        // The field is volatile so a page recorded on one worker thread is seen by calls on
        // others.
        lastPage = pageReached;
    }

    @Nullable
    private static Response<ResponseBody> execute(@NonNull Call<ResponseBody> call) {
        try {
            // A completed call is returned whatever its HTTP status; only a thrown IOException or
            // RuntimeException becomes null.
            return call.execute();
        } catch (IOException | RuntimeException e) {
            BringgLog.error(TAG, "chat request failed, " + call.request().url() + ", " + e);
            return null;
        }
    }

    @NonNull
    private static RequestBody body(@NonNull JsonObject json) {
        return RequestBody.create(json.toString(), JSON);
    }

    /**
     * Pages here are the api's, starting at 1; the conversation data provider adds one to its own
     * zero-based page before calling.
     */
    @WorkerThread
    @Nullable
    @Override
    public Collection<ChatConversation> fetchConversations(int page) {
        // Example: after onLastPageReached(3), a request for page 4 returns an empty list with no
        // network call, while a failed call returns null, so callers can tell the two apart.
        if (page > lastPage) return Collections.emptyList();
        Response<ResponseBody> response = execute(endpoints.conversations(page));
        return response == null ? null : parser.parseConversations(response, page, this);
    }

    @WorkerThread
    @Nullable
    @Override
    public ChatConversation fetchConversation(long conversationId) {
        Response<ResponseBody> response = execute(endpoints.conversation(conversationId));
        return response == null ? null : parser.parseConversation(response);
    }

    @WorkerThread
    @Nullable
    @Override
    public ChatConversation createTaskConversation(long taskId) {
        return createConversation("task_id", taskId);
    }

    @WorkerThread
    @Nullable
    @Override
    public ChatConversation createDispatcherConversation(long teamId) {
        return createConversation("team_id", teamId);
    }

    /** The conversation of the task or team (the server creates it when there is none yet). */
    @Nullable
    private ChatConversation createConversation(@NonNull String key, long id) {
        JsonObject json = new JsonObject();
        // key is task_id or team_id, giving a body such as {"task_id":42}.
        json.addProperty(key, id);
        Response<ResponseBody> response = execute(endpoints.createConversation(body(json)));
        return response == null ? null : parser.parseCreatedConversation(response);
    }

    @WorkerThread
    @Override
    public void onMessageRead(long conversationId, @NonNull Date messageTimestamp) {
        JsonObject json = new JsonObject();
        json.add("last_read", new ServerTimestampSerializer().serialize(messageTimestamp, Date.class, null));
        Response<ResponseBody> response = execute(endpoints.read(conversationId, body(json)));
        // Nothing in the reply is used, but its body is closed so OkHttp can release the
        // connection.
        if (response != null && response.body() != null) response.body().close();
    }

    @WorkerThread
    @Nullable
    @Override
    public Collection<ChatMessage> fetchAllMessages(long conversationId) {
        Response<ResponseBody> response = execute(endpoints.messages(conversationId, null, null));
        return response == null ? null : parser.parseMessages(response);
    }

    @WorkerThread
    @Nullable
    @Override
    public Collection<ChatMessage> fetchMessagesBefore(long conversationId, @NonNull Date date) {
        Response<ResponseBody> response = execute(endpoints.messages(conversationId, date.getTime(), null));
        return response == null ? null : parser.parseMessages(response);
    }

    @WorkerThread
    @Nullable
    @Override
    public Collection<ChatMessage> fetchMessagesAfter(long conversationId, @NonNull Date date) {
        Response<ResponseBody> response = execute(endpoints.messages(conversationId, null, date.getTime()));
        return response == null ? null : parser.parseMessages(response);
    }

    @WorkerThread
    @Nullable
    @Override
    public Collection<ChatMessage> sendMessages(@NonNull Collection<? extends ChatMessage> messages) {
        JsonObject json = new JsonObject();
        // Sent as a messages array serialized with the parser's Gson, and the reply is parsed back
        // into messages.
        json.add("messages", parser.getGson().toJsonTree(messages));
        Response<ResponseBody> response = execute(endpoints.sendMessages(body(json)));
        return response == null ? null : parser.parseMessages(response);
    }

    @WorkerThread
    @Nullable
    @Override
    public Collection<ChatUser> fetchUsers(@NonNull Collection<Long> userIds) {
        // Ids go as one comma-separated query value, so [4, 7] becomes 4,7.
        Response<ResponseBody> response = execute(endpoints.users(TextUtils.join(",", userIds)));
        return response == null ? null : parser.parseUsers(response);
    }
}
