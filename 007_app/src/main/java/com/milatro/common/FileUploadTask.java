/*
 * Uploads a message's media file in the background, then finishes the send on the main thread. The
 * upload is a multipart POST with the client's auth token. For video and photo messages, a
 * thumbnail is then sent to the same URL on the same client. The JSON replies are reduced to three
 * strings: result code, file name or server message, and thumbnail name. On success, the message
 * gets its URLs, its database row is updated and it is passed on to be sent as chat. On any
 * failure, its local row is deleted and a DELETE change event is raised.
 */
package com.milatro.common;

import android.os.AsyncTask;

import app.state.SdkState;
import app.state.ServerConfig;
import app.state.MilatroRequests;

import chat.storage.ChatDatabase;
import chat.storage.StringUtil;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadTask extends AsyncTask<Message, Integer, String[]> {

    public MilatroClient client;
    public Message message;
    /**
     * Selects the status listener in SdkState.statusListeners and is passed on to sendChatMessage.
     */
    public int listenerKey;
    /**
     * Holds the full multipart body size, set before the request runs.
     */
    public long contentLength = 0;

    public FileUploadTask(MilatroClient client, int listenerKey, Message message) {
        this.client = client;
        this.listenerKey = listenerKey;
        this.message = message;
    }

    public HttpClient httpClient;
    public HttpPost httpPost;

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public String[] doInBackground(Message... params) {
        String responseFile = null;
        String responseThumbnail = null;
        // May be null; the error report below checks for this.
        StatusListener statusListener = SdkState.statusListeners.get(listenerKey);
        try {
            httpClient = new DefaultHttpClient();

            // Set up the request url.
            ServerConfig serverConfig = ServerConfig.getInstance();
            httpPost = new HttpPost(serverConfig.apiUrl + "/v1/file/upload?uploadType=multipart");
            httpPost.addHeader("X-MILATRO-AUTH", client.connectToken);

            MultipartEntity entity
                    = new ProgressMultipartEntity(new UploadProgressListener(this, statusListener));
            File file = new File(message.getFilePath());
            entity.addPart("file", new FileBody(file));
            httpPost.setEntity(entity);
            contentLength = entity.getContentLength();

            // Read the response from the server.
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity responseEntity = httpResponse.getEntity();
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // A non-200 reply is replaced by plain text that fails to parse as JSON later, so slot
            // 0 stays "" and onPostExecute takes the delete path.
            if (statusCode == 200) {
                responseFile = EntityUtils.toString(responseEntity);
            } else {
                responseFile = "Error occurred! Http Status Code: " + statusCode;
                // Read to its end, so the connection is free for the thumbnail upload.
                EntityUtils.consume(responseEntity);
            }
            if (message.getType() == Message.Type.VIDEO || message.getType() == Message.Type.PHOTO) {
                File fileThumbnail = new File(message.getThumbnail());
                // The same HttpPost is reused with a new body, so the thumbnail goes to the same
                // URL with the same auth header.
                entity = new MultipartEntity();
                entity.addPart("file", new FileBody(fileThumbnail));
                httpPost.setEntity(entity);
                httpResponse = httpClient.execute(httpPost);
                responseEntity = httpResponse.getEntity();
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    responseThumbnail = EntityUtils.toString(responseEntity);
                } else {
                    responseThumbnail = "Error occurred! Http Status Code: " + statusCode;
                }
            }
        } catch (IOException e) {
            // After an IO failure, the reply strings stay null, all three slots stay "", and the
            // message is treated as failed.
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        // Slots: 0 holds the result code as text, 1 holds the file name or the server's message,
        // and 2 holds the thumbnail name. Each starts as "".
        String[] responses = new String[3];
        responses[0] = "";
        responses[1] = "";
        responses[2] = "";

        if (responseFile != null) {
            try {
                JSONObject jsonObject = new JSONObject(responseFile);
                int r = jsonObject.getInt("r");
                responses[0] = String.valueOf(r);

                if (r == 0) {
                    responses[1] = jsonObject.getString("filename");
                } else {
                    responses[1] = jsonObject.optString("message");
                    if (statusListener != null) {
                        // Runs on the background thread, not the main thread.
                        statusListener.onError(new MilatroError(r, jsonObject.optString("message")));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (responseThumbnail != null) {
            try {
                JSONObject jsonObject = new JSONObject(responseThumbnail);
                int r = jsonObject.getInt("r");
                // A failed thumbnail leaves slot 2 as "" without changing the result in slot 0.
                if (r == 0) {
                    responses[2] = jsonObject.getString("filename");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return responses;
    }

    @Override
    public void onProgressUpdate(Integer... values) {

    }

    @Override
    public void onPostExecute(String[] strings) {
        // doInBackground always returns three slots, so a message with no thumbnail gets "" as its
        // thumbnail URL.
        if (strings != null && strings.length > 0) {
            if ("0".equals(strings[0])) {
                message.setFileUrl(strings[1]);
                if (strings.length > 2) {
                    message.setThumbnailUrl(strings[2]);
                }
                ChatDatabase chatDatabase = ChatDatabase.getInstance(client.context);
                String[] updateArgs = new String[5];
                updateArgs[0] = message.getFilePath();
                updateArgs[1] = message.getThumbnail();
                updateArgs[2] = message.getFileUrl();
                updateArgs[3] = message.getLocalId();
                updateArgs[4] = message.getClientId();
                // Records the uploaded URL against the row found by local id and client id, before
                // the message is sent.
                chatDatabase.writeDb.execSQL("UPDATE messages SET file_path = ?,thumbnail = ?,file_url = ? WHERE local_id = ? AND user_id = ?",
                        updateArgs);
                MilatroRequests.sendChatMessage(client, listenerKey, message);
            } else {
                // Any result other than "0", including "" after a network or parse failure,
                // removes the unsent message locally.
                ChatDatabase chatDatabase = ChatDatabase.getInstance(client.context);
                String conversationId = message.getConversationId();
                String userId = client.getUserId();
                String[] localIds = new String[]{message.getLocalId()};
                // One placeholder per local id in the IN clause.
                String sql = "DELETE FROM messages WHERE conversation_id = ? AND user_id =? AND local_id IN (";
                for (int i = 0; i < localIds.length; i++) {
                    sql = StringUtil.concat(sql, "?,");
                }
                // Drops the trailing comma and closes the list. For one id, "... IN (?," becomes
                // "... IN (?)".
                sql = StringUtil.concat(sql.substring(0, sql.length() - 1), ")");
                ArrayList<String> deleteArgs = new ArrayList<>();
                deleteArgs.add(conversationId);
                deleteArgs.add(userId);
                // Argument order matches the placeholders: conversation, user, then each local id.
                Collections.addAll(deleteArgs, localIds);
                chatDatabase.writeDb.execSQL(sql, deleteArgs.toArray(new String[deleteArgs.size()]));
                ChangeEventListener changeEventListener = client.changeEventListener;
                if (changeEventListener != null) {
                    changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, message));
                }
            }
        }
    }
}
