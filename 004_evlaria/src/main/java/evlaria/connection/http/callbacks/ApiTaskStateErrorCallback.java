/*
 * Single-method listener with a no-argument task-state-mismatch notification.
 */
package evlaria.connection.http.callbacks;

public interface ApiTaskStateErrorCallback {
    void onTaskStateMismatched();
}
