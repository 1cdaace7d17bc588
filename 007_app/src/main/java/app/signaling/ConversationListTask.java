/*
 * Handles a server reply listing conversations: the reply's requestId picks the waiting
 * CallbackListener, and each listed conversation is merged into the local ChatDatabase. For each
 * entry it builds a Conversation from the JSON and upserts every participant as a user and a
 * participant row with their received and seen sequence numbers. It derives the last message's
 * state from the highest of those numbers, then inserts the conversation or overwrites the stored
 * copy unless that copy has a later updateAt. The winning copies are sorted newest update first
 * and passed to onSuccess. A non-zero result code or an empty list goes to onError instead, and a
 * JSONException is only printed, leaving the callback uncalled.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.common.MessageUtils;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;

import chat.storage.ChatDatabase;
import app.socket.SocketEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationListTask implements Runnable {
    public final SocketEvent event;
    public final MilatroClient client;

    public ConversationListTask(SocketEvent socketEvent, MilatroClient milatroClient) {
        this.event = socketEvent;
        this.client = milatroClient;
    }

    @Override
    public final void run() {
        // The payload is parsed into event.data first; a malformed payload leaves data null.
        this.event.parse();
        // getInt throws JSONException when "r" or "requestId" is absent, which lands in the catch
        // below, so no callback is called for such a reply.
        try {
            SocketEvent socketEvent = this.event;
            // When parsing failed and data is null, both values fall back to 0, so the reply
            // counts as a success for request id 0 and then stops at the empty-list check below.
            int resultCode = socketEvent.data != null ? socketEvent.data.getInt("r") : 0;
            int requestId = socketEvent.data != null ? socketEvent.data.getInt("requestId") : 0;
            // Can be null; the database writes below happen either way, and only the reporting
            // steps check it.
            CallbackListener callbackListener = this.client.callbacksByRequestId.get(requestId);
            ArrayList conversationList = new ArrayList();
            // A non-zero r is passed to onError as the error code, and nothing is written to the
            // database.
            if (resultCode != 0) {
                if (callbackListener != null) {
                    callbackListener.onError(new MilatroError(resultCode, "Failed to load conversations"));
                    return;
                }
                return;
            }
            ChatDatabase instance = ChatDatabase.getInstance(this.client.context);
            JSONArray conversations = socketEvent.data != null ? socketEvent.data.optJSONArray("listConvs") : null;
            // An absent or empty listConvs is reported as error -3 rather than as an empty success
            // list.
            if (conversations == null || conversations.length() <= 0) {
                if (callbackListener != null) {
                    callbackListener.onError(new MilatroError(-3, "No conversation found."));
                    return;
                }
                return;
            }
            for (int i = 0; i < conversations.length(); i++) {
                JSONObject convObject = conversations.getJSONObject(i);
                String convId = convObject.optString("convId");
                String localDbId = convObject.optString("localDbId");
                long lastTimeNewMsg = convObject.optLong("lastTimeNewMsg");
                Message.Type lastMsgType = Message.Type.getType(convObject.optInt("lastMsgType"));
                int unread = convObject.optInt("unread");
                long lastUpdate = convObject.optLong("lastUpdate");
                long created = convObject.optLong("created");
                JSONObject lastMsg = convObject.optJSONObject("lastMsg");
                String creator = "";
                String text = "";
                // creator and text stay empty unless lastMsg is present; creator is then read from
                // the conversation object, text from the message's content.
                if (lastMsg != null) {
                    creator = convObject.optString("creator");
                    text = lastMsg.optString("content", "");
                    // For NOTIFICATION messages the text is the whole lastMsg JSON, not just its
                    // content.
                    if (lastMsgType == Message.Type.NOTIFICATION) {
                        text = lastMsg.toString();
                    }
                }
                boolean isGroup = convObject.optBoolean("isGroup");
                boolean isDistinct;
                // One-to-one conversations are always distinct; a group is distinct unless
                // isDistinct is present and false.
                if (!isGroup) {
                    isDistinct = true;
                } else {
                    isDistinct = convObject.optBoolean("isDistinct", true);
                }
                String lastMsgSender = convObject.optString("lastMsgSender");
                JSONObject senderInfo = convObject.optJSONObject("lastMsgSenderInfo");
                String senderName = "";
                String senderAvatar = "";
                if (senderInfo != null) {
                    // When lastMsgSender is empty, the sender info's user field fills it, so the
                    // sender comparison further down uses that id.
                    if (MessageUtils.isEmpty(lastMsgSender)) {
                        lastMsgSender = senderInfo.optString("user");
                    }
                    senderName = senderInfo.optString("display_name");
                    senderAvatar = senderInfo.optString("avatar_url");
                }
                String convName = convObject.optString("convName");
                JSONArray participants = convObject.optJSONArray("participants");
                long convLastSeq = convObject.optLong("convLastSeq");
                String lastMsgId = convObject.optString("lastMsgId");
                long lastMsgSeqReceived = convObject.optLong("lastMsgSeqReceived");
                // Starts as SENT and is raised to DELIVERED only for the local user's own last
                // message, below.
                Message.State lastMsgState = Message.State.SENT;
                String pinMsgId = convObject.optString("pinMsgId", "");
                int channelType = convObject.optInt("channelType");
                boolean ended = convObject.optBoolean("ended");
                String oaId = convObject.optString("oaId");
                String customData = convObject.optString("customData");
                Conversation conversation = new Conversation();
                conversation.conversationId = convId;
                conversation.localId = localDbId;
                conversation.lastTimeNewMsg = lastTimeNewMsg;
                conversation.lastMsgType = lastMsgType;
                conversation.totalUnread = unread;
                conversation.updateAt = lastUpdate;
                conversation.text = text;
                conversation.group = isGroup;
                conversation.distinct = isDistinct;
                conversation.lastMsgSender = lastMsgSender;
                conversation.lastMsgSenderName = senderName;
                conversation.lastMsgSenderAvatar = senderAvatar;
                conversation.setName(convName);
                conversation.seqFloor = convLastSeq;
                conversation.lastMsgId = lastMsgId;
                conversation.lastMsgSeqReceived = lastMsgSeqReceived;
                conversation.pinnedMsgId = pinMsgId;
                conversation.channelType = Conversation.ChannelType.getType(channelType);
                // Any non-zero channelType makes the conversation SUPPORT; 0 gives DEFAULT.
                conversation.type = channelType != 0 ? Conversation.Type.SUPPORT : Conversation.Type.DEFAULT;
                conversation.ended = ended;
                conversation.oaId = oaId;
                conversation.customData = customData;
                ArrayList users = new ArrayList();
                // Highest sequence numbers reported by the other participants and by the local user
                long othersReceivedSeq = 0L;
                long othersSeenSeq = 0L;
                long ownReceivedSeq = 0L;
                long ownSeenSeq = 0L;
                // Stays LEFT unless the local user's id appears among the participants; an absent
                // or empty participants array keeps it LEFT.
                Conversation.State state = Conversation.State.LEFT;
                if (participants != null && participants.length() > 0) {
                    for (int participantIndex = 0; participantIndex < participants.length(); participantIndex++) {
                        JSONObject participant = participants.getJSONObject(participantIndex);
                        String userId = participant.optString("user");
                        if (userId.equals(this.client.getUserId())) {
                            state = Conversation.State.DEFAULT;
                        }
                        long seqReceived = participant.optLong("lastMsgSeqReceived");
                        long seqSeen = participant.optLong("lastMsgSeqSeen");
                        String role = participant.optString("role");
                        // Maxima are kept separately for others and for the local user: with the
                        // local user at received 10, seen 8 and two others at 12/9 and 11/12,
                        // others end at 12/12 and own at 10/8.
                        if (!userId.equals(this.client.getUserId())) {
                            if (seqReceived > othersReceivedSeq) {
                                othersReceivedSeq = seqReceived;
                            }
                            if (seqSeen > othersSeenSeq) {
                                othersSeenSeq = seqSeen;
                            }
                        } else {
                            if (seqReceived > ownReceivedSeq) {
                                ownReceivedSeq = seqReceived;
                            }
                            if (seqSeen > ownSeenSeq) {
                                ownSeenSeq = seqSeen;
                            }
                        }
                        String displayName = participant.optString("displayName", "");
                        String avatarUrl = participant.optString("avatarUrl", "");
                        // Upsert of the user: an existing row is updated, otherwise a new one
                        // inserted, and name, avatar and role are overwritten each time, with
                        // empty strings when the fields are missing.
                        User user = instance.getUser(userId);
                        boolean existing = false;
                        if (user == null) {
                            user = new User(userId);
                        } else {
                            existing = true;
                        }
                        user.setName(displayName);
                        user.setAvatarUrl(avatarUrl);
                        user.setRole(User.Role.getRole(role));
                        if (existing) {
                            instance.updateUser(user);
                        } else {
                            instance.insertUser(user);
                        }
                        // Same upsert for the participant row, keyed by conversation and user; the
                        // role is only written when the row is new.
                        if (instance.isParticipant(convId, userId)) {
                            instance.updateParticipantSeqs(convId, userId, seqReceived, seqSeen);
                        } else {
                            instance.insertParticipant(convId, userId, seqReceived, seqSeen, User.Role.getRole(role));
                        }
                        users.add(user);
                    }
                }
                // Own messages depend on what the others received/saw, incoming ones on what the local user saw
                Message.State msgState;
                // Example with convLastSeq 10: an incoming message is DELIVERED at ownSeenSeq 8
                // and READ at 10; an own message stays SENT at othersReceivedSeq 9, becomes
                // DELIVERED at 12, and READ once othersSeenSeq reaches 10.
                if (!lastMsgSender.equals(this.client.getUserId())) {
                    msgState = Message.State.DELIVERED;
                    if (convLastSeq <= ownSeenSeq) {
                        msgState = Message.State.READ;
                    }
                } else {
                    if (convLastSeq <= othersReceivedSeq) {
                        lastMsgState = Message.State.DELIVERED;
                    }
                    msgState = lastMsgState;
                    if (convLastSeq <= othersSeenSeq) {
                        msgState = Message.State.READ;
                    }
                }
                // These run for every conversation, whoever sent the last message, with the maxima
                // taken from the other participants; with no other participants both stay 0.
                instance.updateMessageState(1, othersReceivedSeq, convId, this.client.getUserId(), Message.MsgType.SEND.getValue());
                instance.updateMessageState(2, othersSeenSeq, convId, this.client.getUserId(), Message.MsgType.SEND.getValue());
                conversation.participants = users;
                conversation.creator = creator;
                conversation.createAt = created;
                conversation.clientId = this.client.getUserId();
                conversation.lastMsg = lastMsg != null ? lastMsg.toString() : "";
                conversation.lastMsgState = msgState;
                conversation.state = state;
                // The stored copy is looked up by conversation id and the local user's id.
                Conversation storedConversation = ChatDatabase.getInstance(this.client.context).getConversation(convId, this.client.getUserId());
                if (storedConversation == null) {
                    // A new conversation takes its version from the value insertConversation
                    // returns, cast to int.
                    conversation.version = (int) ChatDatabase.getInstance(this.client.context).insertConversation(conversation);
                    conversationList.add(conversation);
                } else {
                    // The stored version is carried over; on equal updateAt the incoming copy
                    // wins, while a stored copy with a later updateAt, say 500 against 400, is
                    // returned unchanged and not overwritten.
                    conversation.version = storedConversation.version;
                    if (storedConversation.getUpdateAt() <= conversation.getUpdateAt()) {
                        ChatDatabase.getInstance(this.client.context).updateConversation(conversation);
                        conversationList.add(conversation);
                    } else {
                        conversationList.add(storedConversation);
                    }
                    // A missing localDbId reads as an empty string, which differs from any
                    // non-empty stored id and so also triggers updateConvLocalId.
                    String localId = storedConversation.getLocalId();
                    if (localId != null && !localDbId.equals(localId)) {
                        ChatDatabase.getInstance(this.client.context).updateConvLocalId(localId, localDbId);
                    }
                }
            }
            // Only the winning copies are sorted, newest updateAt first.
            Collections.sort(conversationList, new ConversationUpdateComparator());
            if (callbackListener != null) {
                callbackListener.onSuccess(conversationList);
            }
        } catch (JSONException e) {
            // Rows already written for earlier entries stay in the database; the callback hears
            // nothing.
            e.printStackTrace();
        }
    }
}
