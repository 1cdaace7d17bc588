/*
 * Writes a request id and one string field into a socket event under caller-chosen keys.
 */
package app.state;

import app.socket.SocketEvent;

public final class RequestFields {
  public static void addRequestFields(int requestId, SocketEvent socketEvent, String requestIdKey, String key, String convId) {
    socketEvent.put(requestIdKey, Integer.valueOf(requestId));
    socketEvent.put(key, convId);
  }
}
