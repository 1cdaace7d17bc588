package evlaria.actions;

import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import evlaria.content.infrastracture.AsyncDBAccessor;
import evlaria.logging.BringgLog;
import evlaria.models.enums.ImageType;
import evlaria.providers.ConfigProvider;

/**
 * Keeps copies of the signatures and photos the driver takes in the device's pictures folder,
 * when the merchant's configuration asks for it.
 */
public class ImageStorage {
    private static final String TAG = "ImageStorage";

    @NonNull
    private final ConfigProvider configProvider;
    @NonNull
    private final String directoryName;

    public ImageStorage(@NonNull ConfigProvider configProvider, @NonNull AsyncDBAccessor asyncDBAccessor,
                        @NonNull String directoryName) {
        this.configProvider = configProvider;
        this.directoryName = directoryName;
    }

    /** The folder the copies of images of this type go to. */
    @NonNull
    public File getDirectory(@NonNull ImageType imageType) {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return new File(new File(pictures, directoryName), imageType.getPathPostfix());
    }

    /** @return the copy written, or null when none is wanted or it could not be written */
    @WorkerThread
    public File storeBytesToFileIfNeeded(@NonNull ImageType imageType, @NonNull byte[] bytes) {
        if (!configProvider.getConfiguration().getSaveImageToPhotoLibrary()) {
            return null;
        }
        File directory = getDirectory(imageType);
        File file = new File(directory, imageType.name().toLowerCase() + "_" + System.currentTimeMillis() + ".jpg");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            BringgLog.error(TAG, "can't create image folder " + directory);
            return null;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return file;
        } catch (IOException e) {
            BringgLog.nonFatal(TAG, "can't store image " + file, e);
            return null;
        }
    }
}
