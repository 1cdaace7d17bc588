package evlaria.connection;

import androidx.annotation.NonNull;

/**
 * Runs network requests off the main thread.
 */
public interface NetworkBackgroundExecutor {
    void executeNetworkRequest(@NonNull Runnable runnable);
}
