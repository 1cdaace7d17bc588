/*
 * Handles the reply to a conversation lookup. It finds the waiting callback by requestId and turns
 * the first non-group conversation in the reply into a Conversation. That conversation, its
 * participants and their users are written into ChatDatabase, and the result goes to the
 * callback's onSuccess. A nonzero response code, no usable conversation, or malformed JSON ends in
 * onError instead. The participants' sequence numbers set the returned lastMsgState and also drive
 * two updates of the conversation's sent-message states.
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.socket.SocketEvent;

public final class ConversationsForUsersHandler extends RequestHandler {

    @Override
    public final void handle(MilatroClient milatroClient, SocketEvent socketEvent) {
        // This handler runs on the calling thread and does not go through milatroClient.executor,
        // so every database write below happens inline.
        socketEvent.parse();
        // Declared outside the try so the catch can still report a JSON error once the callback
        // has been looked up.
        CallbackListener listener = null;

        try {
            // getInt throws when "requestId" or "r" is missing; the catch then runs with listener
            // still null, so the error is only printed.
            Integer requestId = socketEvent.data != null ? socketEvent.data.getInt("requestId") : null;
            Integer responseCode = socketEvent.data != null ? socketEvent.data.getInt("r") : null;
            // When no callback is waiting for this requestId, listener is null, but the database
            // writes below still happen.
            listener = milatroClient.callbacksByRequestId.get(requestId);

            // Zero means success; any other code is passed on as the MilatroError code.
            if (responseCode == 0) {
                ChatDatabase chatDatabase = ChatDatabase.getInstance(milatroClient.context);
                JSONArray conversations = socketEvent.data != null ? socketEvent.data.optJSONArray("conversations") : null;

                // A missing or empty array, or one that holds only groups, leads to error -3.
                if (conversations != null && conversations.length() > 0) {

                    // Group conversations are skipped; the first one-to-one conversation is returned.
                    for (int i = 0; i < conversations.length(); i++) {
                        // An element that is not a JSON object makes getJSONObject throw, which
                        // ends in error -1.
                        JSONObject conversation = conversations.getJSONObject(i);
                        boolean isGroup = conversation.optBoolean("isGroup");

                        if (!isGroup) {
                            String convId = conversation.optString("convId");
                            String localId = conversation.optString("localDbId");
                            long lastTimeNewMsg = conversation.optLong("lastTimeNewMsg");
                            Message.Type lastMsgType = Message.Type.getType(conversation.optInt("lastMsgType"));
                            int unreadCount = conversation.optInt("unread");
                            // The local named createdAt holds the server's lastUpdate and ends up
                            // in conv.updateAt, not createAt.
                            long createdAt = conversation.optLong("lastUpdate");
                            JSONObject lastMessage = conversation.optJSONObject("lastMsg");
                            // Stays empty when the conversation has no lastMsg object.
                            String lastMsgContent = "";
                            if (lastMessage != null) {
                                lastMsgContent = lastMessage.optString("content");
                            }
                            String creator = conversation.optString("creator");
                            long created = conversation.optLong("created");
                            String lastMsgSender = conversation.optString("lastMsgSender");
                            JSONObject lastMsgSenderInfo = conversation.optJSONObject("lastMsgSenderInfo");
                            String lastMsgSenderName = "";
                            String lastMsgSenderAvatar = "";
                            if (lastMsgSenderInfo != null) {
                                // The sender id is taken from lastMsgSenderInfo only when
                                // lastMsgSender is empty, but the name and avatar always come from
                                // the info object when it is present.
                                if (MessageUtils.isEmpty(lastMsgSender)) {
                                    lastMsgSender = lastMsgSenderInfo.optString("user");
                                }
                                lastMsgSenderName = lastMsgSenderInfo.optString("display_name");
                                lastMsgSenderAvatar = lastMsgSenderInfo.optString("avatar_url");
                            }

                            String convName = conversation.optString("convName");

                            JSONArray participants = conversation.optJSONArray("participants");
                            long convLastSeq = conversation.optLong("convLastSeq");

                            String lastMsgId = conversation.optString("lastMsgId");
                            long lastMsgSeq = conversation.optLong("lastMsgSeqReceived");
                            // Placeholder; the state is recomputed from sequence numbers after the
                            // participant loop.
                            Message.State lastMsgState = Message.State.SENT;
                            Conversation.ChannelType channelType = Conversation.ChannelType.getType(conversation.optInt("channelType"));

                            // Starts as LEFT and becomes DEFAULT only if the current user appears
                            // among the participants.
                            Conversation.State convState = Conversation.State.LEFT;
                            String oaId = conversation.optString("oaId");
                            String customData = conversation.optString("customData");

                            Conversation conv = new Conversation();
                            conv.conversationId = convId;
                            conv.localId = localId;
                            conv.lastTimeNewMsg = lastTimeNewMsg;
                            conv.lastMsgType = lastMsgType;
                            conv.totalUnread = unreadCount;
                            conv.updateAt = createdAt;
                            conv.text = lastMsgContent;
                            conv.group = isGroup;
                            // Every conversation returned from here is non-group and marked
                            // distinct.
                            conv.distinct = true;
                            conv.lastMsgSender = lastMsgSender;
                            conv.lastMsgSenderName = lastMsgSenderName;
                            conv.lastMsgSenderAvatar = lastMsgSenderAvatar;
                            conv.setName(convName);
                            conv.seqFloor = convLastSeq;
                            conv.lastMsgId = lastMsgId;
                            conv.lastMsgSeqReceived = lastMsgSeq;
                            conv.oaId = oaId;
                            conv.customData = customData;


                            // Running maxima over the participants, split into the current user
                            // and everyone else. Example: me received 5, seen 3; B received 7,
                            // seen 6; C received 4, seen 8 gives otherLastReceived 7,
                            // otherLastRead 8, myLastReceived 5, myLastRead 3.
                            long otherLastRead = 0;
                            long otherLastReceived = 0;
                            long myLastRead = 0;
                            long myLastReceived = 0;
                            ArrayList<User> participantList = new ArrayList<>();

                            if (participants != null && participants.length() > 0) {
                                for (int j = 0; j < participants.length(); j++) {
                                    JSONObject participant = participants.getJSONObject(j);
                                    String userId = participant.optString("user");

                                    if (userId.equals(milatroClient.getUserId())) {
                                        convState = Conversation.State.DEFAULT;
                                    }

                                    // getLong throws when a participant lacks either sequence,
                                    // which aborts the whole handler into the catch; writes
                                    // already made for earlier participants stay in the database.
                                    long lastMsgSeqReceived = participant.getLong("lastMsgSeqReceived");
                                    long lastMsgSeqSeen = participant.getLong("lastMsgSeqSeen");

                                    if (!userId.equals(milatroClient.getUserId())) {
                                        if (lastMsgSeqReceived > otherLastReceived) {
                                            otherLastReceived = lastMsgSeqReceived;
                                        }
                                        if (lastMsgSeqSeen > otherLastRead) {
                                            otherLastRead = lastMsgSeqSeen;
                                        }
                                    } else {
                                        if (lastMsgSeqReceived > myLastReceived) {
                                            myLastReceived = lastMsgSeqReceived;
                                        }
                                        if (lastMsgSeqSeen > myLastRead) {
                                            myLastRead = lastMsgSeqSeen;
                                        }
                                    }

                                    String displayName = participant.optString("displayName", "");
                                    String avatarUrl = participant.optString("avatarUrl", "");
                                    String role = participant.optString("role");

                                    boolean isFromDb = false;
                                    // Upserts the user: an existing row is updated with the
                                    // server's name, avatar and role, and a new user is inserted.
                                    User u = chatDatabase.getUser(userId);
                                    if (u == null) {
                                        u = new User(userId);
                                    } else {
                                        isFromDb = true;
                                    }
                                    // displayName and avatarUrl default to empty strings, so a
                                    // participant without them overwrites the stored values with
                                    // empty strings.
                                    u.setName(displayName);
                                    u.setAvatarUrl(avatarUrl);
                                    u.setRole(User.Role.getRole(role));

                                    if (isFromDb) {
                                        chatDatabase.updateUser(u);
                                    } else {
                                        chatDatabase.insertUser(u);
                                    }

                                    // The participant row is keyed by conversation and user id; an
                                    // existing row only gets new sequences, while a new row also
                                    // stores the role.
                                    boolean isParticipantFromDb = chatDatabase.isParticipant(convId, userId);
                                    if (isParticipantFromDb) {
                                        chatDatabase.updateParticipantSeqs(convId, userId, lastMsgSeqReceived, lastMsgSeqSeen);
                                    } else {
                                        chatDatabase.insertParticipant(convId, userId, lastMsgSeqReceived, lastMsgSeqSeen, User.Role.getRole(role));
                                    }

                                    participantList.add(u);
                                }
                            }
                            // The last message's state depends on who sent it and on the sequences the participants reached.
                            if (!lastMsgSender.equals(milatroClient.getUserId())) {
                                lastMsgState = Message.State.DELIVERED;
                                if (convLastSeq <= myLastRead) {
                                    lastMsgState = Message.State.READ;
                                }
                            } else {
                                if (convLastSeq <= otherLastReceived) {
                                    lastMsgState = Message.State.DELIVERED;
                                }
                                if (convLastSeq <= otherLastRead) {
                                    lastMsgState = Message.State.READ;
                                }
                            }
                            // These two updates run whether or not a callback is waiting. They use
                            // the other participants' highest received sequence and then their
                            // highest seen sequence for this conversation's SEND messages from the
                            // current user.
                            chatDatabase.updateMessageState(1, otherLastReceived, convId, milatroClient.getUserId(), Message.MsgType.SEND.getValue());
                            chatDatabase.updateMessageState(2, otherLastRead, convId, milatroClient.getUserId(), Message.MsgType.SEND.getValue());

                            conv.participants = participantList;
                            conv.creator = creator;
                            conv.createAt = created;
                            conv.clientId = milatroClient.getUserId();
                            conv.lastMsg = lastMessage != null ? lastMessage.toString() : "";
                            conv.lastMsgState = lastMsgState;
                            conv.channelType = channelType;
                            // Any channel type other than NORMAL makes the conversation a SUPPORT
                            // conversation.
                            conv.type = channelType != Conversation.ChannelType.NORMAL ? Conversation.Type.SUPPORT : Conversation.Type.DEFAULT;
                            conv.state = convState;

                            // The stored row is looked up by conversation id together with the
                            // current user id.
                            Conversation conversationFromDb = ChatDatabase.getInstance(milatroClient.context).getConversation(convId, milatroClient.getUserId());
                            if (conversationFromDb == null) {
                                // For a new row, version takes the inserted row id, narrowed to
                                // int.
                                int convDbId = (int) ChatDatabase.getInstance(milatroClient.context).insertConversation(conv);
                                conv.version = convDbId;
                            } else {
                                conv.version = conversationFromDb.version;
                                // When the stored row is newer, its updateAt, lastMsgType and
                                // lastTimeNewMsg are kept so an older server snapshot does not
                                // roll them back; other fields still come from the server.
                                // Example: stored 2000, server 1500 keeps 2000.
                                if (conversationFromDb.getUpdateAt() > conv.getUpdateAt()) {
                                    conv.updateAt = conversationFromDb.getUpdateAt();
                                    conv.lastMsgType = conversationFromDb.getLastMsgType();
                                    conv.lastTimeNewMsg = conversationFromDb.getLastTimeNewMsg();
                                }
                                ChatDatabase.getInstance(milatroClient.context).updateConversation(conv);
                                String oldLocalId = conversationFromDb.getLocalId();
                                // localId comes from optString, so a missing key gives an empty
                                // string that still differs from a stored id and triggers the
                                // rename.
                                if (oldLocalId != null && !localId.equals(oldLocalId)) {
                                    ChatDatabase.getInstance(milatroClient.context).updateConvLocalId(oldLocalId, localId);
                                }
                            }

                            if (listener != null) {
                                listener.onSuccess(conv);
                            }
                            // Only the first one-to-one conversation is handled; later entries in
                            // the array are ignored.
                            return;
                        }
                    }
                    // Reached when every entry was a group conversation.
                    if (listener != null) {
                        listener.onError(new MilatroError(-3, "No conversation found."));
                    }
                } else if (listener != null) {
                    listener.onError(new MilatroError(-3, "No conversation found."));
                }
            } else if (listener != null) {
                listener.onError(new MilatroError(responseCode, "Failed to get conversations."));
            }
        } catch (JSONException e) {
            // JSON errors are logged, and the listener is notified when it is known.
            e.printStackTrace();
            // The listener is null here if the failure happened while reading requestId or the
            // response code.
            if (listener != null) {
                listener.onError(new MilatroError(-1, "Failed to get conversations."));
            }
        }
    }
}
