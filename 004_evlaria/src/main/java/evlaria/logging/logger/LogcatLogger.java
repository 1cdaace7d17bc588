/*
 * Maps each level straight onto android.util.Log with no filtering or formatting, so logcat shows
 * exactly what the caller passed.
 */
package evlaria.logging.logger;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Writes BringgLog's lines to logcat.
 */
public class LogcatLogger implements BringgLogger {
    @Override
    public void debug(@NonNull String tag, @NonNull String message) {
        Log.d(tag, message);
    }

    @Override
    public void info(@NonNull String tag, @NonNull String message) {
        Log.i(tag, message);
    }

    @Override
    public void warn(@NonNull String tag, @NonNull String message) {
        Log.w(tag, message);
    }

    @Override
    public void error(@NonNull String tag, @NonNull String message) {
        Log.e(tag, message);
    }

    @Override
    public void nonFatal(@NonNull String tag, @NonNull String message, @NonNull Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    @Override
    public void nonFatal(@NonNull Throwable throwable) {
        // With no tag of its own, the throwable is logged under NonFatal, with its toString as the
        // message and its stack trace after it.
        Log.e("NonFatal", throwable.toString(), throwable);
    }
}
