package app.signal;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class ErrorNotifier {

  /**
   * Wraps the code and message in a MilatroError and passes it to the listener's onError; the
   * listener must not be null.
   */
  public static void notifyError(int code, String message, StatusListener statusListener) {
    statusListener.onError(new MilatroError(code, message));
  }
}
