/*
 * Formats each line as local time, level letter, tag and message, and adds it to the log storage.
 * The stored timestamp is the same millisecond as the printed time. Every level other than debug
 * goes through write.
 */
package evlaria.logging.logger;

import android.util.Log;

import androidx.annotation.NonNull;

import evlaria.logging.db.LogBringg;
import evlaria.logging.db.LogStorage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps BringgLog's lines (debug excepted) in the log storage, from which the log file is made.
 */
public class PersistentLogger implements BringgLogger {
    private final LogStorage storage;

    public PersistentLogger(@NonNull LogStorage storage) {
        this.storage = storage;
    }

    private void write(String level, String tag, String message) {
        long now = System.currentTimeMillis();
        // A new formatter is built on each call, because SimpleDateFormat instances are not
        // thread-safe. The time is in the device's default time zone, and the line reads like
        // yyyy-MM-dd HH:mm:ss.SSS I/Tag: message.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(now));
        // timeCreated is the same instant as the printed time, and it is what the storage compares
        // against when it trims by age.
        storage.add(new LogBringg(now, time + " " + level + "/" + tag + ": " + message));
    }

    @Override
    public void debug(@NonNull String tag, @NonNull String message) {
    }

    @Override
    public void info(@NonNull String tag, @NonNull String message) {
        write("I", tag, message);
    }

    @Override
    public void warn(@NonNull String tag, @NonNull String message) {
        write("W", tag, message);
    }

    @Override
    public void error(@NonNull String tag, @NonNull String message) {
        write("E", tag, message);
    }

    @Override
    public void nonFatal(@NonNull String tag, @NonNull String message, @NonNull Throwable throwable) {
        // The stack trace follows on further lines of the same stored entry, so size trimming
        // counts it together with the message.
        write("E", tag, message + "\n" + Log.getStackTraceString(throwable));
    }

    @Override
    public void nonFatal(@NonNull Throwable throwable) {
        write("E", "NonFatal", Log.getStackTraceString(throwable));
    }
}
