/*
 * Turns the server's reply to a create-conversation request into a Conversation, stores it and its
 * participants in ChatDatabase, and reports it to the request's callback and to the client's
 * change listener. r selects the reply shape: 0 reads the last message and participants from the
 * top level of the event, 2 reads conversation details nested under info, and any other r goes to
 * the callback as an error. The Conversation is reused from client.conversationsById when its
 * localDbId is known, so the caller's instance is filled in place. JSON errors are printed and end
 * the task without any callback.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.common.MessageUtils;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import chat.storage.ChatDatabase;

import app.socket.SocketEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationTask implements Runnable {
    public final SocketEvent event;
    public final MilatroClient client;

    public ConversationTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        event.parse();
        try {
            // Both keys use getInt, so a reply lacking r or requestId throws into the catch before
            // any callback is found.
            Integer r = event.data != null ? event.data.getInt("r") : null;
            Integer requestId = event.data != null ? event.data.getInt("requestId") : null;
            // The callback is looked up but not removed, so it stays registered after this reply.
            CallbackListener<Conversation> callback = client.callbacksByRequestId.get(requestId);
            if (r == 0 || r == 2) {
                ChatDatabase chatDatabase = ChatDatabase.getInstance(client.context);
                // For r 0 the server id comes from convId, for r 2 from group; optString yields an
                // empty string when the key is missing.
                String conversationId = r == 0 ? (event.data == null ? "" : event.data.optString("convId")) : (event.data == null ? "" : event.data.optString("group"));
                String localDbId = event.data == null ? "" : event.data.optString("localDbId");
                // Matching on localDbId lets the Conversation the caller created locally be
                // completed instead of replaced; an unknown id gets a fresh object carrying that
                // local id.
                Conversation conversation = client.conversationsById.get(localDbId);
                if (conversation == null) {
                    conversation = new Conversation();
                    conversation.localId = localDbId;
                }
                // These defaults survive for any field the chosen branch does not set; with no
                // lastMsg object at all, the conversation keeps zero timestamps, state LEFT and an
                // empty participant list.
                long lastUpdate = 0L;
                long createdAt = 0L;
                long lastMsgSeqReceived = 0L;
                // Taken from the top-level lastMsgType, but the r 0 branch overwrites it with the
                // type inside lastMsg.
                com.milatro.messaging.Message.Type lastMsgType = Message.Type.getType(event.getSafeInt("lastMsgType"));
                String lastMsgSender = "";
                if (event.data != null) {
                    lastMsgSender = event.data.optString("lastMsgSender", "");
                }
                String lastMsgSenderName = "";
                String lastMsgSenderAvatar = "";
                String lastMsgText = "";
                long seqFloor = 0L;
                String creator = "";
                String name = "";
                boolean isGroup = false;
                boolean distinct = false;
                ArrayList<User> participants = new ArrayList();
                String lastMsgId = null;
                // SENT is only overwritten in the r 2 branch, so r 0 replies always store SENT.
                com.milatro.messaging.Message.State lastMsgState = Message.State.SENT;
                Conversation.ChannelType channelType = Conversation.ChannelType.getType(event.getSafeInt("channelType"));
                // LEFT becomes DEFAULT only when the current user's id appears among the
                // participants, so a reply listing only other users marks the conversation as
                // left.
                com.milatro.messaging.Conversation.State selfState = com.milatro.messaging.Conversation.State.LEFT;
                String oaId = "";
                String customData = "";
                String lastMsg = "";
                if (event.data != null) {
                    oaId = event.data.optString("oaId", "");
                }
                if (event.data != null) {
                    customData = event.data.optString("customData", "");
                }
                if (event.data != null) {
                    isGroup = event.data.optBoolean("isGroup");
                }
                if (event.data != null) {
                    distinct = event.data.optBoolean("distinct");
                }
                // Both branches below require this object; a reply without lastMsg stores only the
                // top-level fields read above.
                JSONObject lastMsgJson = event.data == null ? null : event.data.optJSONObject("lastMsg");
                if (lastMsgJson != null) {
                    if (r == 0) {
                        // The same content key feeds both the list text and, when it holds a JSON
                        // object, the serialized lastMsg; a plain string leaves lastMsg empty.
                        lastMsgText = lastMsgJson.optString("content");
                        JSONObject lastMsgWithDetailObj = lastMsgJson.optJSONObject("content");
                        lastMsg = lastMsgWithDetailObj != null ? lastMsgWithDetailObj.toString() : "";
                        seqFloor = lastMsgJson.optLong("seq");
                        lastMsgId = lastMsgJson.optString("id");
                        lastMsgType = Message.Type.getType(lastMsgJson.optInt("type"));
                        // The top-level sender wins; senderInfo.user is only a fallback when
                        // lastMsgSender was missing or empty.
                        if (MessageUtils.isEmpty(lastMsgSender)) {
                            JSONObject senderInfo = lastMsgJson.optJSONObject("senderInfo");
                            if (senderInfo != null) {
                                lastMsgSender = senderInfo.optString("user");
                            }
                        }

                        JSONArray arrParticipants = event.data == null ? null : event.data.optJSONArray("participants");
                        // In this shape createdAt comes from the top-level lastUpdate key, and
                        // lastUpdate is later set to the same value, so both timestamps are equal.
                        createdAt = event.data == null ? 0L : event.data.optLong("lastUpdate");
                        // Creator and name are taken from the last message's content object and
                        // stay empty when content is not an object.
                        JSONObject content = lastMsgJson.optJSONObject("content");
                        if (content != null) {
                            creator = content.optString("creator");
                            name = content.optString("groupName");
                        }

                        if (arrParticipants != null && arrParticipants.length() > 0) {
                            for (int i = 0; i < arrParticipants.length(); ++i) {
                                // getJSONObject throws if an element is not an object, which
                                // aborts the whole reply through the catch.
                                JSONObject jsonObject = arrParticipants.getJSONObject(i);
                                String userId = jsonObject.optString("user");
                                if (userId.equals(client.getUserId())) {
                                    selfState = com.milatro.messaging.Conversation.State.DEFAULT;
                                }

                                String displayName = jsonObject.optString("displayName");
                                String avatarUrl = jsonObject.optString("avatarUrl");
                                String role = jsonObject.optString("role");
                                com.milatro.messaging.User user = new com.milatro.messaging.User(userId);
                                user.setName(displayName);
                                user.setAvatarUrl(avatarUrl);
                                user.setRole(User.Role.getRole(role));
                                participants.add(user);
                                // Each participant is upserted into the user table so later
                                // lookups by userId find the latest display name, avatar and role.
                                if (chatDatabase.getUser(userId) == null) {
                                    chatDatabase.insertUser(user);
                                } else {
                                    chatDatabase.updateUser(user);
                                }

                                // The sender's name and avatar come from their participant entry;
                                // a sender who is not listed keeps the empty defaults.
                                if (lastMsgSender.equals(user.getUserId())) {
                                    lastMsgSenderName = user.getName();
                                    lastMsgSenderAvatar = user.getAvatarUrl();
                                }
                            }
                        }

                        // The raw array is passed as received, including null when the reply has
                        // no participants key.
                        chatDatabase.insertParticipants(conversationId, arrParticipants);
                        lastUpdate = createdAt;
                    }

                    // r 2 replies take lastMsgId and seq from the top level and store the whole
                    // lastMsg object serialized, leaving the list text empty.
                    if (r == 2) {
                        lastMsg = lastMsgJson.toString();
                        lastMsgId = event.data != null ? event.data.optString("lastMsgId", null) : null;
                        seqFloor = event.data != null ? event.data.optLong("seq") : 0L;
                        JSONObject senderInfo = event.data != null ? event.data.optJSONObject("lastMsgSenderInfo") : null;
                        if (senderInfo != null) {
                            if (MessageUtils.isEmpty(lastMsgSender)) {
                                lastMsgSender = senderInfo.optString("user");
                            }

                            lastMsgSenderName = senderInfo.optString("display_name");
                            lastMsgSenderAvatar = senderInfo.optString("avatar_url");
                        }

                        // Without info, an r 2 reply keeps zero timestamps, no participants and
                        // state LEFT, though lastMsg, seq and sender are still stored.
                        JSONObject convInfo = event.data != null ? event.data.optJSONObject("info") : null;
                        if (convInfo != null) {
                            lastUpdate = convInfo.optLong("lastUpdate");
                            creator = convInfo.optString("creator");
                            createdAt = convInfo.optLong("created");
                            name = convInfo.optString("name");
                            JSONArray arrParticipants = convInfo.optJSONArray("participants");
                            isGroup = convInfo.optBoolean("isGroup");
                            // These running maxima feed the delivery state: seqReceived and
                            // seqSeen collect the highest values over other users, while the
                            // OfOpponent pair collects those of the current user's own entry.
                            // Example: other users report received 7 and 5 and seen 4, giving
                            // seqReceived 7 and seqSeen 4.
                            long seqReceived = 0L;
                            long seqReceivedOfOpponent = 0L;
                            long seqSeen = 0L;
                            long seqSeenOfOpponent = 0L;
                            if (arrParticipants != null && arrParticipants.length() > 0) {
                                for (int i = 0; i < arrParticipants.length(); ++i) {
                                    JSONObject jsonObject = arrParticipants.getJSONObject(i);
                                    String userId = jsonObject.optString("user");
                                    if (userId.equals(client.getUserId())) {
                                        selfState = com.milatro.messaging.Conversation.State.DEFAULT;
                                    }

                                    String displayName = jsonObject.optString("displayName");
                                    String avatarUrl = jsonObject.optString("avatarUrl");
                                    String role = jsonObject.optString("role");
                                    // Read positions are written per participant; an existing
                                    // participant row only has its seqs updated, while its role is
                                    // stored only when the row is first inserted.
                                    lastMsgSeqReceived = jsonObject.optLong("lastMsgSeqReceived");
                                    long lastMsgSeqSeen = jsonObject.optLong("lastMsgSeqSeen");
                                    if (chatDatabase.isParticipant(conversationId, userId)) {
                                        chatDatabase.updateParticipantSeqs(conversationId, userId, lastMsgSeqReceived, lastMsgSeqSeen);
                                    } else {
                                        chatDatabase.insertParticipant(conversationId, userId, lastMsgSeqReceived, lastMsgSeqSeen, User.Role.getRole(role));
                                    }

                                    com.milatro.messaging.User user = new com.milatro.messaging.User(userId);
                                    user.setName(displayName);
                                    user.setAvatarUrl(avatarUrl);
                                    user.setRole(User.Role.getRole(role));
                                    participants.add(user);
                                    if (chatDatabase.getUser(userId) == null) {
                                        chatDatabase.insertUser(user);
                                    } else {
                                        chatDatabase.updateUser(user);
                                    }

                                    // Entries are split by whether they belong to the current
                                    // user, for the state calculation below.
                                    if (!userId.equals(client.getUserId())) {
                                        if (lastMsgSeqReceived > seqReceived) {
                                            seqReceived = lastMsgSeqReceived;
                                        }

                                        if (lastMsgSeqSeen > seqSeen) {
                                            seqSeen = lastMsgSeqSeen;
                                        }
                                    } else {
                                        if (lastMsgSeqReceived > seqReceivedOfOpponent) {
                                            seqReceivedOfOpponent = lastMsgSeqReceived;
                                        }

                                        if (lastMsgSeqSeen > seqSeenOfOpponent) {
                                            seqSeenOfOpponent = lastMsgSeqSeen;
                                        }
                                    }
                                }
                            }

                            // Worked example with seqFloor 10: if another user sent it and the
                            // current user's entry has seen 10 or more, it is READ, otherwise
                            // DELIVERED. If the current user sent it, other users' received 12 and
                            // seen 8 make it DELIVERED, seen 10 makes it READ, and received below
                            // 10 leaves SENT.
                            if (!lastMsgSender.equals(client.getUserId())) {
                                lastMsgState = Message.State.DELIVERED;
                                if (seqFloor <= seqSeenOfOpponent) {
                                    lastMsgState = Message.State.READ;
                                }
                            } else {
                                if (seqFloor <= seqReceived) {
                                    lastMsgState = Message.State.DELIVERED;
                                }

                                // READ is checked after DELIVERED so it wins when both conditions
                                // hold.
                                if (seqFloor <= seqSeen) {
                                    lastMsgState = Message.State.READ;
                                }
                            }
                        }
                    }
                }

                conversation.conversationId = conversationId;
                conversation.clientId = client.getUserId();
                conversation.lastMsgType = lastMsgType;
                conversation.creator = creator;
                conversation.createAt = createdAt;
                conversation.text = lastMsgText;
                conversation.updateAt = lastUpdate;
                conversation.lastMsgSender = lastMsgSender;
                conversation.lastMsgSenderName = lastMsgSenderName;
                conversation.lastMsgSenderAvatar = lastMsgSenderAvatar;
                conversation.setName(name);
                conversation.group = isGroup;
                conversation.distinct = distinct;
                conversation.participants = participants;
                conversation.seqFloor = seqFloor;
                conversation.lastMsgId = lastMsgId;
                conversation.lastMsg = lastMsg;
                // Set from the last message's seq, not from any participant's received position.
                conversation.lastMsgSeqReceived = seqFloor;
                conversation.lastMsgState = lastMsgState;
                conversation.channelType = channelType;
                // Any channel type other than NORMAL is classified as a SUPPORT conversation.
                conversation.type = channelType != Conversation.ChannelType.NORMAL ? Conversation.Type.SUPPORT : Conversation.Type.DEFAULT;
                conversation.state = selfState;
                conversation.oaId = oaId;
                conversation.customData = customData;
                // The stored row is keyed by server id and user id; an existing row keeps its
                // version, while a new row takes the value insertConversation returns, narrowed to
                // int.
                com.milatro.messaging.Conversation oldConversation = chatDatabase.getConversation(conversationId, client.getUserId());
                if (oldConversation == null) {
                    conversation.version = (int) chatDatabase.insertConversation(conversation);
                } else {
                    conversation.version = oldConversation.version;
                    chatDatabase.updateConversation(conversation);
                }

                // The callback runs only after the row is written, and the change listener then
                // receives an INSERT even when an existing row was updated.
                if (callback != null) {
                    callback.onSuccess(conversation);
                }

                ChangeEventListener listener = client.changeEventListener;
                if (listener != null) {
                    listener.onChangeEvent(new MilatroChange(com.milatro.messaging.MilatroChange.Type.INSERT, conversation));
                }

                return;
            }

            // Any r other than 0 or 2 arrives here with the numeric r as the error code and a
            // fixed message; the server's own message is not read.
            if (callback != null) {
                callback.onError(new MilatroError(r, "Failed to create a conversation"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
