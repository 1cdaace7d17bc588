/*
 * Models one chat conversation for the signed-in account and carries its operations: metadata, the
 * participant list and a last-message summary live in public mutable fields, and methods act on
 * them through the client's executor, local database and socket. Nearly every network call takes
 * the next number from the shared counter in SdkState under counterLock, and stores the caller's
 * listener or callback under that number. It then sends a SocketEvent or a MilatroRequests call
 * that carries the same number. sendMessage, delete, deleteMessages and getLocalMessages do their
 * work on the client's executor, and the other methods run on the caller's thread. Before anything
 * goes over the network, sendMessage prepares the message on the device, stores it, and rewrites
 * this conversation's summary row in the database.
 */
package com.milatro.messaging;

import app.signal.ErrorNotifier;
import app.state.RequestFields;
import app.state.SdkState;
import app.state.MilatroRequests;

import chat.storage.ChatDatabase;
import app.signaling.MessageCreatedAtComparator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;

import com.milatro.MilatroClient;
import com.milatro.common.FileUploadTask;
import com.milatro.common.MessageUtils;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import app.text.StringBuilders;

import app.dispatch.MessageChannel;

import app.socket.RequestType;
import app.socket.SocketEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are mutated in place: sendMessage overwrites the summary fields and text, and
 * updateConversation overwrites name. For Java serialization to succeed, every non-transient field
 * must itself be serializable, including the User elements of participants.
 */
public class Conversation implements Serializable, MilatroObject {

    /**
     * sendMessage copies localId into the message's conversationLocalId, and copies conversationId
     * into its conversationId.
     */
    public String localId;
    public String conversationId;
    /**
     * Used as the user_id value in every messages and conversations query here, so that local rows
     * are scoped to one account.
     */
    public String clientId;
    public String name;
    public List<User> participants;
    public boolean distinct;
    public boolean group;
    public long updateAt;
    public long createAt;
    public String lastMsgSender;
    public String lastMsgSenderName;
    public String lastMsgSenderAvatar;
    public Message.Type lastMsgType;
    public int totalUnread;
    public String text;
    public String creator;
    public Message.State lastMsgState;
    public long lastTimeNewMsg;
    public String lastMsgId;
    public String lastMsg;
    /**
     * Written unchanged into last_msg_seq_received when sendMessage rewrites the summary row.
     */
    public long lastMsgSeqReceived;
    public String pinnedMsgId;
    public String oaId;
    public String customData;

    /**
     * Lower bound for the sequence that delete sends for a one-to-one conversation; the larger of
     * this and the newest local sequence is used.
     */
    public long seqFloor;

    public State state;
    public Type type;
    public int version;
    public ChannelType channelType;
    public boolean ended;

    public Conversation() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * When participants is null this returns a fresh empty list that is not stored, so adding to
     * it does not change the conversation; use addParticipant instead.
     */
    public List<User> getParticipants() {
        return participants == null ? new ArrayList<User>() : participants;
    }

    /**
     * Creates the list lazily on first add, so a null participants field becomes a one-element
     * list.
     */
    public void addParticipant(User user) {
        if (participants == null) {
            participants = new ArrayList<>();
        }
        participants.add(user);
    }

    public boolean isDistinct() {
        return distinct;
    }

    public boolean isGroup() {
        return group;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public long getCreateAt() {
        return createAt;
    }

    public String getId() {
        return conversationId;
    }

    public String getLocalId() {
        return localId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getLastMsgSender() {
        return lastMsgSender;
    }

    public String getLastMsgSenderName() {
        return lastMsgSenderName;
    }

    public String getLastMsgSenderAvatar() {
        return lastMsgSenderAvatar;
    }

    public String getText() {
        return text;
    }

    public long getLastTimeNewMsg() {
        return lastTimeNewMsg;
    }

    public Message.Type getLastMsgType() {
        return lastMsgType;
    }

    public int getTotalUnread() {
        return totalUnread;
    }

    public String getCreator() {
        return creator;
    }

    public Message.State getLastMsgState() {
        return lastMsgState;
    }

    public State getState() {
        return state;
    }

    public Type getType() {
        return type;
    }

    public String getLastMsgId() {
        return lastMsgId;
    }

    public String getLastMsg() {
        return lastMsg;
    }

    public long getLastMsgSeqReceived() {
        return lastMsgSeqReceived;
    }

    public String getPinnedMsgId() {
        return pinnedMsgId;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public boolean isEnded() {
        return ended;
    }

    public String getOaId() {
        return oaId;
    }

    public String getCustomData() {
        return customData;
    }

    /**
     * Numeric codes for whether the account is still in the conversation, held as short.
     */
    public enum State {
        DEFAULT(0), LEFT(1);

        private final short value;

        State(int value) {
            this.value = (short) value;
        }

        /**
         * Only 1 maps to LEFT; every other input, including negatives or unknown codes such as 7,
         * falls back to DEFAULT.
         */
        public static State getState(int value) {
            switch (value) {
                case 1:
                    return LEFT;
                default:
                    return DEFAULT;
            }
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Same coding scheme as State: 1 is SUPPORT and any other value is DEFAULT.
     */
    public enum Type {
        DEFAULT(0), SUPPORT(1);

        private final short value;

        Type(int value) {
            this.value = (short) value;
        }

        public static Type getType(int value) {
            switch (value) {
                case 1:
                    return SUPPORT;
                default:
                    return DEFAULT;
            }
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Codes 0 to 3 identify the channel. transferTo accepts every value except NORMAL.
     */
    public enum ChannelType {
        NORMAL(0), LIVECHAT(1), FACEBOOK(2), ZALO(3);

        private final short value;

        ChannelType(int value) {
            this.value = (short) value;
        }

        /**
         * Unknown codes fall back to NORMAL, so an input of 5 yields NORMAL, and transferTo would
         * then refuse the conversation.
         */
        public static ChannelType getType(int value) {
            switch (value) {
                case 1:
                    return LIVECHAT;
                case 2:
                    return FACEBOOK;
                case 3:
                    return ZALO;
                default:
                    return NORMAL;
            }
        }

        /**
         * Value is narrowed to short in the constructor; callers that need an int or a database
         * value receive the short.
         */
        public short getValue() {
            return value;
        }
    }

    /**
     * Runs asynchronously on the client executor; the result reaches listener either directly
     * (group case) or through the status listener registered under a request id (one-to-one case).
     * Throws synchronously only when the client is null.
     */
    public void delete(final MilatroClient milatroClient, final StatusListener listener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        milatroClient.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Group conversations are handled purely locally: no server request is made in
                // this branch.
                if (group) {
                    // Collects participant ids so the current user's membership can be checked.
                    List<String> userIds = new ArrayList<>();
                    for (User user : participants) {
                        userIds.add(user.getUserId());
                    }
                    // A group can only be deleted after the current user has left it; while their
                    // id is still in participants the listener gets error -3 and nothing is
                    // removed.
                    if (userIds.contains(milatroClient.getUserId())) {
                        {
                            if (listener != null) {
                                ErrorNotifier.notifyError(-3, "Delete conversation failed. The conversation is group and " +
                                        "User has not yet left the room.", listener);
                            }
                        }
                    } else {
                        // Removes the local row for this conversation and account, then emits a
                        // DELETE change event carrying this instance, and only then reports
                        // success.
                        ChatDatabase.getInstance(milatroClient.context).deleteConversation(conversationId, milatroClient.getUserId());
                        ChangeEventListener changeEventListener = milatroClient.changeEventListener;
                        if (changeEventListener != null) {
                            changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, Conversation.this));
                        }
                        {
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        }
                    }

                } else {
                    // One-to-one branch: asks the server to delete up to a sequence number, and
                    // leaves the local database untouched here.
                    ChatDatabase database = ChatDatabase.getInstance(milatroClient.context);
                    long seqFloor = 0L;
                    // Reads the highest sequence stored locally for this conversation and account;
                    // seqFloor stays 0 when there are no rows or the cursor is null.
                    Cursor cursor = database.readDb.rawQuery("SELECT sequence FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY sequence DESC LIMIT 1",
                            new String[]{conversationId, clientId});
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            seqFloor = cursor.getLong(0);
                        }
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    // Takes the larger of the two values. For example, a newest local sequence of
                    // 42 with field seqFloor 50 sends 50, and a local 60 sends 60.
                    seqFloor = seqFloor < Conversation.this.seqFloor ? Conversation.this.seqFloor : seqFloor;
                    int requestId;
                    // The counter is shared across all requests in the process, so incrementing
                    // and reading it under the lock gives each request a distinct id.
                    synchronized (SdkState.counterLock) {
                        SdkState.requestCounter++;
                        requestId = SdkState.requestCounter;
                    }
                    // The listener is stored even when it is null, keyed by the same id that goes
                    // into the request.
                    SdkState.statusListeners.put(requestId, listener);
                    SocketEvent request = new SocketEvent(RequestType.CHAT_DELETE_CONVERSATION);
                    request.put("requestId", Integer.valueOf(requestId));
                    request.put("seq", Long.valueOf(seqFloor));
                    request.put("convId", conversationId);
                    MessageChannel channel = milatroClient.socket;
                    // When the client has no socket, the request is not sent and listener is not
                    // called from here.
                    if (channel != null) {
                        channel.enqueue(request);
                    }
                }


            }
        });
    }

    /**
     * Fills in the message's identity and sender, prepares any media file on the device, stores
     * the message, and updates this conversation's summary. It then either uploads the attachment
     * or sends the message directly. All of this happens on the client executor, in that order.
     */
    public void sendMessage(final MilatroClient milatroClient, final Message msg, final StatusListener listener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        milatroClient.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Ties the message to this conversation by both server id and local id before it
                // is stored.
                msg.clientId = clientId;
                msg.conversationId = conversationId;
                msg.conversationLocalId = localId;
                msg.setState(Message.State.SENDING);
                // Local id is the device id, then "-message-", then the current time in
                // milliseconds.
                msg.localId = milatroClient.deviceId + "-message-" + System.currentTimeMillis();
                msg.senderId = milatroClient.getUserId();
                // The sender's display name and avatar are copied from the client's user record
                // for the current user id.
                User sender = milatroClient.getUser(milatroClient.getUserId());
                msg.senderName = sender.getName();
                msg.senderAvatar = sender.getAvatarUrl();
                // createAt and createdAt both start from the same clock reading; the summary's
                // updateAt is later taken from createdAt.
                msg.createAt = System.currentTimeMillis();
                msg.setCreatedAt(msg.createAt);
                // Starts from the message text. The switch below replaces it with a fixed label
                // for media types, or with the file name for files, and the result becomes both
                // this conversation's text and the message's text.
                text = msg.getText();
                switch (msg.getType()) {
                    case LOCATION:
                        text = "Location";
                        break;
                    case CONTACT:
                        text = "Contact";
                        break;
                    // A photo file is downscaled, rotated upright and re-saved as JPEG in place
                    // before its ratio and thumbnail are computed.
                    case PHOTO:
                        text = "Photo";
                        if (msg.getFilePath() != null && msg.getFilePath().length() > 0) {
                            String path = msg.getFilePath();

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // With inJustDecodeBounds set, decodeFile only fills outWidth and
                            // outHeight and returns no pixels, so the size can be read without
                            // loading the image.
                            options.inJustDecodeBounds = true;
                            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                            int imageHeight = options.outHeight;
                            int imageWidth = options.outWidth;

                            // Caps the longer side at 1280 and keeps the ratio. For example,
                            // 4000x3000 gives ratio 1.333, so the result is 1280x960. A 3000x4000
                            // image gives ratio 0.75, so height is 1280 and width is
                            // (int)(0.75*1280) = 960. Images within 1280 on both sides keep their
                            // size.
                            if (imageWidth > 1280 || imageHeight > 1280) {
                                int maxSize = 1280;
                                float aspectRatio = (float) imageWidth / imageHeight;
                                if (imageWidth > imageHeight) {
                                    imageWidth = maxSize;
                                    imageHeight = (int) (maxSize / aspectRatio);
                                } else {
                                    imageHeight = maxSize;
                                    imageWidth = (int) (aspectRatio * maxSize);
                                }
                            }
                            // Full decode of the pixels. If decoding returns null, no scaled copy
                            // is made, and the file is not rewritten below.
                            bitmap = BitmapFactory.decodeFile(path);
                            if (bitmap != null) {
                                // Scales to the target computed above, with filtering; when no cap
                                // applied, the target equals the original size.
                                bitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, true);
                            }

                            try {
                                // The orientation tag defaults to 0 when absent, and 0 matches no
                                // case below, so the bitmap is left as decoded.
                                ExifInterface exif = new ExifInterface(path);
                                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                                Matrix matrix = new Matrix();
                                Bitmap rotatedBitmap = null;
                                // Each non-normal case builds a matrix (mirror variants pair a
                                // rotation with postScale(-1, 1)), creates a transformed copy and
                                // recycles the previous bitmap, so only one full-size bitmap is
                                // held afterwards.
                                switch (orientation) {
                                    case ExifInterface.ORIENTATION_NORMAL:
                                        break;
                                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                                        matrix.setScale(-1, 1);
                                        rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                        bitmap.recycle();
                                        bitmap = rotatedBitmap;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_180:
                                        matrix.setRotate(180);
                                        rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                        bitmap.recycle();
                                        bitmap = rotatedBitmap;
                                        break;
                                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                                        matrix.setRotate(180);
                                        matrix.postScale(-1, 1);
                                        rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                        bitmap.recycle();
                                        bitmap = rotatedBitmap;
                                        break;
                                    case ExifInterface.ORIENTATION_TRANSPOSE:
                                        matrix.setRotate(90);
                                        matrix.postScale(-1, 1);
                                        rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                        bitmap.recycle();
                                        bitmap = rotatedBitmap;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_90:
                                        matrix.setRotate(90);
                                        rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                        bitmap.recycle();
                                        bitmap = rotatedBitmap;
                                        break;
                                    case ExifInterface.ORIENTATION_TRANSVERSE:
                                        matrix.setRotate(-90);
                                        matrix.postScale(-1, 1);
                                        rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                        bitmap.recycle();
                                        bitmap = rotatedBitmap;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_270:
                                        matrix.setRotate(-90);
                                        rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                        bitmap.recycle();
                                        bitmap = rotatedBitmap;
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Bitmap bitmapFinal = bitmap;
                            FileOutputStream out = null;
                            try {
                                if (bitmapFinal != null) {
                                    // Overwrites the caller's file at path with a JPEG at quality
                                    // 75, so the rotation is now part of the pixels, and the
                                    // original file content is replaced.
                                    out = new FileOutputStream(path);
                                    bitmapFinal.compress(Bitmap.CompressFormat.JPEG, 75, out);
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } finally {
                                // The stream is closed in finally so the file handle is released
                                // even when compress or open fails.
                                try {
                                    if (out != null) {
                                        out.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Ratio and thumbnail are read from the rewritten file, so they
                            // reflect the scaled, upright image.
                            msg.setImageRatio(MessageUtils.getImageAspectRatio(msg.getFilePath()));
                            msg.thumbnail = MessageUtils.createThumbnail(msg.getFilePath(), Message.Type.PHOTO);
                            // This break leaves the switch after processing a photo file; the
                            // break below covers a photo message without a file path.
                            break;
                        }
                        break;
                    case VIDEO:
                        text = "Video";
                        if (msg.getFilePath() != null && msg.getFilePath().length() > 0) {
                            // The thumbnail must be created first, because the aspect ratio is
                            // measured from the thumbnail rather than the video file.
                            msg.thumbnail = MessageUtils.createThumbnail(msg.getFilePath(), Message.Type.VIDEO);
                            msg.setImageRatio(MessageUtils.getImageAspectRatio(msg.getThumbnail()));
                        }
                        break;
                    case AUDIO:
                        text = "Audio";
                        break;
                    case STICKER:
                        text = "Sticker";
                        break;
                    // When there is no path, text keeps the message's own text. This case is last
                    // in the switch, so it needs no break.
                    case FILE:
                        if (msg.getFilePath() != null && msg.getFilePath().length() > 0) {
                            // Takes the segment after the last "/", so "/sdcard/docs/report.pdf"
                            // yields "report.pdf"; a path without "/" is used whole.
                            String fileName = msg.getFilePath().split("/")[msg.getFilePath().split("/").length - 1];
                            text = fileName;
                            msg.setFileName(fileName);
                            // Size in bytes from File.length, which is 0 when the file does not
                            // exist.
                            msg.setFileLength(new File(msg.getFilePath()).length());
                        }
                }
                // For photos, videos, audio, stickers, locations and contacts, this replaces the
                // message's own text with the label chosen above.
                msg.text = text;
                // The message is stored and announced as an INSERT change while still in SENDING
                // state, before any network work starts.
                ChatDatabase.getInstance(milatroClient.context).insertMessage(msg);
                ChangeEventListener changeEventListener = milatroClient.changeEventListener;
                if (changeEventListener != null) {
                    changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, msg));
                }
                // Summary fields on this instance now describe the new message; lastMsg,
                // lastMsgSeqReceived and pinnedMsgId keep their existing values.
                lastMsgType = msg.getType();
                lastMsgSender = msg.getSenderId();
                lastMsgSenderName = msg.getSenderName();
                lastMsgSenderAvatar = msg.getSenderAvatar();
                updateAt = msg.getCreatedAt();
                lastTimeNewMsg = updateAt;
                lastMsgState = Message.State.SENDING;
                ChatDatabase database = ChatDatabase.getInstance(milatroClient.context);
                // Writes the summary into the conversations row. The type and state are stored as
                // their short codes, and getLastMsgState() is the SENDING set just above.
                ContentValues values = new ContentValues();
                values.put("last_update_time", Long.valueOf(getUpdateAt()));
                values.put("last_message_text", getText());
                values.put("last_sender_id", getLastMsgSender());
                values.put("last_sender_name", getLastMsgSenderName());
                values.put("last_sender_avatar", getLastMsgSenderAvatar());
                values.put("last_message_type", Short.valueOf(getLastMsgType().getValue()));
                values.put("last_message_state", Short.valueOf(getLastMsgState().getValue()));
                values.put("last_time_new_message", Long.valueOf(getLastTimeNewMsg()));
                values.put("last_message", getLastMsg());
                values.put("last_msg_seq_received", Long.valueOf(getLastMsgSeqReceived()));
                values.put("pinned_msg_id", getPinnedMsgId());
                // Only updates an existing row matched by conversation id and account. If no row
                // matches, nothing is written and no row is created.
                database.writeDb.update("conversations", values, "conversation_id = ? AND user_id = ?",
                        new String[]{String.valueOf(getId()), clientId});
                int requestId;
                synchronized (SdkState.counterLock) {
                    SdkState.requestCounter++;
                    requestId = SdkState.requestCounter;
                }
                // Registered before sending, so the id passed to the upload task or to
                // sendChatMessage already has its listener.
                SdkState.statusListeners.put(requestId, listener);
                // Attachment types without a usable file URL (null, or blank after trim) must be
                // uploaded first; messages that already have a URL, and all other types, are sent
                // directly.
                if ((msg.getType() == Message.Type.PHOTO || msg.getType() == Message.Type.AUDIO
                        || msg.getType() == Message.Type.VIDEO || msg.getType() == Message.Type.FILE)
                        && (msg.getFileUrl() == null || msg.getFileUrl().trim().length() <= 0)) {
                    AsyncTask<Message, ?, ?> asyncTask = new FileUploadTask(milatroClient, requestId, msg);
                    // On Honeycomb and later, the task runs on the thread pool executor so it does
                    // not wait behind other AsyncTasks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        asyncTask.execute();
                    }
                } else {
                    MilatroRequests.sendChatMessage(milatroClient, requestId, msg);
                }
            }
        });
    }

    /**
     * Reads up to count cached messages for this conversation and account. The work runs on the
     * client executor, and the callback is invoked on that executor's thread.
     */
    public void getLocalMessages(final MilatroClient milatroClient, final int count, final CallbackListener<List<Message>> callback) {
        milatroClient.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (milatroClient != null) {
                    ChatDatabase database = ChatDatabase.getInstance(milatroClient.context);
                    List<Message> messages = new ArrayList<>();
                    // Takes the newest count rows by server creation time for this conversation
                    // and clientId, and then sorts them with MessageCreatedAtComparator.
                    Cursor cursor = database.readDb.rawQuery("SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT ?",
                            new String[]{conversationId, clientId, String.valueOf(count)});
                    // Columns are read by position from SELECT *, so these indexes must match the
                    // column order of the messages table.
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            Message message = new Message();
                            // column 0 (row id) is read but not used
                            cursor.getInt(0);
                            message.id = cursor.getString(1);
                            message.localId = cursor.getString(2);
                            message.conversationLocalId = cursor.getString(3);
                            message.conversationId = cursor.getString(4);
                            message.senderId = cursor.getString(5);
                            message.createAt = cursor.getLong(6);
                            message.setCreatedAt(cursor.getLong(7));
                            message.updateAt = cursor.getLong(8);
                            // State, type and msgType are stored as numeric codes and mapped back
                            // through each enum's lookup.
                            message.setState(Message.State.getState(cursor.getInt(9)));
                            message.type = Message.Type.getType(cursor.getInt(10));
                            message.setFilePath(cursor.getString(11));
                            message.thumbnail = cursor.getString(12);
                            message.setLatitude(cursor.getDouble(13));
                            message.setLongitude(cursor.getDouble(14));
                            message.setAddress(cursor.getString(15));
                            message.sequence = cursor.getLong(16);
                            message.msgType = Message.MsgType.getType(cursor.getInt(17));
                            message.text = cursor.getString(18);
                            message.setFileUrl(cursor.getString(19));
                            message.setThumbnailUrl(cursor.getString(20));
                            message.setDuration(cursor.getInt(21));
                            message.setImageRatio(cursor.getFloat(22));
                            message.setContact(cursor.getString(23));
                            message.setFileName(cursor.getString(24));
                            message.setFileLength(cursor.getLong(25));
                            message.clientId = cursor.getString(26);
                            message.setStickerCategory(cursor.getString(27));
                            message.setStickerName(cursor.getString(28));
                            // Custom data is kept as JSON text. A null value leaves it unset, and
                            // text that fails to parse is logged and also left unset.
                            String customDataJson = cursor.getString(29);
                            if (customDataJson != null) {
                                try {
                                    message.setCustomData(new JSONObject(customDataJson));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Only the stored value 1 means deleted; any other value, including 0,
                            // reads as not deleted.
                            message.deleted = cursor.getInt(30) == 1;
                            message.senderName = cursor.getString(31);
                            message.senderAvatar = cursor.getString(32);
                            messages.add(message);
                        } while (cursor.moveToNext());
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    // The rows arrive newest first by server time and are then reordered by
                    // MessageCreatedAtComparator before delivery.
                    Collections.sort(messages, new MessageCreatedAtComparator());
                    // An empty result, whether from a null cursor or from no rows, is reported as
                    // error -3 rather than as an empty list.
                    if (messages.size() > 0) {
                        if (callback != null) {
                            callback.onSuccess(messages);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(new MilatroError(-3, "No message found."));
                        }
                    }
                    return;
                }
                // Reached only when the client is null; the exception is thrown on the executor
                // thread, not to the caller.
                throw new MilatroException("MilatroClient is not initialized");
            }
        });
    }

    /**
     * Asks the server for the newest count messages, across the full sequence range 0 to
     * Long.MAX_VALUE, in descending order, with both optional flags off and reverse false.
     */
    public void getLastMessages(MilatroClient milatroClient, int count, CallbackListener<List<Message>> callback) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.counterLock) {
            SdkState.requestCounter++;
            requestId = SdkState.requestCounter;
        }
        // The callback is stored under the same id that is passed to loadChatMessages.
        milatroClient.callbacksByRequestId.put(requestId, callback);
        MilatroRequests.loadChatMessages(requestId, milatroClient, conversationId, 0L, Long.MAX_VALUE, count, "DESC", 0, 0, false);
    }

    /**
     * Same request as the shorter overload, but with each boolean flag sent as 1 or 0 and reverse
     * passed through.
     */
    public void getLastMessages(MilatroClient milatroClient, int count, boolean isOrderByServerTime, boolean msgGroupId, boolean reverse, CallbackListener<List<Message>> callback) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.counterLock) {
            SdkState.requestCounter++;
            requestId = SdkState.requestCounter;
        }
        milatroClient.callbacksByRequestId.put(requestId, callback);
        MilatroRequests.loadChatMessages(requestId, milatroClient, conversationId, 0L, Long.MAX_VALUE, count, "DESC", isOrderByServerTime ? 1 : 0, msgGroupId ? 1 : 0, reverse);
    }

    /**
     * Asks for count messages from seq upward, in ascending order, with the upper bound left at
     * Long.MAX_VALUE.
     */
    public void getMessagesAfter(MilatroClient milatroClient, long seq, int count, CallbackListener<List<Message>> callback) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.counterLock) {
            SdkState.requestCounter++;
            requestId = SdkState.requestCounter;
        }
        milatroClient.callbacksByRequestId.put(requestId, callback);
        MilatroRequests.loadChatMessages(requestId, milatroClient, conversationId, seq, Long.MAX_VALUE, count, "ASC", 0, 0, false);
    }

    /**
     * Flagged variant of getMessagesAfter; true becomes 1 and false becomes 0.
     */
    public void getMessagesAfter(MilatroClient milatroClient, long seq, int count, boolean isOrderByServerTime, boolean msgGroupId, boolean reverse, CallbackListener<List<Message>> callback) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.counterLock) {
            SdkState.requestCounter++;
            requestId = SdkState.requestCounter;
        }
        milatroClient.callbacksByRequestId.put(requestId, callback);
        MilatroRequests.loadChatMessages(requestId, milatroClient, conversationId, seq, Long.MAX_VALUE, count, "ASC", isOrderByServerTime ? 1 : 0, msgGroupId ? 1 : 0, reverse);
    }

    /**
     * Asks for count messages from seq downward, in descending order, with 0 as the lower bound.
     */
    public void getMessagesBefore(MilatroClient milatroClient, long seq, int count, CallbackListener<List<Message>> callback) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.counterLock) {
            SdkState.requestCounter++;
            requestId = SdkState.requestCounter;
        }
        milatroClient.callbacksByRequestId.put(requestId, callback);
        MilatroRequests.loadChatMessages(requestId, milatroClient, conversationId, 0L, seq, count, "DESC", 0, 0, false);
    }

    /**
     * Flagged variant of getMessagesBefore, mapping each boolean to 1 or 0 as in the other
     * overloads.
     */
    public void getMessagesBefore(MilatroClient milatroClient, long seq, int count, boolean isOrderByServerTime, boolean msgGroupId, boolean reverse, CallbackListener<List<Message>> callback) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.counterLock) {
            SdkState.requestCounter++;
            requestId = SdkState.requestCounter;
        }
        milatroClient.callbacksByRequestId.put(requestId, callback);
        MilatroRequests.loadChatMessages(requestId, milatroClient, conversationId, 0L, seq, count, "DESC", isOrderByServerTime ? 1 : 0, msgGroupId ? 1 : 0, reverse);
    }

    /**
     * Runs synchronously on the calling thread and reads only the local database, scoped by
     * clientId; no client or network is involved.
     */
    public Message getLastMessage(Context context) {
        return ChatDatabase.getInstance(context).getLatestMessage(conversationId, clientId);
    }

    /**
     * Sends the ids of the given users as a JSON array; the callback receives the server's answer
     * through the registered request id.
     */
    public void addParticipants(MilatroClient milatroClient, List<User> users, CallbackListener<List<User>> callback) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.counterLock) {
            SdkState.requestCounter++;
            requestId = SdkState.requestCounter;
        }
        milatroClient.callbacksByRequestId.put(requestId, callback);
        SocketEvent request = new SocketEvent(RequestType.ADD_PARTICIPANTS);
        request.put("requestId", Integer.valueOf(requestId));
        request.put("convId", conversationId);
        JSONArray userIds = new JSONArray();
        // Only user ids are sent, in list order; an empty list sends an empty array.
        for (int index = 0; index < users.size(); index++) {
            userIds.put(users.get(index).getUserId());
        }
        request.put("userIds", userIds);
        MessageChannel channel = milatroClient.socket;
        if (channel != null) {
            channel.enqueue(request);
        }
    }

    /**
     * Mirror of addParticipants using the REMOVE_PARTICIPANTS request type, with the same id array
     * and callback registration.
     */
    public void removeParticipants(MilatroClient milatroClient, List<User> users, CallbackListener<List<User>> callback) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.counterLock) {
            SdkState.requestCounter++;
            requestId = SdkState.requestCounter;
        }
        milatroClient.callbacksByRequestId.put(requestId, callback);
        SocketEvent request = new SocketEvent(RequestType.REMOVE_PARTICIPANTS);
        request.put("requestId", Integer.valueOf(requestId));
        request.put("convId", conversationId);
        JSONArray userIds = new JSONArray();
        for (int index = 0; index < users.size(); index++) {
            userIds.put(users.get(index).getUserId());
        }
        request.put("userIds", userIds);
        MessageChannel channel = milatroClient.socket;
        if (channel != null) {
            channel.enqueue(request);
        }
    }

    /**
     * Runs on the client executor. It sends the server ids of the given messages, and does not
     * change the local database here.
     */
    public void deleteMessages(final MilatroClient milatroClient, final List<Message> messages, final StatusListener listener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        milatroClient.executor.execute(new Runnable() {
            @Override
            public void run() {
                int requestId;
                synchronized (SdkState.counterLock) {
                    SdkState.requestCounter++;
                    requestId = SdkState.requestCounter;
                }
                SdkState.statusListeners.put(requestId, listener);
                SocketEvent request = new SocketEvent(RequestType.DELETE_MESSAGES);
                request.put("requestId", Integer.valueOf(requestId));
                request.put("convId", conversationId);
                JSONArray messageIds = new JSONArray();
                for (int index = 0; index < messages.size(); index++) {
                    // Uses getId, the server id, so messages that only have a local id contribute
                    // that getter's value as-is.
                    messageIds.put(messages.get(index).getId());
                }
                request.put("messageIds", messageIds);
                MessageChannel channel = milatroClient.socket;
                if (channel != null) {
                    channel.enqueue(request);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread. The local name is changed before any server reply, and this
     * instance is stored under the request id alongside the listener.
     */
    public void updateConversation(MilatroClient milatroClient, String name, String avatar, StatusListener listener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.counterLock) {
            SdkState.requestCounter++;
            requestId = SdkState.requestCounter;
        }
        SdkState.statusListeners.put(requestId, listener);
        // setName runs even when name is null, which clears the local name even though no
        // groupName is sent.
        this.setName(name);
        SdkState.objects.put(requestId, this);
        SocketEvent request = new SocketEvent(RequestType.UPDATE_CONVERSATION);
        // The helper receives the request id, the key names "requestId" and "convId", and this
        // conversation's id.
        RequestFields.addRequestFields(requestId, request, "requestId", "convId", conversationId);
        // Only non-null values are sent, so passing null for either leaves that attribute out of
        // the request.
        if (name != null) {
            request.put("groupName", name);
        }
        if (avatar != null) {
            request.put("imageUrl", avatar);
        }
        MessageChannel channel = milatroClient.socket;
        if (channel != null) {
            channel.enqueue(request);
        }
    }

    /**
     * Sends only the request id and conversation id; the listener is keyed by that id.
     */
    public void endChat(MilatroClient milatroClient, StatusListener listener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.counterLock) {
            SdkState.requestCounter++;
            requestId = SdkState.requestCounter;
        }
        SdkState.statusListeners.put(requestId, listener);
        SocketEvent request = new SocketEvent(RequestType.END_CHAT);
        RequestFields.addRequestFields(requestId, request, "requestId", "convId", conversationId);
        MessageChannel channel = milatroClient.socket;
        if (channel != null) {
            channel.enqueue(request);
        }
    }

    /**
     * Delegates to setRole with the ADMIN role; setAsMember below differs only in passing MEMBER.
     */
    public void setAsAdmin(MilatroClient milatroClient, String targetUserId, StatusListener listener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.counterLock) {
            SdkState.requestCounter++;
            requestId = SdkState.requestCounter;
        }
        SdkState.statusListeners.put(requestId, listener);
        MilatroRequests.setRole(milatroClient, requestId, conversationId, targetUserId, User.Role.ADMIN);
    }

    public void setAsMember(MilatroClient milatroClient, String targetUserId, StatusListener listener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.counterLock) {
            SdkState.requestCounter++;
            requestId = SdkState.requestCounter;
        }
        SdkState.statusListeners.put(requestId, listener);
        MilatroRequests.setRole(milatroClient, requestId, conversationId, targetUserId, User.Role.MEMBER);
    }

    /**
     * Fetches details for specific message ids, sent as one comma-separated string.
     */
    public void getMessages(MilatroClient milatroClient, String[] ids, CallbackListener<List<Message>> callback) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.counterLock) {
            SdkState.requestCounter++;
            requestId = SdkState.requestCounter;
        }
        milatroClient.callbacksByRequestId.put(requestId, callback);
        SocketEvent request = new SocketEvent(RequestType.GET_MESSAGES_INFO);
        RequestFields.addRequestFields(requestId, request, "requestId", "convId", conversationId);
        String msgIds = "";
        // Appends each id followed by a comma, so {"a","b","c"} builds "a,b,c," before the
        // trailing comma is removed.
        for (int index = 0; index < ids.length; index++) {
            msgIds = StringBuilders.newBuilder(msgIds).append(ids[index]).append(",").toString();
        }
        // Trims the final comma; an empty ids array leaves msgIds as the empty string.
        if (msgIds.length() > 0) {
            msgIds = msgIds.substring(0, msgIds.length() - 1);
        }
        request.put("msgIds", msgIds);
        MessageChannel channel = milatroClient.socket;
        if (channel != null) {
            channel.enqueue(request);
        }
    }

    /**
     * Requests a transfer to agentId with the customer id and name. It is only allowed for
     * non-NORMAL channels.
     */
    public void transferTo(MilatroClient milatroClient, String agentId, String customerId, String customerName, StatusListener listener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        // Any value other than NORMAL passes this check, including a null channelType.
        if (channelType != ChannelType.NORMAL) {
            int requestId;
            synchronized (SdkState.counterLock) {
                SdkState.requestCounter++;
                requestId = SdkState.requestCounter;
            }
            SdkState.statusListeners.put(requestId, listener);
            SocketEvent request = new SocketEvent(RequestType.CHAT_TRANSFER);
            RequestFields.addRequestFields(requestId, request, "requestId", "convId", conversationId);
            request.put("toUserId", agentId);
            request.put("customerId", customerId);
            request.put("customerName", customerName);
            MessageChannel channel = milatroClient.socket;
            if (channel != null) {
                channel.enqueue(request);
            }
        } else {
            // Refused conversations get error -1 directly; no request id is taken and nothing is
            // sent.
            ErrorNotifier.notifyError(-1, "This conversation cannot transfer", listener);
        }
    }

    /**
     * Announces that the current user started typing, sending the current user id with the
     * conversation id; endTyping below is the matching stop signal.
     */
    public void beginTyping(MilatroClient milatroClient, StatusListener listener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.counterLock) {
            SdkState.requestCounter++;
            requestId = SdkState.requestCounter;
        }
        SdkState.statusListeners.put(requestId, listener);
        SocketEvent request = new SocketEvent(RequestType.CHAT_USER_BEGIN_TYPING);
        request.put("requestId", Integer.valueOf(requestId));
        request.put("convId", conversationId);
        request.put("userId", milatroClient.getUserId());
        MessageChannel channel = milatroClient.socket;
        if (channel != null) {
            channel.enqueue(request);
        }
    }

    public void endTyping(MilatroClient milatroClient, StatusListener listener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.counterLock) {
            SdkState.requestCounter++;
            requestId = SdkState.requestCounter;
        }
        SdkState.statusListeners.put(requestId, listener);
        SocketEvent request = new SocketEvent(RequestType.CHAT_USER_END_TYPING);
        request.put("requestId", Integer.valueOf(requestId));
        request.put("convId", conversationId);
        request.put("userId", milatroClient.getUserId());
        MessageChannel channel = milatroClient.socket;
        if (channel != null) {
            channel.enqueue(request);
        }
    }

    /**
     * bodyLanguage is sent under the "domain" key, alongside the target email.
     */
    public void sendChatTranscriptTo(MilatroClient milatroClient, String email, String bodyLanguage, StatusListener listener) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.counterLock) {
            SdkState.requestCounter++;
            requestId = SdkState.requestCounter;
        }
        SdkState.statusListeners.put(requestId, listener);
        SocketEvent request = new SocketEvent(RequestType.CHAT_SEND_TRANSCRIPT);
        RequestFields.addRequestFields(requestId, request, "requestId", "convId", conversationId);
        request.put("email", email);
        request.put("domain", bodyLanguage);
        MessageChannel channel = milatroClient.socket;
        if (channel != null) {
            channel.enqueue(request);
        }
    }

    /**
     * Requests one page of attachment messages of the given type. offset is sent as "start" and
     * count as "limit".
     */
    public void getAttachmentMessages(MilatroClient milatroClient, Message.Type messageType, int offset, int count, CallbackListener<List<Message>> callback) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.counterLock) {
            SdkState.requestCounter++;
            requestId = SdkState.requestCounter;
        }
        milatroClient.callbacksByRequestId.put(requestId, callback);
        SocketEvent request = new SocketEvent(RequestType.CHAT_CONVERSATION_ATTACHMENT);
        request.put("requestId", Integer.valueOf(requestId));
        request.put("convId", conversationId);
        // The type is sent as its numeric short code.
        request.put("msgType", Short.valueOf(messageType.getValue()));
        request.put("start", Integer.valueOf(offset));
        request.put("limit", Integer.valueOf(count));
        MessageChannel channel = milatroClient.socket;
        if (channel != null) {
            channel.enqueue(request);
        }
    }

    /**
     * The caller's callback is wrapped in a ContinueChattingListener built with this conversation
     * and the client, and that wrapper is registered as the status listener for the request id.
     */
    public void continueChatting(MilatroClient milatroClient, CallbackListener<Conversation> callback) {
        if (milatroClient == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int requestId;
        synchronized (SdkState.counterLock) {
            SdkState.requestCounter++;
            requestId = SdkState.requestCounter;
        }
        SdkState.statusListeners.put(requestId, new ContinueChattingListener(this, milatroClient, callback));
        SocketEvent request = new SocketEvent(RequestType.AGENT_CONTINUE_CHATTING);
        RequestFields.addRequestFields(requestId, request, "requestId", "convId", conversationId);
        MessageChannel channel = milatroClient.socket;
        if (channel != null) {
            channel.enqueue(request);
        }
    }

}
