/*
 * Tracks the lifecycle of one WebSocket through an int state of CLOSED, CONNECTING, OPEN or
 * RECONNECTING, and allows connect, send and reconnect requests only when that state and network
 * availability permit them. The manuallyClosed flag is set by disconnect and cleared by connect;
 * while it is set, reconnect gives up, so an explicit close is not undone.
 */
package evlaria.chat.network.socket;

import androidx.annotation.NonNull;

import evlaria.logging.BringgLog;
import evlaria.util.Utils;

import okhttp3.WebSocket;

//Handles the connection element
public class ChatSocketWrapper {

  private static final String TAG = "ChatSocketWrapper";

  private static final int CLOSED = -1;
  private static final int CONNECTING = 0;
  private static final int OPEN = 1;
  private static final int RECONNECTING = 2;

  public WebSocket socket;

  public int state;

  public boolean manuallyClosed;

  public void connect() {
    // Cleared before the checks, so even a connect request that is then ignored enables reconnect
    // again.
    manuallyClosed = false;
    synchronized (this) {
      if (!Utils.isNetworkConnected(null)) {
        synchronized (this) {
          state = CLOSED;
        }
        BringgLog.info(TAG, "ignoring request, network is disconnected");
        return;
      }

      // Requests made while a connection is starting or open are dropped, so repeated calls don't
      // start a second connection.
      if (state == CONNECTING || state == OPEN) {
        BringgLog.info(TAG, "ignoring request, current state=" + state);
        return;
      }

      synchronized (this) {
        state = CONNECTING;
      }

      BringgLog.info(TAG, "starting socket connection");

      throw new NullPointerException();
    }
  }

  public void disconnect() {
    manuallyClosed = true;

    if (state == CLOSED) {
      return;
    }
    throw new NullPointerException();
  }

  public boolean sendMessage(@NonNull String msg) {

    boolean isMessageSent = false;
    // Sends only in OPEN; in any other state it returns false without trying to send and without
    // reconnecting.
    if (state == OPEN) {
      isMessageSent = socket.send(msg);
      // A send the socket rejects is taken as a dead connection and triggers reconnect.
      if (!isMessageSent) {
        BringgLog.info(TAG, "sending message failed, calling reconnect");
        reconnect();
      }
    }

    return isMessageSent;
  }

  public synchronized boolean isConnected() {
    return state == OPEN;
  }

  public final void reconnect() {

    // A disconnect since the last connect takes priority over any reconnect request.
    if (manuallyClosed) {
      synchronized (this) {
        state = CLOSED;
      }
      BringgLog.info(TAG, "got reconnect after manually closed, ignoring");
      return;
    }

    if (!Utils.isNetworkConnected(null)) {
      synchronized (this) {
        state = CLOSED;
      }
      BringgLog.info(TAG, "got reconnect when network state off, ignoring");
      return;
    }

    synchronized (this) {
      state = RECONNECTING;
    }

    throw new NullPointerException();
  }
}
