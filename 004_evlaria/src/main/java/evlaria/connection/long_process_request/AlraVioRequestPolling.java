package evlaria.connection.long_process_request;

import androidx.annotation.NonNull;

import app.alravio.polling.AlraVioPollingThread;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Polls the server for the long-process requests in the ids storage on its own thread, from
 * start() until stop().
 */
public class AlraVioRequestPolling {
    /** The ids of the requests still running. */
    public interface IdsStorage {
        @NonNull
        Collection<String> getIds();
    }

    /** Told of each poll's answers. */
    public interface Listener {
        void onAlraVioRequestPollingResponse(@NonNull ArrayList<AlraVioResponse> responses);
    }

    @NonNull
    public final AlraVioRequestProvider provider;
    @NonNull
    public final IdsStorage idsStorage;
    @NonNull
    public final Listener listener;
    public volatile boolean running;

    public AlraVioRequestPolling(@NonNull AlraVioRequestProvider provider, @NonNull IdsStorage idsStorage,
                                 @NonNull Listener listener) {
        this.provider = provider;
        this.idsStorage = idsStorage;
        this.listener = listener;
    }

    public synchronized void start() {
        if (running) return;
        running = true;
        new AlraVioPollingThread(this).start();
    }

    public synchronized void stop() {
        running = false;
    }
}
