/*
 * Runs each action's background part on one shared single-thread executor and posts its JSON
 * result to a handler on the main looper, where onResponse runs. Because the executor has one
 * thread, actions from all callers run one at a time, in the order they were submitted.
 */
package evlaria.contents;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import org.json.JSONObject;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs a request off the main thread and hands its answer back on it.
 */
public final class ApiConnectionProvider {
    private static final Executor BACKGROUND = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ApiConnectionProvider() {
    }

    public interface ActionWithCallbackResponse {
        @WorkerThread
        @Nullable
        JSONObject onActionBackground();

        void onResponse(@Nullable JSONObject response);
    }

    public static void execute(@NonNull ActionWithCallbackResponse action) {
        BACKGROUND.execute(() -> {
            // A null result is passed on to onResponse as it is, so each action must handle null
            // there.
            JSONObject response = action.onActionBackground();
            MAIN.post(() -> action.onResponse(response));
        });
    }
}
