/*
 * Turns Retrofit responses from the chat API into conversation, message and user models, using the
 * shared Gson instance for each JSON element. Every parse method follows the same path: a non-2xx
 * status, a missing body, a missing top-level key or any exception while parsing is logged and
 * turned into null, never a partial result. Parsed conversations and messages are marked as synced
 * to the server. The page-end flag `has_next_page` is handled two ways: for conversations it is
 * reported to a LastPageListener, and for messages it flags the last message in the batch.
 */
package evlaria.chat.network.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.Gson;

import evlaria.chat.enums.ChatMessageState;
import evlaria.chat.models.ChatConversation;
import evlaria.chat.models.ChatMessage;
import evlaria.chat.models.ChatUser;
import evlaria.logging.BringgLog;
import evlaria.util.Utils;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Response;

public class ChatResponseParser {
  /**
   * Callback that parseConversations fires with the requested page number when the server reports
   * no next page; it does not fire when the flag is absent or true.
   */
  public interface LastPageListener {
    void onLastPageReached(int pageReached);
  }

  /**
   * All five parse methods use this instance to convert elements, so the adapters registered on it
   * decide how fields map to the models.
   */
  public final Gson gson;

  public ChatResponseParser(@NonNull Gson gson) {
    this.gson = gson;
  }

  @Nullable
  public Collection<ChatConversation> parseConversations(@NonNull Response<ResponseBody> response,
      int requestedPage, @NonNull LastPageListener lastPageListener) {
    final String TAG = "ChatResponseParser";

    // A non-2xx status ends parsing with null, which the caller cannot tell apart from a malformed
    // body.
    if (!response.isSuccessful()) {
      BringgLog.error(TAG, "get conversations from remote returned unsuccessful response");
      return null;
    }

    ResponseBody responseBody = response.body();
    if (responseBody == null) {
      BringgLog.error(TAG, "get conversations from remote returned response without body");
      return null;
    }

    try {
      // string() reads and consumes the body, so the same response cannot be parsed a second time.
      String responseBodyJsonString = responseBody.string();
      JSONObject responseJSONObj = new JSONObject(responseBodyJsonString);
      
      // The last-page check runs before the array check, so the listener can fire even when this
      // call then returns null for a missing array. A present flag whose value isn't a boolean
      // reads as false and also counts as the last page; e.g. requestedPage 3 with has_next_page
      // false calls onLastPageReached(3).
      if(responseJSONObj.has("has_next_page")) {
        if(!responseJSONObj.optBoolean("has_next_page")) {
          lastPageListener.onLastPageReached(requestedPage);
        }
      }
      final JSONArray conversationsJsonArray = responseJSONObj.optJSONArray("conversations");
      if (conversationsJsonArray == null) {
        BringgLog.error(TAG,
                "Conversations response from remote contains no conversations, response=" + response
                        .toString());
        return null;
      }

      final List<ChatConversation> chatConversations = new LinkedList<>();

      for (int i = 0; i < conversationsJsonArray.length(); i++) {
        // Each element is turned back into text and handed to Gson; a JSON null element gives a
        // null model, the state setter then throws, and the catch turns the whole page into null
        // rather than skipping that element.
        String jsonString = conversationsJsonArray.get(i).toString();
        BringgLog.info(TAG, "got conversation json=" + jsonString);

        ChatConversation chatConversation = gson.fromJson(jsonString, ChatConversation.class);
        // Anything parsed from the server is marked as already synced to it.
        chatConversation
            .setLastMessageState(ChatMessageState.SYNCED_TO_SERVER);

        chatConversations.add(chatConversation);
      }
      return chatConversations;
    } catch (Exception ex) {
      BringgLog.error(TAG,
          "Exception parsing conversations response from remote " + Utils
              .stackTraceToString(ex));
      return null;
    }
  }

  @Nullable
  @WorkerThread
  public ChatConversation parseConversation(@NonNull Response<ResponseBody> response) {
    final String TAG = "ChatResponseParser";

    if (!response.isSuccessful()) {
      BringgLog.error(TAG, "get conversations from remote returned unsuccessful response");
      return null;
    }

    ResponseBody body = response.body();
    if (body == null) {
      BringgLog.error(TAG, "get conversations from remote returned response without body");
      return null;
    }

    try {
      String bodyString = body.string();
      JSONObject jsonObject = new JSONObject(bodyString);
      // get throws when the conversation key is missing, which reaches the catch and returns null.
      ChatConversation chatConversation = gson
          .fromJson(jsonObject.get("conversation").toString(), ChatConversation.class);
      chatConversation
          .setLastMessageState(ChatMessageState.SYNCED_TO_SERVER);

      return chatConversation;

    } catch (Exception ex) {
      BringgLog.error(TAG,
          "Exception parsing conversation response from remote " + Utils
              .stackTraceToString(ex));
      return null;
    }
  }

  @Nullable
  public ChatConversation parseCreatedConversation(@NonNull Response<ResponseBody> response) {
    final String TAG = "ChatResponseParser";

    if (!response.isSuccessful()) {
      BringgLog
          .error(TAG, "got unsuccessful response after calling creating conversation, " + response
              .errorBody());
      return null;
    }

    ResponseBody responseBody = response.body();
    if (responseBody == null) {
      BringgLog.error(TAG, "got response with no body after calling creating conversation");
      return null;
    }
    try {
      String jsonString = responseBody.string();
      JSONObject jsonObject = new JSONObject(jsonString);

      ChatConversation chatConversation = gson.fromJson(
          jsonObject.get("conversation").toString(), ChatConversation.class);

      chatConversation
          .setLastMessageState(ChatMessageState.SYNCED_TO_SERVER);
      return chatConversation;
    } catch (Throwable e) {
      BringgLog.error(TAG,
          "error parsing create conversation response, " + Utils.stackTraceToString(e));
    }

    return null;
  }

  @Nullable
  public Collection<ChatMessage> parseMessages(@NonNull Response<ResponseBody> response) {

    final String TAG = "ChatResponseParser";

    if (!response.isSuccessful()) {
      BringgLog.error(TAG, "get messages from remote returned unsuccessful response");
      return null;
    }

    ResponseBody responseBody = response.body();
    if (responseBody == null) {
      BringgLog.error(TAG, "get messages from remote returned response without body");
      return null;
    }

    try {
      String responseBodyString = responseBody.string();
      JSONObject jsonObject = new JSONObject(responseBodyString);
      final JSONArray messagesJsonArray = jsonObject.optJSONArray("messages");

      if (messagesJsonArray == null) {
        BringgLog.error(TAG,
            "Messages response from remote contains no messages, response=" + response.toString());
        return null;
      }

      LinkedList<ChatMessage> list = new LinkedList<>();
      for (int i = 0; i < messagesJsonArray.length(); i++) {
        String jsonString = messagesJsonArray.get(i).toString();

        ChatMessage chatMessage = gson.fromJson(jsonString, ChatMessage.class);
        chatMessage.setState(ChatMessageState.SYNCED_TO_SERVER);

        list.add(chatMessage);
      }
      // When the server says there is no next page, the last element of this batch is flagged as
      // the conversation's first message; e.g. three messages with has_next_page false flag the
      // one at index 2. An empty batch or an absent flag marks nothing.
      if (!list.isEmpty() && jsonObject.has("has_next_page")) {
        if (!jsonObject.optBoolean("has_next_page")) {
          list.getLast().setFirstConversationMessage(true);
        }
      }
      return list;
    } catch (Exception e) {
      BringgLog.error(TAG,
              "Exception parsing messages response from remote " + Utils.stackTraceToString(e));
    }
    return null;
  }

  @WorkerThread
  @Nullable
  public Collection<ChatUser> parseUsers(@NonNull Response<ResponseBody> response) {

    final String TAG = "ChatResponseParser";

    if (!response.isSuccessful()) {
      BringgLog.error(TAG, "get users from remote returned unsuccessful response");
      return null;
    }

    ResponseBody body = response.body();
    if (body == null) {
      BringgLog.error(TAG, "get users from remote returned response without body");
      return null;
    }

    try {
      String bodyString = body.string();
      JSONObject jsonObject = new JSONObject(bodyString);
      final JSONArray usersArray = jsonObject.optJSONArray("users");

      if (usersArray == null) {
        BringgLog.error(TAG, "got users response with no users array");
        return null;
      }

      List<ChatUser> usersList = new LinkedList<>();
      for (int i = 0; i < usersArray.length(); i++) {
        String jsonString = usersArray.get(i).toString();
        final ChatUser chatUser = gson.fromJson(jsonString, ChatUser.class);
        // Each user is stamped with the local time of parsing, not a time sent by the server.
        chatUser.setLastUpdated(new Date());
        usersList.add(chatUser);
      }

      return usersList;
    } catch (Exception e) {
      BringgLog.error(TAG,
              "Exception parsing users response from remote " + Utils.stackTraceToString(e));
    }
    return null;
  }

  public Gson getGson() {
    return gson;
  }
}
