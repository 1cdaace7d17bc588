package evlaria.actions;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

/**
 * An image picked for a form field: its bitmap, and the file it came from when there is one.
 */
public interface ImageContentResolver {
    @Nullable
    Bitmap getBitmap();

    @Nullable
    String getPath();
}
