/*
 * Process-wide concurrent map from a string key to a queue of pending socket events.
 */
package app.state;

import app.socket.SocketEvent;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public final class PendingRequests {
  public static ConcurrentHashMap<String, Queue<SocketEvent>> queues = new ConcurrentHashMap<>();
}
