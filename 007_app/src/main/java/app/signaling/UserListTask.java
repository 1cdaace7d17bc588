/*
 * Stores the users from a successful user-list reply and releases the socket events that were
 * waiting for them. For each user it updates the existing ChatDatabase row, or inserts a new one,
 * with the display name and avatar URL. It then redispatches every queued event for that userId
 * through the connection's dispatcher and drops the queue. A nonzero result code changes nothing.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.messaging.User;

import app.socket.SocketEvent;
import app.state.PendingRequests;
import chat.storage.ChatDatabase;

import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserListTask implements Runnable {
    private final SocketEvent event;
    private final MilatroClient client;

    public UserListTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public void run() {
        event.parse();
        try {
            Integer r = event.data != null ? event.data.getInt("r") : null;
            if (r != 0) {
                return;
            }
            Object usersObj = null;
            try {
                usersObj = event.data.get("users");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONArray usersArr = (JSONArray) usersObj;
            if (usersArr != null && usersArr.length() > 0) {
                for (int i = 0; i < usersArr.length(); i++) {
                    JSONObject userObj = usersArr.getJSONObject(i);
                    String userId = userObj.getString("userId");
                    // optString returns a default instead of throwing when displayName or
                    // avatarUrl is absent, and that default overwrites any stored value.
                    String userName = userObj.optString("displayName");
                    String avatarUrl = userObj.optString("avatarUrl");
                    // Records whether the row already existed, so the same User object is then
                    // written by update or by insert accordingly.
                    boolean exists = true;
                    User user = ChatDatabase.getInstance(client.context).getUser(userId);
                    if (user == null) {
                        exists = false;
                        user = new User(userId);
                    }
                    user.setName(userName);
                    user.setAvatarUrl(avatarUrl);
                    if (exists) {
                        ChatDatabase.getInstance(client.context).updateUser(user);
                    } else {
                        ChatDatabase.getInstance(client.context).insertUser(user);
                    }
                    // Replay the events that were waiting for this user's info
                    Queue<SocketEvent> queue = PendingRequests.queues.get(userId);
                    if (queue != null) {
                        // Queued events are replayed in the queue's removal order, and only after
                        // the user row has been written, so the replayed handlers can read this
                        // user from the database.
                        while (!queue.isEmpty()) {
                            SocketEvent e = queue.remove();
                            client.connection.dispatcher.dispatch(e, client.connection);
                        }
                        // The emptied queue is removed so that PendingRequests.queues keeps no
                        // entry for this user.
                        PendingRequests.queues.remove(userId);
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed user entry in the middle of the array stops the loop here, so entries
            // before it are saved and entries after it are skipped.
            e.printStackTrace();
        }
    }
}
