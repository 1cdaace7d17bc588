/*
 * Processes the server's reply to a message-history request. It reads the conversation's delivery
 * and read sequences from the local ChatDatabase, turns each entry of the "msgs" array into a
 * Message, and inserts it or updates the stored copy. Each message's state is derived from those
 * sequences. The results are sorted by creation time, and the newest incoming one may trigger a
 * received report back to the server. The list then goes to the CallbackListener stored on the
 * client under the reply's requestId, and every failure, from a nonzero result code to a parse
 * error, is reported through that same callback when one exists.
 */
package app.signaling;

import android.database.Cursor;

import app.socket.SocketEvent;
import app.state.MilatroRequests;

import chat.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoadMessagesTask implements Runnable {
    public final MilatroClient client;
    public final SocketEvent event;

    public LoadMessagesTask(SocketEvent event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        event.parse();
        final int requestId;
        // Declared before the try so the catch block can still report a parse failure to it; it
        // stays null until the requestId has been read.
        CallbackListener<List<Message>> callback = null;
        try {
            JSONObject payload = event.data;
            int r_int = payload != null ? payload.getInt("r") : 0;
            requestId = payload != null ? payload.getInt("requestId") : 0;
            callback = client.callbacksByRequestId.get(requestId);
            // A nonzero result code ends the task before any database work, with the code passed
            // on to the callback.
            if (r_int != 0) {
                if (callback != null) {
                    callback.onError(new MilatroError(r_int, "Failed to load messages"));
                }
                return;
            }

            Object msgsValue = null;
            try {
                msgsValue = payload.get("msgs");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONArray msgs = (JSONArray) msgsValue;
            // An empty array takes the same branch as a missing one.
            if (msgs != null && msgs.length() > 0) {
                ChatDatabase db = ChatDatabase.getInstance(client.context);
                List<Message> messages = new ArrayList<>();
                // getString throws when "convId" is absent, which jumps to the outer catch and
                // yields error -3.
                String convId = payload != null ? payload.getString("convId") : null;
                Conversation conversation = db.getConversation(convId, client.getUserId());
                // All four sequences default to 0. With no stored conversation they stay 0, so
                // outgoing messages remain SENT, incoming ones remain DELIVERED, and any incoming
                // message with a positive sequence qualifies for the received report below.
                long lastReceivedSeqOfThisUser = 0;
                long lastSeenSeqOfThisUser = 0;
                long lastReceivedSeqOfOtherUsers = 0;
                long lastSeenSeqOfOtherUsers = 0;
                if (conversation != null) {
                    lastReceivedSeqOfOtherUsers = db.getOtherLastReceivedSeq(convId, client.getUserId());
                    lastSeenSeqOfOtherUsers = db.getOtherLastSeenSeq(convId, client.getUserId());
                    String userId = client.getUserId();
                    // Rows are ordered by last_msg_received_seq descending, so the first row holds
                    // this user's highest received sequence among the matching participant rows;
                    // no row leaves it at 0.
                    Cursor cursor = db.readDb.rawQuery("SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_received_seq DESC",
                            new String[]{convId, userId});
                    if (cursor != null && cursor.moveToFirst()) {
                        lastReceivedSeqOfThisUser = cursor.getLong(0);
                    } else {
                        lastReceivedSeqOfThisUser = 0;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    lastSeenSeqOfThisUser = db.getLastSeenSeq(convId, client.getUserId());
                }
                for (int i = 0; i < msgs.length(); i++) {
                    JSONObject msgJson = msgs.getJSONObject(i);
                    // The opt getters return "" or 0 for missing keys instead of throwing, so a
                    // sparse entry still produces a Message with empty fields.
                    String localDbId = msgJson.optString("localDbId");
                    String messageId = msgJson.optString("id");
                    long created = msgJson.optLong("created");
                    String user = msgJson.optString("user");
                    long msgSeqInt = msgJson.optLong("seq");
                    double lat = 0;
                    double lon = 0;
                    String filePath = "";
                    String fileName = "";
                    long length = 0;
                    String thumbnail = "";
                    int duration = 0;
                    float ratio = 0;
                    String cat = "";
                    String name = "";
                    List<User> participants = new ArrayList<>();
                    String vcard = "";

                    JSONObject contentJson = msgJson.optJSONObject("content");
                    // An entry without a "content" object is skipped entirely: it is neither
                    // stored nor returned.
                    if (contentJson != null) {
                        String json = contentJson.optString("content");
                        // Blank or whitespace-only "content" falls back to the "text" key, e.g.
                        // {"content":" ","text":"hi"} yields "hi".
                        if (json.equals("") || json.trim().length() == 0) {
                            json = contentJson.optString("text");
                        }
                        // Types with no case in the switch keep the text chosen above and the
                        // empty media defaults, as do types whose sub-object is missing.
                        Message.Type msgType = Message.Type.getType(msgJson.optInt("type"));
                        switch (msgType) {
                            case PHOTO:
                                JSONObject photo = contentJson.optJSONObject("photo");
                                if (photo != null) {
                                    filePath = photo.optString("filePath");
                                    ratio = (float) photo.optDouble("ratio", 0.0);
                                    thumbnail = photo.optString("thumbnail");
                                }
                                break;
                            case VIDEO:
                                JSONObject video = contentJson.optJSONObject("video");
                                if (video != null) {
                                    filePath = video.optString("filePath");
                                    ratio = (float) video.optDouble("ratio", 0.0);
                                    duration = video.optInt("duration");
                                    thumbnail = video.optString("thumbnail");
                                }
                                break;
                            case AUDIO:
                                JSONObject audio = contentJson.optJSONObject("audio");
                                if (audio != null) {
                                    filePath = audio.optString("filePath");
                                    duration = audio.optInt("duration");
                                }
                                break;
                            case FILE:
                                JSONObject file = contentJson.optJSONObject("file");
                                if (file != null) {
                                    filePath = file.optString("filePath");
                                    fileName = file.optString("filename");
                                    length = file.optLong("length");
                                }
                                break;
                            case LOCATION:
                                JSONObject location = contentJson.optJSONObject("location");
                                if (location != null) {
                                    lat = location.optDouble("lat");
                                    lon = location.optDouble("lon");
                                }
                                break;
                            case CONTACT:
                                JSONObject contact = contentJson.optJSONObject("contact");
                                if (contact != null) {
                                    vcard = contact.optString("vcard");
                                }
                                break;
                            case STICKER:
                                JSONObject sticker = contentJson.optJSONObject("sticker");
                                if (sticker != null) {
                                    cat = sticker.optString("category");
                                    name = sticker.optString("name");
                                }
                                break;
                            // For conversation, rating and notification types, the stored text
                            // becomes the serialized content object rather than the extracted
                            // string.
                            case CREATE_CONVERSATION:
                            case RENAME_CONVERSATION:
                                JSONArray participantArr = contentJson.optJSONArray("participants");
                                if (participantArr != null && participantArr.length() > 0) {
                                    for (int j = 0; j < participantArr.length(); j++) {
                                        String participant = participantArr.getString(j);
                                        participants.add(new User(participant));
                                    }
                                }
                                json = contentJson.toString();
                                break;
                            case RATING:
                            case NOTIFICATION:
                                json = contentJson.toString();
                                break;
                        }
                        // The flag is read from the event rather than from msgJson, so every
                        // message in this batch gets the same value; any nonzero deletedStatus
                        // marks it deleted.
                        boolean deletedByAdmin = event.getSafeInt("deletedStatus") != 0;

                        boolean exist = true;
                        // An already stored message is reused, so fields not set below keep their
                        // stored values, and exist picks update over insert at the end.
                        Message message = db.getMessage(convId, messageId, client.getUserId(), false);
                        if (message == null) {
                            message = new Message();
                            exist = false;
                        }
                        message.conversationId = convId;
                        message.localId = localDbId;
                        message.id = messageId;
                        message.setCreatedAt(created);
                        message.senderId = user;
                        JSONObject senderInfo = msgJson.optJSONObject("senderInfo");
                        if (senderInfo != null) {
                            // Name and avatar are only overwritten when the key is present, so a
                            // reply without them keeps what an existing stored message already
                            // had.
                            if (senderInfo.has("display_name")) {
                                message.senderName = senderInfo.optString("display_name");
                            }
                            if (senderInfo.has("avatar_url")) {
                                message.senderAvatar = senderInfo.optString("avatar_url");
                            }
                        }
                        message.sequence = msgSeqInt;
                        message.text = json;
                        message.type = msgType;
                        message.setLatitude(lat);
                        message.setLongitude(lon);
                        message.setFileUrl(filePath);
                        message.setThumbnailUrl(thumbnail);
                        message.setDuration(duration);
                        message.setImageRatio(ratio);
                        message.setContact(vcard);
                        message.setFileName(fileName);
                        message.setFileLength(length);
                        message.clientId = client.getUserId();
                        message.setStickerCategory(cat);
                        message.setStickerName(name);

                        // A message counts as outgoing when its sender id equals the signed-in
                        // user id. Its state then climbs from SENT through DELIVERED to READ as
                        // the other participants' sequences pass it.
                        boolean sending = user.equals(client.getUserId());
                        if (sending) {
                            message.msgType = Message.MsgType.SEND;
                            message.setState(Message.State.SENT);
                            // Example: with others' received sequence 10 and seen sequence 7, seq
                            // 12 stays SENT, seq 8 becomes DELIVERED, and seq 5 ends READ, because
                            // the READ check runs second and overrides DELIVERED.
                            if (msgSeqInt <= lastReceivedSeqOfOtherUsers) {
                                message.setState(Message.State.DELIVERED);
                            }
                            if (msgSeqInt <= lastSeenSeqOfOtherUsers) {
                                message.setState(Message.State.READ);
                            }
                        } else {
                            message.msgType = Message.MsgType.RECEIVE;
                            // Incoming messages start as DELIVERED and become READ when their
                            // sequence is at or below this user's last seen sequence.
                            message.setState(Message.State.DELIVERED);
                            if (msgSeqInt <= lastSeenSeqOfThisUser) {
                                message.setState(Message.State.READ);
                            }
                        }
                        JSONObject customData = contentJson.optJSONObject("metadata");
                        // Custom data is only replaced when "metadata" is present, so an existing
                        // message keeps its value otherwise.
                        if (customData != null) {
                            message.setCustomData(customData);
                        }
                        message.deleted = deletedByAdmin;

                        // Each message is written inside the loop, so entries stored before a
                        // later parse error stay in the database even though the callback then
                        // gets an error.
                        if (exist) {
                            db.updateMessageByMessageId(message);
                        } else {
                            db.insertMessage(message);
                        }
                        messages.add(message);
                    }
                }
                // Sorting ascending by creation time lets the backward scan below find the most
                // recent incoming message first.
                Collections.sort(messages, new MessageCreatedAtComparator());
                if (messages.size() > 0) {
                    Message lastMsg = null;
                    // Outgoing messages are skipped; if the batch holds none from others, lastMsg
                    // stays null and no report is sent.
                    for (int i = messages.size() - 1; i >= 0; i--) {
                        if (messages.get(i).getMsgType() == Message.MsgType.RECEIVE) {
                            lastMsg = messages.get(i);
                            break;
                        }
                    }
                    // report the newest incoming message only if it is past the stored received sequence
                    if (lastMsg != null && lastMsg.getSequence() > lastReceivedSeqOfThisUser) {
                        MilatroRequests.sendMessageReport(client, requestId, lastMsg, 1);
                    }
                }
                // The list can be empty if every entry lacked a content object, and onSuccess is
                // still called with it.
                if (callback != null) {
                    callback.onSuccess(messages);
                }
            } else {
                if (callback != null) {
                    // Code -3 marks an empty or missing message array here, the same code the
                    // catch block uses for parse failures.
                    callback.onError(new MilatroError(-3, "No message found."));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSONException from getInt, getString or getJSONObject ends up here. A missing
            // "r" or "requestId" leaves callback null, so nothing is reported.
            if (callback != null) {
                callback.onError(new MilatroError(-3, "Failed to load messages"));
            }
        }
    }
}
