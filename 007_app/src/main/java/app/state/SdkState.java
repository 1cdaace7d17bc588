/*
 * Process-wide SDK state: a request-id counter guarded by counterLock, a listener lock, and
 * concurrent maps of status listeners and objects keyed by integer.
 */
package app.state;

import com.milatro.listener.StatusListener;
import com.milatro.messaging.MilatroObject;

import java.util.concurrent.ConcurrentHashMap;

public final class SdkState {
  /**
   * Seeded from the current time in seconds minus a fixed offset, then pre-incremented for each
   * id.
   */
  public static int requestCounter = ((int) (System.currentTimeMillis() / 1000)) - 1394583259;
  public static Integer timeout = 45000;

  public static final Object counterLock = new Object();
  public static final Object listenerLock = new Object();
  public static ConcurrentHashMap<Integer, StatusListener> statusListeners = new ConcurrentHashMap<>();
  public static ConcurrentHashMap<Integer, MilatroObject> objects;

  static {
    // This map is created but never stored.
    new ConcurrentHashMap<>();
    objects = new ConcurrentHashMap<>();
  }

  /** The next request id, taken under counterLock. */
  public static int nextRequestId() {
    synchronized (counterLock) {
      return ++requestCounter;
    }
  }
}
