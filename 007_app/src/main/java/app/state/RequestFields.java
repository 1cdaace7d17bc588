package app.state;

import app.socket.SocketEvent;

public final class RequestFields {
  /**
   * Puts the request ID and a string value under caller-chosen keys.
   */
  public static void addRequestFields(int i, SocketEvent socketEvent, String requestIdKey, String key, String convId) {
    socketEvent.put(requestIdKey, Integer.valueOf(i));
    socketEvent.put(key, convId);
  }
}
