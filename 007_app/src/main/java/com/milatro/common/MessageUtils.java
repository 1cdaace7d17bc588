/*
 * Static helpers for media messages and call diagnostics. Thumbnails for video and photo files are
 * written into a hidden ".Thumbnail" folder beside the source file. Call stats are sent through
 * one lazily created Volley queue as an authenticated POST. Its success listener then removes the
 * uploaded time range from the stats kept in preferences.
 */
package com.milatro.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import androidx.annotation.Nullable;

import app.state.ServerConfig;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.milatro.messaging.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageUtils {
    private static RequestQueue sRequestQueue;

    /**
     * Synchronized so that simultaneous first callers cannot create two queues; the application
     * context keeps the queue from holding on to a shorter-lived context.
     */
    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (sRequestQueue == null) {
            sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sRequestQueue;
    }

    /**
     * A blank path gives ""; otherwise the thumbnail path is returned even when nothing was
     * written, such as for other message types or a failed decode.
     */
    public static String createThumbnail(String filePath, Message.Type type) {
        if (filePath == null || filePath.trim().length() == 0) {
            return "";
        }
        // The name has a timestamp plus a random part, so thumbnails made in the same second in one
        // folder get distinct names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String thumbnailName = "thumbnail_" + timeStamp + "_" + UUID.randomUUID() + ".jpeg";
        // Finds the last '/'. For "/sdcard/DCIM/a.mp4" the index is 12, giving the folder
        // "/sdcard/DCIM/.Thumbnail". With no slash, index stays 0 and the folder is "/.Thumbnail".
        int index = 0;
        for (int i = filePath.length() - 1; i >= 0; i--) {
            if (filePath.charAt(i) == '/') {
                index = i;
                break;
            }
        }
        String thumbnailPath = filePath.substring(0, index) + "/.Thumbnail";
        File thumbnailFolder = new File(thumbnailPath);
        if (!thumbnailFolder.exists()) {
            // mkdir creates only the last folder level, and its result is not checked.
            thumbnailFolder.mkdir();
        }
        File thumbnailFile = new File(thumbnailPath, thumbnailName);
        if (type == Message.Type.VIDEO) {
            Bitmap ThumbImage = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(thumbnailFile);
                if (ThumbImage != null) {
                    ThumbImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (type == Message.Type.PHOTO) {
            int width, height;
            float aspectRatio = getImageAspectRatio(filePath);
            // Scales the longer side to 96. A 1920x1080 photo (ratio 1.78) gives 96x54, and a
            // 1080x1920 photo gives 54x96.
            if (aspectRatio > 1) {
                width = 96;
                height = (int) (width / aspectRatio);
            } else {
                height = 96;
                width = (int) (height * aspectRatio);
            }
            Bitmap bmpScale = BitmapFactory.decodeFile(filePath);
            // extractThumbnail scales and center-crops the full decoded image to the computed
            // size.
            Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(bmpScale, width, height);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(thumbnailFile);
                if (ThumbImage != null) {
                    ThumbImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return thumbnailFile.getAbsolutePath();
    }

    /**
     * Reads only the image bounds, not the pixels. If decoding fails, both sizes are -1, so the
     * ratio is 1.0 and the photo thumbnail becomes 96x96.
     */
    public static float getImageAspectRatio(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int width = options.outWidth;
        int height = options.outHeight;
        return ((float) width / height);
    }

    /**
     * The start and end times are not put in the request body; they go to the success listener so
     * it can remove exactly the uploaded samples.
     */
    public static void sendCallTraceLog(Context context, String token, String callId, String deviceId, JSONObject content, long startTime, long endTime) {
        JSONObject callTraceLogParams = new JSONObject();
        try {
            callTraceLogParams.put("content", content);
            callTraceLogParams.put("call_id", callId);
            callTraceLogParams.put("device_id", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestQueue queue = getRequestQueue(context);
        ServerConfig serverConfig = ServerConfig.getInstance();
        // One shared Volley queue is reused for all calls.
        queue.add(new AuthJsonObjectRequest(Request.Method.POST, serverConfig.apiUrl + "/v1/calltracelog", callTraceLogParams,
                new CallStatsResponseListener(context, callId, endTime, startTime),
                new CallTraceErrorListener(), token));
    }

    /**
     * The stats array is taken as single-key samples keyed by timestamp in time order, so its
     * first and last keys give the range. An empty array makes getJSONObject(0) throw, and nothing
     * is sent.
     */
    public static void sendCallStats(Context context, String token, String callId, String deviceId, JSONArray stats) {
        try {
            JSONObject content = new JSONObject();
            content.put("stats", stats);
            content.put("callId", callId);
            content.put("platform", 2);
            long startTime = Long.parseLong(stats.getJSONObject(0).keys().next());
            long endTime = Long.valueOf(stats.getJSONObject(stats.length() - 1).keys().next());
            sendCallTraceLog(context, token, callId, deviceId, content, startTime, endTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True for null, "" and whitespace-only strings.
     */
    public static boolean isEmpty(@Nullable String string) {
        if (string != null) {
            return string.trim().length() == 0;
        }
        return true;
    }
}
