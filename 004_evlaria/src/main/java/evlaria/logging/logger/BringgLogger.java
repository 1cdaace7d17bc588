/*
 * The interface each log sink implements. Every level takes a tag and a message, and the two
 * nonFatal forms carry a throwable, with or without a tag and text of their own.
 */
package evlaria.logging.logger;

import androidx.annotation.NonNull;

/**
 * One destination of BringgLog's lines.
 */
public interface BringgLogger {
    void debug(@NonNull String tag, @NonNull String message);

    void info(@NonNull String tag, @NonNull String message);

    void warn(@NonNull String tag, @NonNull String message);

    void error(@NonNull String tag, @NonNull String message);

    void nonFatal(@NonNull String tag, @NonNull String message, @NonNull Throwable throwable);

    void nonFatal(@NonNull Throwable throwable);
}
