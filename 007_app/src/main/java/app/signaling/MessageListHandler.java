/*
 * Turns the server's reply to a message-list request into Message objects, stores each in the
 * local chat database, and passes the ordered list to the callback registered under the request
 * id. The work runs on client.executor. For each entry it reads the conversation's receive and
 * seen sequence numbers from the database and fills a Message from the JSON, reusing the stored
 * one when present. It then derives the message's delivery state from those numbers, writes it
 * back and collects it. A nonzero r, or a missing or empty msgs array, is reported to the callback
 * as an error instead.
 */
package app.signaling;

import chat.storage.ChatDatabase;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.listeners.CallbackListener;

import app.socket.SocketEvent;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageListHandler extends RequestHandler {
    @Override
    public void handle(final MilatroClient client, final SocketEvent event) {
        /**
         * Lấy danh sách tin nhắn
         */
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                event.parse();

                try {
                    int r = event.getSafeInt("r");
                    int requestId = event.getSafeInt("requestId");

                    // The callback is looked up by the request id echoed in the reply; when none
                    // is registered, the messages are still parsed and stored but no one is
                    // notified.
                    final CallbackListener callback = client.callbacksByRequestId.get(requestId);
                    if (r != 0) {
                        if (callback != null) {
                            String message = event.getString("message");
                            MilatroError error = new MilatroError(r, message);
                            callback.onError(error);
                        }
                        return;
                    }
                    JSONArray msgs = null;
                    try {
                        msgs = (JSONArray) event.get("msgs");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (msgs != null && msgs.length() > 0) {
                        ChatDatabase database = ChatDatabase.getInstance(client.context);
                        ArrayList<Message> messages = new ArrayList<>();
                        for (int i = 0; i < msgs.length(); i++) {
                            JSONObject msg = msgs.getJSONObject(i);

                            String convId = msg.optString("convId");

                            // The sequence markers default to 0 when the conversation is not
                            // stored locally, so an own message with seq above 0 stays SENT and a
                            // received one stays DELIVERED.
                            long otherLastReceivedSeq = 0;
                            long otherLastSeenSeq = 0;
                            long lastSeenSeq = 0;
                            Conversation conversation = database.getConversation(convId, client.getUserId());
                            if (conversation != null) {
                                otherLastReceivedSeq = database.getOtherLastReceivedSeq(convId, client.getUserId());
                                otherLastSeenSeq = database.getOtherLastSeenSeq(convId, client.getUserId());
                                lastSeenSeq = database.getLastSeenSeq(convId, client.getUserId());
                            }

                            // Fields read with opt getters come back as empty strings or 0 when
                            // missing rather than throwing, so a sparse entry still produces a
                            // message.
                            String localDbId = msg.optString("localDbId");
                            String messageId = msg.optString("id");
                            long serverCreatedAt = msg.optLong("created");
                            String senderId = msg.optString("user");
                            long seq = msg.optLong("seq");

                            // These defaults are what the message is saved with for any field the
                            // content does not supply.
                            String text = "";
                            int type = 0;
                            double latitude = 0;
                            double longitude = 0;
                            String url = "";
                            String fileName = "";
                            long fileLength = 0;
                            String thumbnail = "";
                            float ratio = 0;
                            int duration = 0;
                            String stickerName = "";
                            String stickerCategory = "";
                            String contact = "";

                            JSONObject content = msg.optJSONObject("content");
                            // Entries without a content object are skipped entirely: they are
                            // neither stored nor returned, so the result can be shorter than msgs.
                            if (content != null) {
                                text = content.optString("content");
                                // Text comes from content.content, falling back to content.text
                                // when the first is empty or only whitespace; for example, content
                                // "  " with text "hi" yields "hi".
                                if (text.equals("") || text.trim().length() == 0) {
                                    text = content.optString("text");
                                }

                                type = msg.optInt("type");
                                Message.Type msgType = Message.Type.getType(type);
                                // Only the audio, video, photo and file types read media fields,
                                // each from its own sub-object; any other type, or a missing
                                // sub-object, keeps the defaults.
                                switch (msgType) {
                                    case AUDIO:
                                        JSONObject audioObj = content.optJSONObject("audio");
                                        if (audioObj != null) {
                                            url = audioObj.optString("filePath");
                                            duration = audioObj.optInt("duration");
                                        }
                                        break;
                                    case VIDEO:
                                        JSONObject videoObj = content.optJSONObject("video");
                                        if (videoObj != null) {
                                            ratio = (float) videoObj.optDouble("ratio");
                                            url = videoObj.optString("filePath");
                                            duration = videoObj.optInt("duration");
                                            thumbnail = videoObj.optString("thumbnail");
                                        }
                                        break;
                                    case PHOTO:
                                        JSONObject photoObj = content.optJSONObject("photo");
                                        if (photoObj != null) {
                                            ratio = (float) photoObj.optDouble("ratio");
                                            url = photoObj.optString("filePath");
                                            thumbnail = photoObj.optString("thumbnail");
                                        }
                                        break;
                                    case FILE:
                                        JSONObject fileObj = content.optJSONObject("file");
                                        if (fileObj != null) {
                                            url = fileObj.optString("filePath");
                                            fileName = fileObj.optString("filename");
                                            fileLength = fileObj.optLong("length");
                                        }
                                        break;
                                }

                                // The deleted flag is read from the top level of the event, not
                                // from the entry, so it is the same for every message in the
                                // reply.
                                int deletedStatus = event.getSafeInt("deletedStatus");
                                boolean isDeleted = (deletedStatus != 0);

                                // isNew stays true when a stored message with this id exists, and
                                // that object is then updated in place. When none exists, a fresh
                                // Message is built and isNew becomes false, which routes it to
                                // insert below.
                                boolean isNew = true;
                                Message message = database.getMessage(convId, messageId, client.getUserId(), false);
                                if (message == null) {
                                    isNew = false;
                                    message = new Message();
                                }

                                message.conversationId = convId;
                                message.localId = localDbId;
                                message.id = messageId;
                                message.setCreatedAt(serverCreatedAt);
                                message.senderId = senderId;

                                JSONObject senderInfo = msg.optJSONObject("senderInfo");
                                if (senderInfo != null) {
                                    // Sender name and avatar are overwritten only when their keys
                                    // are present, so otherwise a reused stored message keeps its
                                    // previous values.
                                    if (senderInfo.has("display_name")) {
                                        String senderName = senderInfo.optString("display_name");
                                        message.senderName = senderName;
                                    }

                                    if (senderInfo.has("avatar_url")) {
                                        String senderAvatar = senderInfo.optString("avatar_url");
                                        message.senderAvatar = senderAvatar;
                                    }
                                }

                                message.sequence = seq;

                                message.text = text;
                                message.type = msgType;
                                message.setLatitude(latitude);
                                message.setLongitude(longitude);
                                message.setFileUrl(url);
                                message.setThumbnailUrl(thumbnail);
                                message.setDuration(duration);
                                message.setImageRatio(ratio);
                                message.setContact(contact);
                                message.setFileName(fileName);
                                message.setFileLength(fileLength);
                                message.clientId = client.getUserId();
                                message.setStickerCategory(stickerCategory);
                                message.setStickerName(stickerName);

                                // Ownership is decided by comparing the sender with the current
                                // user id. Later checks overwrite earlier ones, so the highest
                                // level reached wins. For example, an own message with seq 10,
                                // other-received 12 and other-seen 8 ends DELIVERED, while with
                                // other-seen 10 it ends READ.
                                boolean isSend = senderId.equals(client.getUserId());
                                if (isSend) {
                                    message.msgType = Message.MsgType.SEND;
                                    message.setState(Message.State.SENT);
                                    if (seq <= otherLastReceivedSeq) {
                                        message.setState(Message.State.DELIVERED);
                                    }
                                    if (seq <= otherLastSeenSeq) {
                                        message.setState(Message.State.READ);
                                    }
                                } else {
                                    // A received message is DELIVERED, or READ once seq is at or
                                    // below this user's last seen sequence. A missing seq reads as
                                    // 0 and so counts as READ whenever lastSeenSeq is 0 or more.
                                    message.msgType = Message.MsgType.RECEIVE;
                                    message.setState(Message.State.DELIVERED);
                                    if (seq <= lastSeenSeq) {
                                        message.setState(Message.State.READ);
                                    }
                                }

                                // Metadata is set only when present, so a reused stored message
                                // keeps any custom data it already had.
                                JSONObject metadata = content.optJSONObject("metadata");
                                if (metadata != null) {
                                    message.setCustomData(metadata);
                                }

                                message.deleted = isDeleted;
                                // When isNew is true the row already exists and is updated by
                                // message id; otherwise the message is inserted.
                                if (isNew) {
                                    database.updateMessageByMessageId(message);
                                } else {
                                    database.insertMessage(message);
                                }

                                messages.add(message);
                            }
                        }

                        /**
                         * Sắp xếp lại danh sách tin nhắn
                         */
                        Collections.sort(messages, new MessageCreatedAtComparator());

                        // Messages are handed over only after every entry is stored and the list
                        // has been ordered with MessageCreatedAtComparator. A JSONException midway
                        // leaves the earlier entries stored but calls no callback.
                        if (callback != null) {
                            callback.onSuccess(messages);
                        }
                    } else if (callback != null) {
                        // The -3 code is reported both for a missing msgs field and for an empty
                        // array.
                        MilatroError error = new MilatroError(-3, "No message found.");
                        callback.onError(error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
