package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.Message.MsgType;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import chat.storage.ChatDatabase;
import app.state.SdkState;
import app.state.MilatroRequests;
import app.socket.SocketEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores one incoming chat message. It updates or inserts the sender, then the participant rows
 * and the message, reports delivery, refreshes the conversation and notifies the change listener.
 */
public final class MessageReceivedTask implements Runnable {

    private final SocketEvent socketEvent;
    private final MilatroClient client;

    public MessageReceivedTask(SocketEvent socketEvent, MilatroClient client) {
        this.socketEvent = socketEvent;
        this.client = client;
    }

    @Override
    public final void run() {
        // The event must be parsed before json is read. When json stays null, every field falls
        // back to an empty string or 0.
        this.socketEvent.parse();
        try {
            ChatDatabase db = ChatDatabase.getInstance(client.context);

            String convId, msgId, senderId, displayName, avatarUrl;
            long timestamp, seq;
            JSONObject message = null;
            MsgType msgType = MsgType.RECEIVE;

            senderId = this.socketEvent.data != null ? this.socketEvent.data.optString("from") : "";
            displayName = this.socketEvent.data != null ? this.socketEvent.data.optString("displayName") : "";
            avatarUrl = this.socketEvent.data != null ? this.socketEvent.data.optString("avatarUrl") : "";
            String role = this.socketEvent.data != null ? this.socketEvent.data.optString("role") : "";
            User user = db.getUser(senderId);
            boolean isExist = true;
            // An unknown sender is created with whatever name and avatar the event carries, even
            // blank ones.
            if (user == null) {
                isExist = false;
                user = new User(senderId);
            }
            user.setName(displayName);
            user.setAvatarUrl(avatarUrl);

            // A known user is only rewritten when the event brings a non-blank name or avatar.
            // This keeps a stored profile from being blanked out by a bare event.
            if (isExist) {
                if (displayName.trim().length() > 0 || avatarUrl.trim().length() > 0) {
                    db.updateUser(user);
                }
            } else {
                db.insertUser(user);
            }

            convId = this.socketEvent.data != null ? this.socketEvent.data.optString("convId") : "";
            msgId = this.socketEvent.data != null ? this.socketEvent.data.optString("msgId") : "";
            timestamp = this.socketEvent.data != null ? this.socketEvent.data.optLong("createdTime") : 0;
            seq = this.socketEvent.data != null ? this.socketEvent.data.optLong("seq") : 0;
            message = this.socketEvent.data != null ? this.socketEvent.data.optJSONObject("message") : null;
            // A message whose sender is the current user arrived from another of that user's
            // sessions. It is stored as SEND, not RECEIVE.
            if (senderId.equals(this.client.getUserId())) {
                msgType = MsgType.SEND;
            }

            // A new sender participant gets seq as both sequence values passed to
            // insertParticipant.
            if (!db.isParticipant(convId, senderId)) {
                db.insertParticipant(convId, senderId, seq, seq, User.Role.getRole(role));
            }

            // When the current user is first added, the second sequence value is 0. An existing
            // row has its last received seq advanced only for incoming messages, not for the
            // user's own echoes.
            if (!db.isParticipant(convId, this.client.getUserId())) {
                db.insertParticipant(convId, this.client.getUserId(), seq, 0, User.Role.MEMBER);
            } else if (msgType == MsgType.RECEIVE) {
                db.updateLastReceivedSeq(convId, this.client.getUserId(), seq);
            }

            // Without a message body, only the user and participant rows change. Nothing is stored
            // or reported, and no listener is notified.
            if (message != null) {
                String convName = this.socketEvent.data != null ? this.socketEvent.data.optString("convName") : "";

                double lat = 0, lon = 0;
                int duration = 0;
                float imageRatio = 0;
                String fileUrl = "";
                String thumbnailUrl = "";
                String contact = "";
                String content = message.optString("content", "");
                String stickerName = "", stickerCategory = "";
                String fileName = "";
                long fileLength = 0;
                ArrayList<User> participants = new ArrayList<>();

                // The type is read from the event itself, not from the message object.
                Message.Type type = Message.Type.getType(socketEvent.getSafeInt("type"));
                switch (type) {
                    case FILE :
                        JSONObject file = message.optJSONObject("file");
                        if (file != null) {
                            fileUrl = file.optString("filePath");
                            fileName = file.optString("filename");
                            fileLength = file.optLong("length");
                        }
                        break;
                    case PHOTO :
                        JSONObject photo = message.optJSONObject("photo");
                        if (photo != null) {
                            // optDouble returns NaN when "ratio" is absent, so imageRatio can be
                            // NaN here.
                            imageRatio = (float) photo.optDouble("ratio");
                            fileUrl = photo.optString("filePath");
                            thumbnailUrl = photo.optString("thumbnail");
                        }
                        break;
                    case VIDEO :
                        JSONObject video = message.optJSONObject("video");
                        if (video != null) {
                            duration = video.optInt("duration");
                            imageRatio = (float) video.optDouble("ratio");
                            fileUrl = video.optString("filePath");
                            thumbnailUrl = video.optString("thumbnail");
                        }
                        break;
                    case AUDIO :
                        JSONObject audio = message.optJSONObject("audio");
                        if (audio != null) {
                            duration = audio.optInt("duration");
                            fileUrl = audio.optString("filePath");
                        }
                        break;
                    case LOCATION :
                        JSONObject location = message.optJSONObject("location");
                        if (location != null) {
                            // An absent lat or lon comes back from optDouble as NaN, not 0.
                            lat = location.optDouble("lat");
                            lon = location.optDouble("lon");
                        }
                        break;
                    case CONTACT :
                        JSONObject json = message.optJSONObject("contact");
                        if (json != null) {
                            contact = json.optString("vcard");
                        }
                        break;
                    case STICKER :
                        JSONObject sticker = message.optJSONObject("sticker");
                        if (sticker != null) {
                            stickerCategory = sticker.optString("category");
                            stickerName = sticker.optString("name");
                        }
                        break;
                    case CREATE_CONVERSATION :
                    case RENAME_CONVERSATION :
                        JSONArray participantArray = message.optJSONArray("participants");
                        if (participantArray != null && participantArray.length() > 0) {
                            for (int i = 0; i < participantArray.length(); i++) {
                                // getString throws JSONException on a non-string entry. That
                                // aborts the whole task through the catch below.
                                String userId = participantArray.getString(i);
                                User participant = new User(userId);
                                participants.add(participant);
                            }
                        }
                    // CREATE_CONVERSATION and RENAME_CONVERSATION fall through to here, so their
                    // content is also the whole message JSON.
                    case NOTIFICATION :
                    case RATING :
                        content = message.toString();
                        break;
                }

                MsgType msgTemp = msgType;

                Message msg = new Message();
                msg.conversationId = convId;
                msg.id = msgId;
                msg.setCreatedAt(timestamp);
                msg.senderId = senderId;
                msg.senderName = user.getName();
                msg.senderAvatar = user.getAvatarUrl();
                msg.sequence = seq;
                msg.text = content;
                msg.type = type;
                msg.msgType = msgType;

                // Incoming messages start as DELIVERED because a delivery report is sent just
                // below. The user's own messages start as SENT.
                if (msgType == MsgType.RECEIVE) {
                    msg.setState(Message.State.DELIVERED);
                } else {
                    msg.setState(Message.State.SENT);
                }

                msg.setLatitude(lat);
                msg.setLongitude(lon);
                msg.setFileUrl(fileUrl);
                msg.setThumbnailUrl(thumbnailUrl);
                msg.setDuration(duration);
                msg.setImageRatio(imageRatio);
                msg.setContact(contact);
                msg.setFileName(fileName);
                msg.setFileLength(fileLength);
                msg.clientId = client.getUserId();
                msg.setStickerCategory(stickerCategory);
                msg.setStickerName(stickerName);

                JSONObject metadata = message.optJSONObject("metadata");
                if (metadata != null) {
                    msg.setCustomData(metadata);
                }

                // The report goes out before the insert, so the server hears of delivery even if
                // the local store then fails.
                if (msgTemp == MsgType.RECEIVE) {
                    // each report takes the next request id
                    int requestId;
                    synchronized (SdkState.counterLock) {
                        // The counter is shared with other request senders. Incrementing under
                        // SdkState.lock keeps two reports from getting the same id.
                        requestId = ++SdkState.requestCounter;
                    }
                    MilatroRequests.sendMessageReport(this.client, requestId, msg, 1);
                }

                db.insertMessage(msg);

                // The listener is read once, so both notifications go to the same instance even if
                // it is replaced meanwhile.
                final ChangeEventListener changeListener = this.client.changeEventListener;
                // The callback runs after the server replies, possibly after the message INSERT
                // event below has already been sent.
                this.client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                    @Override
                    public void onSuccess(Conversation conv) {
                        // The fresh server copy is announced as an UPDATE when the conversation is
                        // stored locally. Otherwise it is inserted and announced as an INSERT. The
                        // stored row itself is not rewritten here.
                        Conversation conversation = db.getConversation(convId, client.getUserId());
                        if (conversation != null) {
                            if (changeListener != null) {
                                MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conv);
                                changeListener.onChangeEvent(change);
                            }
                        } else {
                            long internalId = ChatDatabase.getInstance(client.context).insertConversation(conv);
                            // The row id is narrowed to int. A value above Integer.MAX_VALUE would
                            // wrap.
                            conv.version = (int) internalId;
                            if (changeListener != null) {
                                MilatroChange change = new MilatroChange(MilatroChange.Type.INSERT, conv);
                                changeListener.onChangeEvent(change);
                            }
                        }
                    }
                });

                if (changeListener != null) {
                    changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, msg));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
