/*
 * Receives acknowledgement reports; SyncManager calls ack with the newest received message id.
 */
package evlaria.connection.realtime.connection;

public interface RealTimeSyncCallback {
    void ack(int lastSyncedId);
}
