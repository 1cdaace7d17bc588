/*
 * Handles the server reply to a request that added users to a conversation. A nonzero result code
 * goes to the callback registered under the request id as an error. Otherwise each added user is
 * inserted or updated in the chat database and stored as a participant. Each user is also appended
 * to the cached conversation's participant list. The collected users then go to the callback, and
 * an UPDATE change event is sent. A JSON error is reported to the callback with code -1.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.socket.SocketEvent;
import chat.storage.ChatDatabase;

public final class ConversationAddedTask implements Runnable {
    private final SocketEvent event;
    private final MilatroClient client;

    public ConversationAddedTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        event.parse();
        // Declared outside the try so the catch block can still report errors to it.
        CallbackListener callback = null;
        try {
            int r = event.data.getInt("r");
            int requestId = event.data.getInt("requestId");
            String convId = event.data != null ? event.data.getString("convId") : null;
            callback = client.callbacksByRequestId.get(requestId);
            // A nonzero result code means the add failed; the server's message is optional and
            // becomes null when absent.
            if (r != 0) {
                String message = event.data != null ? event.data.optString("message", null) : null;
                if (callback != null) {
                    callback.onError(new MilatroError(r, message));
                }
                return;
            }
            ChatDatabase db = ChatDatabase.getInstance(client.context);
            // a missing "added" value is logged and treated as an empty list
            Object addedValue;
            try {
                addedValue = event.data.get("added");
            } catch (JSONException e) {
                e.printStackTrace();
                addedValue = null;
            }
            JSONArray added = addedValue != null ? (JSONArray) addedValue : new JSONArray();
            List<User> users = new ArrayList<>();
            // Fetched once before the loop. If it is null, no in-memory participant list is
            // updated and the change event carries a null conversation.
            Conversation conv = db.getConversation(convId, client.getUserId());
            for (int i = 0; i < added.length(); i++) {
                JSONObject user = added.getJSONObject(i);
                // The user id is required: if it is missing, the loop stops and the callback gets
                // onError, while users already handled stay in the database.
                String userId = user.getString("user");
                // optString gives an empty string when a key is absent, so a missing name, avatar
                // or role overwrites the stored value with an empty one.
                String name = user.optString("displayName");
                String avatarUrl = user.optString("avatarUrl");
                String role = user.optString("role");

                User userDb = db.getUser(userId);
                // An existing row is updated and a new user is inserted; the flag records which of
                // the two applies.
                boolean updateUserInDb = true;
                if (userDb == null) {
                    userDb = new User(userId);
                    updateUserInDb = false;
                }

                userDb.setName(name);
                userDb.setAvatarUrl(avatarUrl);
                userDb.setRole(User.Role.getRole(role));

                users.add(userDb);
                if (updateUserInDb) {
                    db.updateUser(userDb);
                } else {
                    db.insertUser(userDb);
                }
                // The participant row always gets the MEMBER role and two zero values, whatever
                // role the payload named.
                db.insertParticipant(convId,
                        userId,
                        0,
                        0,
                        User.Role.MEMBER
                );

                if (conv != null) {
                    List<User> participants = conv.getParticipants();
                    // This changes the conversation object's own list, so anyone holding that
                    // object sees the new users right away.
                    participants.add(userDb);
                }
            }
            if (callback != null) {
                // Users arrive in the order of the "added" array.
                callback.onSuccess(users);
            }
            ChangeEventListener changeEventListener = client.changeEventListener;
            if (changeEventListener != null) {
                MilatroChange change
                        = new MilatroChange(MilatroChange.Type.UPDATE, conv);
                changeEventListener.onChangeEvent(change);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError(new MilatroError(-1, e.getMessage()));
            }
        }
    }
}
