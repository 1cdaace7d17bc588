/*
 * Swaps one exact color for another across a bitmap's pixels and saves a bitmap as a full-quality
 * JPEG in the shared Pictures collection. From Android Q, saving inserts a pending MediaStore row
 * with a relative path, streams the JPEG into the returned uri, then clears the pending flag.
 * Below Q, it creates the folder under the public Pictures directory, writes the file itself, and
 * then registers the file's absolute path with MediaStore.
 */
@file:JvmName("BitmapExtensions")

package evlaria.util.ext

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import java.io.File
import java.io.FileOutputStream

/**
 * Returns a new bitmap and leaves the receiver unchanged. A pixel is swapped only on an exact ARGB
 * match, so 0x80FF0000 is kept when from is 0xFFFF0000.
 */
fun Bitmap.replaceColor(from: Int, target: Int): Bitmap {
    val width = this.width
    val height = this.height

    val pixels = IntArray(width * height)
    this.getPixels(pixels, 0, width, 0, 0, width, height)

    for (x in pixels.indices) {
        pixels[x] = if (pixels[x] == from) target else pixels[x]
    }

    // A bitmap that reports no config is rebuilt as ARGB_8888.
    return Bitmap.createBitmap(width, height, this.config ?: Bitmap.Config.ARGB_8888).apply {
        setPixels(pixels, 0, width, 0, 0, width, height)
    }
}

/**
 * Attempts to insert image to mediastore and save as .jpg
 */
@JvmOverloads
fun Bitmap.saveImage(
    context: Context,
    directory: String,
    filename: String = System.currentTimeMillis().toString()
): Uri? {

    return when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
                put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/$directory")
                // A pending entry stays hidden from other apps until the write below ends and the
                // flag is reset to 0.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }

            val uri = context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            )

            // If insert returns null, nothing is written and the result is null. Otherwise the
            // result is the uri, even when no output stream could be opened.
            uri?.apply {
                context.contentResolver.openOutputStream(this)?.use {
                    this@saveImage.compress(Bitmap.CompressFormat.JPEG, 100, it)
                }

                //now publish
                values.clear()
                values.put(MediaStore.Video.Media.IS_PENDING, 0)
                context.contentResolver.update(this, values, null, null)
            }
        }
        else -> {
            val directoryPath =
                "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)}${File.separator}${directory}"
            File(directoryPath).apply {
                if (!exists()) {
                    mkdirs()
                }
            }
            val file = File(directoryPath, "$filename.jpg")

            // The result is the uri from the MediaStore insert, so a failed registration returns
            // null even though the JPEG is already on disk.
            file.run {
                FileOutputStream(this).use {
                    this@saveImage.compress(Bitmap.CompressFormat.JPEG, 100, it)
                }

                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
                    put(MediaStore.Images.ImageColumns.DATA, absolutePath)
                }

                context.contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values
                )
            }
        }
    }
}
