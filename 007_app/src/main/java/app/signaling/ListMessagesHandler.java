/*
 * Turns a list-messages reply into Message objects for the callback that
 * client.callbacksByRequestId holds under the reply's requestId. When r is 0 and the listMsgs
 * array is not empty, each entry's common fields and the type-specific fields under its content
 * object are copied into a new Message. Each Message is marked SEND/SENT or RECEIVE/DELIVERED by
 * comparing its sender with the current user. An empty or missing array becomes error -100, and a
 * non-zero r becomes an error that carries the server's message text.
 */
package app.signaling;

import app.socket.SocketEvent;
import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ListMessagesHandler extends RequestHandler {
    @Override
    public final void handle(MilatroClient client, SocketEvent event) {
        event.parse();
        try {
            // Null data gives r = 0 and requestId 0, and a null callback is tolerated on every
            // path below.
            int r = (event.data != null) ? event.data.getInt("r") : 0;
            int requestId = (event.data != null) ? event.data.getInt("requestId") : 0;
            CallbackListener listener = client.callbacksByRequestId.get(requestId);
            if (r == 0) {
                JSONArray mListMsgs = (event.data != null) ? event.data.optJSONArray("listMsgs") : null;
                // A missing or empty array is an error, not an empty success, while a non-empty
                // array whose entries all lack content still yields onSuccess with an empty list.
                if (mListMsgs != null && mListMsgs.length() > 0) {
                    List<Message> list = new ArrayList<>();
                    for (int i = 0; i < mListMsgs.length(); i++) {
                        // Any JSONException in this loop jumps to the outer catch, so the callback
                        // receives neither onSuccess nor onError for the whole batch.
                        JSONObject mMessage = mListMsgs.getJSONObject(i);
                        // optString and optLong return an empty string or 0 for absent keys, so an
                        // entry missing these fields is still built with those defaults.
                        String convId = mMessage.optString("convId");
                        String localId = mMessage.optString("localDbId");
                        String id = mMessage.optString("id");
                        long createdAt = mMessage.optLong("created");
                        String fromId = mMessage.optString("user");
                        long seq = mMessage.optLong("seq");
                        // These are the defaults for every type-specific field; types with no case
                        // below, or cases whose sub-object is absent, keep these values.
                        double latitude = 0, longitude = 0;
                        String fileUrl = "";
                        String fileName = "";
                        long fileLength = 0;
                        String contact = "";
                        int duration = 0;
                        float imageRatio = 0;
                        String stickerCategory = "";
                        String stickerName = "";
                        String thumbnailUrl = "";
                        List<User> participants = new ArrayList<>();
                        String info = "";
                        JSONObject content = mMessage.optJSONObject("content");
                        // Entries without a content object are skipped and never reach the list.
                        if (content != null) {
                            // body starts as the plain text under content.content, and the
                            // structured types below replace it with the whole content JSON.
                            String body = content.optString("content", "");

                            // The type code is read from the entry itself, not from inside
                            // content.
                            Message.Type type = Message.Type.getType(mMessage.optInt("type"));
                            switch (type) {
                                case LOCATION:
                                    JSONObject mLocation = content.optJSONObject("location");
                                    if (mLocation != null) {
                                        latitude = mLocation.optDouble("lat");
                                        longitude = mLocation.optDouble("lon");
                                    }
                                    break;
                                case CONTACT:
                                    JSONObject mContact = content.optJSONObject("contact");
                                    if (mContact != null) {
                                        contact = mContact.optString("vcard");
                                    }
                                    break;
                                case PHOTO:
                                    JSONObject mPhoto = content.optJSONObject("photo");
                                    if (mPhoto != null) {
                                        thumbnailUrl = mPhoto.optString("thumbnail");
                                        fileUrl = mPhoto.optString("filePath");
                                        // optDouble yields NaN for a missing key, so a photo
                                        // object without ratio gives imageRatio Float.NaN rather
                                        // than 0, and the same holds for lat and lon above.
                                        imageRatio = (float) mPhoto.optDouble("ratio");
                                    }
                                    break;
                                case VIDEO:
                                    JSONObject mVideo = content.optJSONObject("video");
                                    if (mVideo != null) {
                                        thumbnailUrl = mVideo.optString("thumbnail");
                                        fileUrl = mVideo.optString("filePath");
                                        duration = mVideo.optInt("duration");
                                        imageRatio = (float) mVideo.optDouble("ratio");
                                    }
                                    break;
                                case AUDIO:
                                    JSONObject mAudio = content.optJSONObject("audio");
                                    if (mAudio != null) {
                                        fileUrl = mAudio.optString("filePath");
                                        duration = mAudio.optInt("duration");
                                    }
                                    break;
                                case FILE:
                                    JSONObject mFile = content.optJSONObject("file");
                                    if (mFile != null) {
                                        fileUrl = mFile.optString("filePath");
                                        fileName = mFile.optString("filename");
                                        fileLength = mFile.optLong("length");
                                    }
                                    break;
                                case STICKER:
                                    JSONObject mSticker = content.optJSONObject("sticker");
                                    if (mSticker != null) {
                                        stickerCategory = mSticker.optString("category");
                                        stickerName = mSticker.optString("name");
                                    }
                                    break;
                                case CREATE_CONVERSATION:
                                case RENAME_CONVERSATION:
                                    JSONArray mInfo = content.optJSONArray("participants");
                                    if (mInfo != null && mInfo.length() > 0) {
                                        for (int j = 0; j < mInfo.length(); j++) {
                                            // Each array element is read as a user id and wrapped
                                            // in a User that carries only that id.
                                            String userId = mInfo.getString(j);
                                            User user = new User(userId);
                                            participants.add(user);
                                        }
                                    }
                                    // For these system types the text becomes the serialized
                                    // content object, so the participant ids are still present
                                    // inside message.text.
                                    body = content.toString();

                                    break;
                                case RATING:
                                case NOTIFICATION:
                                    // Rating and notification entries also keep their whole
                                    // content JSON as text, with no type-specific fields set.
                                    body = content.toString();

                                    break;
                            }

                            // deletedStatus is read from the top-level event data, not from the
                            // entry, so every message in one reply gets the same deleted flag; any
                            // non-zero value counts as deleted.
                            int deletedStatus = (event.data != null) ? event.data.optInt("deletedStatus", 0) : 0;
                            boolean hasDeleted = deletedStatus != 0;

                            Message message = new Message();
                            message.conversationId = convId;
                            message.localId = localId;
                            message.id = id;
                            message.setCreatedAt(createdAt);
                            message.senderId = fromId;
                            // Sender name and avatar are set only when their keys are present, so
                            // absent keys leave whatever the Message constructor put there.
                            JSONObject mSenderInfo = mMessage.optJSONObject("senderInfo");
                            if (mSenderInfo != null) {
                                if (mSenderInfo.has("display_name"))
                                    message.senderName = mSenderInfo.optString("display_name");
                                if (mSenderInfo.has("avatar_url"))
                                    message.senderAvatar = mSenderInfo.optString("avatar_url");
                            }
                            message.sequence = seq;
                            message.text = body;
                            message.type = type;
                            message.setLatitude(latitude);
                            message.setLongitude(longitude);
                            message.setFileUrl(fileUrl);
                            message.setThumbnailUrl(thumbnailUrl);
                            message.setDuration(duration);
                            message.setImageRatio(imageRatio);
                            message.setContact(contact);
                            message.setFileName(fileName);
                            message.setFileLength(fileLength);
                            message.clientId = client.getUserId();
                            message.setStickerCategory(stickerCategory);
                            message.setStickerName(stickerName);
                            // fromId comes from optString, so it is never null and equals cannot
                            // throw; a match with the current user id makes the message outgoing
                            // and already SENT, and anything else makes it incoming and DELIVERED.
                            if (fromId.equals(client.getUserId())) {
                                message.msgType = Message.MsgType.SEND;
                                message.setState(Message.State.SENT);
                            } else {
                                message.msgType = Message.MsgType.RECEIVE;
                                message.setState(Message.State.DELIVERED);
                            }
                            // Custom data is attached only when content.metadata is a JSON object,
                            // because optJSONObject returns null for a string or an array.
                            JSONObject customData = content.optJSONObject("metadata");
                            if (customData != null) {
                                message.setCustomData(customData);
                            }
                            message.deleted = hasDeleted;
                            list.add(message);
                        }
                    }
                    if (listener != null) {
                        listener.onSuccess(list);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(new MilatroError(-100, "No message found."));
                    }
                }
            } else {
                if (listener != null) {
                    // The server's message text is forwarded with r as the error code, and the
                    // text Error is used when the message key is absent or data is null.
                    String msg = (event.data != null) ? event.data.optString("message", "Error") :
                            "Error";
                    listener.onError(new MilatroError(r, msg));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
