package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.ChangeEventListener;

import chat.storage.ChatDatabase;
import app.socket.SocketEvent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParticipantRemovedHandler extends RequestHandler {

    @Override
    public final void handle(MilatroClient client, SocketEvent socketEvent) {
        client.executor.execute(() -> removeParticipant(socketEvent, client));
    }

    /**
     * Removes one participant from a stored conversation. If the removed user is the current user,
     * the whole conversation with its messages and participants is dropped locally.
     */
    public static void removeParticipant(SocketEvent socketEvent, MilatroClient client) {
        socketEvent.parse();
        try {
            ChatDatabase db = ChatDatabase.getInstance(client.context);

            // getString throws on any missing key. The task then ends in the catch with nothing
            // changed.
            String convId = socketEvent.data != null ? socketEvent.data.getString("groupId") : null;
            String removedBy = socketEvent.data != null ? socketEvent.data.getString("removedBy") : null;
            String removedInfoStr = socketEvent.data != null ? socketEvent.data.getString("removedInfo") : null;
            // removedInfo arrives as a JSON string and is parsed a second time.
            JSONObject removedInfo = new JSONObject(removedInfoStr);
            String removedUserId = removedInfo.optString("user");

            Conversation conversation = db.getConversation(convId, client.getUserId());
            final ChangeEventListener changeListener = client.changeEventListener;
            // Conversations that are not stored locally are ignored, and no event is fired.
            if (conversation != null) {
                List<User> participants = conversation.getParticipants();
                // Only the first matching participant is removed from both the list and the store.
                for (int i = 0; i < participants.size(); i++) {
                    if (removedUserId.equals(participants.get(i).getUserId())) {
                        participants.remove(i);
                        db.deleteParticipants(convId, new String[]{removedUserId});
                        break;
                    }
                }

                // The conversation, its messages for this user and all of its participant rows are
                // deleted. A DELETE is then fired with the conversation as it was before.
                if (removedUserId.equals(client.getUserId())) {
                    db.deleteConversation(convId, client.getUserId());
                    db.writeDb.execSQL("DELETE FROM messages WHERE conversation_id = ? AND user_id = ?", new String[]{convId, client.getUserId()});
                    db.writeDb.execSQL("DELETE FROM participants WHERE conversation_id = ?", new String[]{convId});
                    if (changeListener != null) {
                        MilatroChange change = new MilatroChange(MilatroChange.Type.DELETE, conversation);
                        changeListener.onChangeEvent(change);
                    }
                } else {
                    conversation.participants = participants;
                    db.updateConversation(conversation);
                    if (changeListener != null) {
                        MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                        changeListener.onChangeEvent(change);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
