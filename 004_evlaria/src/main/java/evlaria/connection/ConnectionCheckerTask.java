/*
 * Checks connectivity by running the system ping binary once in the background and handing the
 * process exit code to a receiver on the main thread. The receiver is held weakly, so a collected
 * receiver simply gets no callback. Cancellation is reported through cancelled() instead.
 */
package evlaria.connection;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import evlaria.logging.BringgLog;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class ConnectionCheckerTask extends AsyncTask<Void, Void, Integer> {

    /** ping response == success */
    public static final int PING_RESULT_SUCCESS = 0;
    /** ping response == general error */
    public static final int PING_RESULT_GENERAL_ERROR = -1;

    /** weak reference so the task does not keep the receiver alive */
    public WeakReference<ConnectionStatusReceiver> receiverRef;


    public ConnectionCheckerTask(@NonNull ConnectionStatusReceiver receiver) {
        receiverRef = new WeakReference<>(receiver);
    }

    /**
     * Returns the ping process exit status: 0, equal to PING_RESULT_SUCCESS, on a reply, and any
     * other non-zero exit code passed through unchanged. PING_RESULT_GENERAL_ERROR is returned
     * only when exec or waitFor throws.
     */
    public static int executePing() {
        Runtime runtime = Runtime.getRuntime();
        Process ping = null;
        try {
            ping = runtime.exec("/system/bin/ping -c 1 8.8.8.8");

            // waitFor blocks the calling thread until ping exits, which is why this runs from
            // doInBackground.
            return ping.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        BringgLog.error("ConnectionCheckerTask", "error getting ping");
        return PING_RESULT_GENERAL_ERROR;
    }

    @Override
    public Integer doInBackground(Void... params) {
        // A task already cancelled returns the error code without starting a process.
        if (isCancelled()) {
            return PING_RESULT_GENERAL_ERROR;
        }
        return executePing();
    }

    @Override
    public void onPostExecute(Integer pingResult) {
        // If the receiver has been garbage-collected, the result is dropped without any callback.
        ConnectionStatusReceiver receiver = receiverRef.get();
        if (receiver != null) {
            receiver.onConnectionStatus(pingResult);
        }
    }

    @Override
    public void onCancelled() {
        ConnectionStatusReceiver receiver = receiverRef.get();
        if (receiver != null) {
            receiver.cancelled();
        }
    }

    public interface ConnectionStatusReceiver {

        void onConnectionStatus(int status);

        void cancelled();
    }
}
