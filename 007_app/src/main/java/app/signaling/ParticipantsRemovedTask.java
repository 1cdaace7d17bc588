/*
 * Handles the server's reply to a remove-participants request. On success it reads each removed
 * entry's user, displayName and avatarUrl and builds a User list for the CallbackListener
 * registered under requestId in client.callbacksByRequestId. It drops those users from the stored
 * conversation's participant list and from the database, and marks the conversation LEFT when the
 * current user was removed. The client's change listener then receives an UPDATE, while a nonzero
 * status goes to the callback's onError instead.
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

import app.socket.SocketEvent;
import chat.storage.ChatDatabase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ParticipantsRemovedTask implements Runnable {

    public final SocketEvent event;

    public final MilatroClient client;

    public ParticipantsRemovedTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        event.parse();
        try {
            JSONObject data = event.data;
            int status = data != null ? data.getInt("r") : 0;
            int requestId = data != null ? data.getInt("requestId") : 0;
            CallbackListener listener = client.callbacksByRequestId.get(requestId);
            // convId is read before the status check, so a reply without it throws JSONException
            // and neither branch runs, not even for an error.
            String convId = data != null ? data.getString("convId") : null;
            boolean isLeftConv = false;
            if (status == 0) {
                ChatDatabase db = ChatDatabase.getInstance(client.context);
                JSONArray removed = null;
                try {
                    // If "removed" is missing or not an array, removed stays null and the next
                    // line fails.
                    removed = (JSONArray) data.get("removed");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String[] ids = new String[removed.length()];
                List<User> removedParticipants = new ArrayList<>();
                Conversation conversation = db.getConversation(convId, client.getUserId());
                List<User> participants = conversation != null ? conversation.getParticipants()
                        : null;
                for (int i = 0; i < removed.length(); i++) {
                    JSONObject jsonObject = removed.getJSONObject(i);
                    // getString throws if an entry lacks "user", which aborts the loop before any
                    // database change.
                    String userId = jsonObject.getString("user");
                    if (userId.equals(client.getUserId())) {
                        isLeftConv = true;
                    }
                    ids[i] = userId;
                    // optString without a default yields an empty string when the field is absent.
                    String displayName = jsonObject.optString("displayName");
                    String avatarUrl = jsonObject.optString("avatarUrl");
                    User user = new User(userId);
                    user.setName(displayName);
                    user.setAvatarUrl(avatarUrl);
                    removedParticipants.add(user);
                    if (participants != null) {
                        // Only the first participant with a matching id is removed; the break also
                        // stops the index shift after remove from skipping an element.
                        for (int j = 0; j < participants.size(); j++) {
                            if (userId.equals(participants.get(j).getUserId())) {
                                participants.remove(j);
                                break;
                            }
                        }
                    }
                }
                // Example: removed entries for "a" and for the current user give ids ["a",
                // current], and isLeftConv is true, so the conversation below is marked LEFT.
                db.deleteParticipants(convId, ids);
                if (isLeftConv && conversation != null) {
                    conversation.state = Conversation.State.LEFT;
                }
                if (conversation != null) {
                    // Writing the edited list back keeps the saved conversation consistent whether
                    // getParticipants returned the stored list or a copy.
                    conversation.participants = participants;
                    db.updateConversation(conversation);
                }
                if (listener != null) {
                    listener.onSuccess(removedParticipants);
                }
                ChangeEventListener changeListener = client.changeEventListener;
                if (changeListener != null) {
                    MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE,
                            conversation);
                    changeListener.onChangeEvent(change);
                }
            } else {
                String message = data != null ? data.optString("message", null) : null;
                if (listener != null) {
                    listener.onError(new MilatroError(status, message));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
