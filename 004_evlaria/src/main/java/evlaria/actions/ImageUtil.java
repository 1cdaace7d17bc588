/*
 * Turns bitmaps into byte arrays and picks file paths for saving pictures. getCompressedImageBytes
 * loads a bitmap from a content URI and compresses it, and getBitmapCompressionBytes compresses a
 * bitmap already in memory. Both treat a null from CompressUtil as failure: the first returns
 * null, the second falls back to raw pixels. newExternalStorageOutputMediaFile only builds a path
 * under the shared Pictures directory, creating the folder but not the file.
 */
package evlaria.actions;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.logging.BringgLog;
import evlaria.util.CompressUtil;
import evlaria.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageUtil {

    private static final String TAG = "ImageUtil";

    @Nullable
    public static byte[] getCompressedImageBytes(@NonNull ContentResolver contentResolver, @NonNull Uri imageUri) {
        // Catching Throwable means any failure, including running out of memory while decoding a
        // large image, ends as a logged error and a null result rather than a crash.
        try {
            final Bitmap bitmap = MediaStore.Images.Media.getBitmap(contentResolver, imageUri);
            if (bitmap == null) {
                BringgLog.error(TAG, "error getting image from uri, uri=" + imageUri + " error= can't get bitmap from uri");
                return null;
            }

            final ByteArrayOutputStream outputStream = CompressUtil.compress(bitmap);
            if (outputStream == null) {
                BringgLog.error(TAG, "error getting image from uri, uri=" + imageUri + " error= bitmap compression failed");
                return null;
            }
            return outputStream.toByteArray();

        } catch (Throwable e) {
            BringgLog.error(TAG, "error getting image from uri, uri=" + imageUri + " error=" + Utils.stackTraceToString(e));
            return null;
        }
    }

    /**
     * Create a File for saving an image
     */
    @Nullable
    public static File newExternalStorageOutputMediaFile(@NonNull String userFolderName, @NonNull String prefix) {

        // Check that the external storage is mounted
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            BringgLog.error(TAG, "external storage not available");
            return null;
        }

        File picturesPublicDirectory = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File mediaStorageDir = new File(picturesPublicDirectory, userFolderName);
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                BringgLog.error(TAG, "getExternalStorageOutputMediaFile() failed to create directory:" + mediaStorageDir.getPath());
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Only a File object is returned and nothing is written, so the caller must create the
        // file. The timestamp has one-second resolution, so two calls with the same prefix in the
        // same second return the same path.
        return new File(mediaStorageDir.getPath() + File.separator + prefix + timeStamp + ".jpg");
    }

    @NonNull
    public static byte[] getBitmapCompressionBytes(@NonNull Bitmap bitmap) {
        final ByteArrayOutputStream byteStream = CompressUtil.compress(bitmap);
        final byte[] byteArray = byteStream == null ? null : byteStream.toByteArray();
        // When compression yields nothing, the returned bytes are the bitmap's raw pixel data, not
        // an encoded image. Their length is getByteCount, e.g. 40000 for a 100 by 100 ARGB_8888
        // bitmap at 4 bytes per pixel.
        if (byteArray == null) {
            BringgLog.error(TAG, "bitmap compression failed, get byte array from original bitmap, byteArray size: " + bitmap.getByteCount());
            byte[] bytes = new byte[bitmap.getByteCount()];
            ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(buffer);
            // copyPixelsToBuffer leaves the position at the end; without the rewind, get would
            // find no remaining bytes and throw BufferUnderflowException.
            buffer.rewind();
            buffer.get(bytes);
            return bytes;
        }
        return byteArray;
    }
}
