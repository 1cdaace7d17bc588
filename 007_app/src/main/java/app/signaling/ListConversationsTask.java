/*
 * Turns the server's conversation-info response into a Conversation for the callback registered
 * under requestId, and refreshes local storage along the way. Only the first entry of listConvs is
 * read, and its fields are copied onto a new Conversation. Each participant is then upserted both
 * as a user and as a participant row with its received and seen sequences. Those sequences decide
 * the last message's receipt state and the state of stored sent messages. If the conversation
 * already exists locally, newer local timestamps win and the row is updated before the callback
 * gets the result.
 */
package app.signaling;

import chat.storage.ChatDatabase;
import com.milatro.MilatroClient;
import com.milatro.common.MessageUtils;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import app.socket.SocketEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ListConversationsTask implements Runnable {

    private final SocketEvent socketEvent;
    private final MilatroClient client;

    ListConversationsTask(SocketEvent socketEvent, MilatroClient client) {
        this.socketEvent = socketEvent;
        this.client = client;
    }

    @Override
    public void run() {
        socketEvent.parse();
        try {
            Integer r = socketEvent.data != null ? socketEvent.data.getInt("r") : null;
            Integer requestId = socketEvent.data != null ? socketEvent.data.getInt("requestId") : null;

            CallbackListener<Conversation> callbackListener =
                    client.callbacksByRequestId.get(requestId);

            if (r == 0) {
                ChatDatabase database = ChatDatabase.getInstance(client.context);
                JSONArray convs = (socketEvent.data != null) ? socketEvent.data.optJSONArray("listConvs") : null;

                // Only index 0 is used, and further entries in listConvs are ignored; a missing or
                // empty array falls through to the -3 error below.
                if (convs != null && convs.length() > 0) {
                    JSONObject data = convs.getJSONObject(0);
                    String convId = data.optString("convId");
                    String localDbId = data.optString("localDbId");
                    long lastTimeNewMsg = data.optLong("lastTimeNewMsg");
                    Message.Type lastMsgType = Message.Type.getType(data.optInt("lastMsgType"));
                    int totalUnread = data.optInt("unread");
                    long lastUpdate = data.optLong("lastUpdate");
                    JSONObject lastMsgJson = data.optJSONObject("lastMsg");
                    // With no lastMsg object the preview text is empty, and lastMsg is later
                    // stored as an empty string.
                    String text = lastMsgJson != null ? lastMsgJson.optString("content") : "";

                    String creator = data.optString("creator");
                    long createAt = data.optLong("created");
                    boolean isGroup = data.optBoolean("isGroup");
                    // One-to-one conversations are always distinct; a group is distinct unless the
                    // server sends isDistinct as false.
                    boolean isDistinct = isGroup ? data.optBoolean("isDistinct", true) : true;
                    String lastMsgSender = data.optString("lastMsgSender");
                    JSONObject lastMsgSenderInfo = data.optJSONObject("lastMsgSenderInfo");
                    String lastMsgSenderName = "";
                    String lastMsgSenderAvatar = "";
                    if (lastMsgSenderInfo != null) {
                        // The sender info's user id fills in lastMsgSender only when the top-level
                        // field is empty, while name and avatar come from the sender info whenever
                        // it is present.
                        if (MessageUtils.isEmpty(lastMsgSender)) {
                            lastMsgSender = lastMsgSenderInfo.optString("user");
                        }
                        lastMsgSenderName = lastMsgSenderInfo.optString("display_name");
                        lastMsgSenderAvatar = lastMsgSenderInfo.optString("avatar_url");
                    }
                    String convName = data.optString("convName");
                    JSONArray participantsArray = data.optJSONArray("participants");
                    // convLastSeq is the sequence compared against the participants' received and
                    // seen marks when the last message's receipt state is derived.
                    long seqFloor = data.optLong("convLastSeq");
                    String lastMsgId = data.optString("lastMsgId");
                    long lastMsgSeqReceived = data.optLong("lastMsgSeqReceived");
                    // SENT is the fallback receipt state for the current user's own last message
                    // when no other participant has received it yet.
                    Message.State lastMsgState = Message.State.SENT;
                    String pinnedMsgId = data.optString("pinMsgId", "");
                    int channelType = data.optInt("channelType");
                    boolean isEnded = data.optBoolean("ended");
                    String oaId = data.optString("oaId");
                    String customData = data.optString("customData");

                    Conversation conversation = new Conversation();
                    conversation.conversationId = convId;
                    conversation.localId = localDbId;
                    conversation.lastTimeNewMsg = lastTimeNewMsg;
                    conversation.lastMsgType = lastMsgType;
                    conversation.totalUnread = totalUnread;
                    conversation.updateAt = lastUpdate;
                    conversation.text = text;
                    conversation.group = isGroup;
                    conversation.distinct = isDistinct;
                    conversation.lastMsgSender = lastMsgSender;
                    conversation.lastMsgSenderName = lastMsgSenderName;
                    conversation.lastMsgSenderAvatar = lastMsgSenderAvatar;
                    conversation.setName(convName);
                    conversation.seqFloor = seqFloor;
                    conversation.lastMsgId = lastMsgId;
                    conversation.lastMsgSeqReceived = lastMsgSeqReceived;
                    conversation.pinnedMsgId = pinnedMsgId;
                    conversation.channelType = Conversation.ChannelType.getType(channelType);
                    // Any non-zero channelType marks the conversation as SUPPORT, and 0 keeps
                    // DEFAULT.
                    conversation.type = channelType != 0 ? Conversation.Type.SUPPORT : Conversation.Type.DEFAULT;
                    conversation.ended = isEnded;
                    conversation.oaId = oaId;
                    conversation.customData = customData;

                    List<User> participants = new ArrayList<>();
                    // The maxima over the other participants' marks and over the current user's
                    // own marks are kept apart; all start at 0, so a conversation without
                    // participants leaves every one of them at 0.
                    long lastSeqReceived = 0;
                    long lastSeqSeen = 0;
                    long lastSeqReceivedMe = 0;
                    long lastSeqSeenMe = 0;
                    // The conversation counts as LEFT unless the current user appears among the
                    // participants.
                    Conversation.State conversationState = Conversation.State.LEFT;
                    if (participantsArray != null && participantsArray.length() > 0) {
                        for (int i = 0; i < participantsArray.length(); i++) {
                            JSONObject participantData = participantsArray.getJSONObject(i);
                            String participantId = participantData.optString("user");
                            if (participantId.equals(client.getUserId())) {
                                conversationState = Conversation.State.DEFAULT;
                            }
                            long lastReceived = participantData.optLong("lastMsgSeqReceived");
                            long lastSeen = participantData.optLong("lastMsgSeqSeen");
                            if (!participantId.equals(client.getUserId())) {
                                if (lastReceived > lastSeqReceived) lastSeqReceived = lastReceived;
                                if (lastSeen > lastSeqSeen) lastSeqSeen = lastSeen;
                            } else {
                                if (lastReceived > lastSeqReceivedMe) lastSeqReceivedMe = lastReceived;
                                if (lastSeen > lastSeqSeenMe) lastSeqSeenMe = lastSeen;
                            }
                            String name = participantData.optString("displayName", "");
                            String avatarUrl = participantData.optString("avatarUrl", "");
                            String role = participantData.optString("role");
                            // Users are upserted: a stored user gets the new name, avatar and role
                            // and is updated, while an unknown one is created and inserted. A
                            // missing displayName or avatarUrl writes an empty string.
                            User participant = database.getUser(participantId);
                            boolean isExistUser = participant != null;
                            if (participant == null) {
                                participant = new User(participantId);
                            }
                            participant.setName(name);
                            participant.setAvatarUrl(avatarUrl);
                            participant.setRole(User.Role.getRole(role));
                            if (isExistUser) {
                                database.updateUser(participant);
                            } else {
                                database.insertUser(participant);
                            }
                            // Participant rows are upserted the same way, storing this
                            // participant's latest received and seen sequences for the
                            // conversation.
                            if (database.isParticipant(convId, participantId)) {
                                database.updateParticipantSeqs(convId, participantId, lastReceived, lastSeen);
                            } else {
                                database.insertParticipant(convId, participantId, lastReceived, lastSeen,
                                        User.Role.getRole(role));
                            }
                            participants.add(participant);
                        }
                    }

                    // Derive the last message's state from the participants' received and seen sequences
                    Message.State lastMsgReceiptState;
                    // An incoming last message is DELIVERED, or READ once the current user's seen
                    // mark reaches convLastSeq. An own message depends on the other participants'
                    // marks: with convLastSeq 10, received 12 and seen 8 it becomes DELIVERED;
                    // with seen 10 it becomes READ; with received 9 and seen 0 it stays SENT.
                    if (!lastMsgSender.equals(client.getUserId())) {
                        lastMsgReceiptState = Message.State.DELIVERED;
                        if (seqFloor <= lastSeqSeenMe) lastMsgReceiptState = Message.State.READ;
                    } else {
                        if (seqFloor <= lastSeqReceived) lastMsgReceiptState = Message.State.DELIVERED;
                        else lastMsgReceiptState = lastMsgState;
                        if (seqFloor <= lastSeqSeen) lastMsgReceiptState = Message.State.READ;
                    }

                    // Update stored sent messages up to the other participants' received and seen sequences
                    database.updateMessageState(1, lastSeqReceived,
                            convId, client.getUserId(), Message.MsgType.SEND.getValue());
                    database.updateMessageState(2, lastSeqSeen,
                            convId, client.getUserId(), Message.MsgType.SEND.getValue());

                    conversation.participants = participants;
                    conversation.creator = creator;
                    conversation.createAt = createAt;
                    conversation.clientId = client.getUserId();
                    conversation.lastMsg = lastMsgJson != null ? lastMsgJson.toString() : "";
                    conversation.lastMsgState = lastMsgReceiptState;
                    conversation.state = conversationState;

                    // Only a conversation already stored locally is written back; one not stored
                    // yet goes to the callback without being saved, and the stored version is
                    // carried over.
                    Conversation localConversation = ChatDatabase.getInstance(client.context)
                            .getConversation(convId, client.getUserId());
                    if (localConversation != null) {
                        conversation.version = localConversation.version;
                        // When the local copy is newer, its updateAt, lastMsgType and
                        // lastTimeNewMsg win: a local 500 against a server 400 keeps 500 along
                        // with the local last-message type and time.
                        if (localConversation.getUpdateAt() > conversation.getUpdateAt()) {
                            conversation.updateAt = localConversation.getUpdateAt();
                            conversation.lastMsgType = localConversation.getLastMsgType();
                            conversation.lastTimeNewMsg = localConversation.getLastTimeNewMsg();
                        }
                        database.updateConversation(conversation);
                        String localId = localConversation.getLocalId();
                        // localDbId is never null because optString returns an empty string for an
                        // absent key; a null stored id skips the call, and a differing one is
                        // passed with the server's id to updateConvLocalId.
                        if (localId != null && !localDbId.equals(localId)) {
                            database.updateConvLocalId(localId, localDbId);
                        }
                    }

                    // The callback receives the conversation only after all the database writes
                    // above have been issued.
                    if (callbackListener != null) {
                        callbackListener.onSuccess(conversation);
                    }
                } else {
                    if (callbackListener != null) {
                        callbackListener.onError(new MilatroError(-3, "No conversation found."));
                    }
                }
            } else {
                if (callbackListener != null) {
                    // A non-zero r is forwarded as the error code with a fixed message, and the
                    // server's own message is not read here.
                    callbackListener.onError(new MilatroError(r, "Fail to get the conversation info."));
                }
            }
        } catch (JSONException e) {
            // A JSONException, such as a missing r or requestId or a participant entry that is not
            // an object, ends the task with no callback, and database writes already made stay in
            // place.
            e.printStackTrace();
        }
    }
}
