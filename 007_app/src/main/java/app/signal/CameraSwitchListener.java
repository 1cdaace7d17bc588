/*
 * Adapts WebRTC camera-switch callbacks to a StatusListener. Success calls onSuccess, and failure
 * reports error code -1 with the capturer's description through ErrorNotifier. A null listener
 * makes both callbacks do nothing.
 */
package app.signal;

import com.milatro.listener.StatusListener;

import org.webrtc.CameraVideoCapturer;

public final class CameraSwitchListener implements CameraVideoCapturer.CameraSwitchHandler {

  public final StatusListener listener;

  public CameraSwitchListener(StatusListener statusListener) {
    this.listener = statusListener;
  }

  @Override
  public final void onCameraSwitchDone(boolean isFrontCamera) {
    StatusListener statusListener = this.listener;
    if (statusListener != null) {
      statusListener.onSuccess();
    }
  }

  @Override
  public final void onCameraSwitchError(String errorDescription) {
    StatusListener statusListener = this.listener;
    if (statusListener != null) {
      ErrorNotifier.notifyError(-1, errorDescription, statusListener);
    }
  }
}
