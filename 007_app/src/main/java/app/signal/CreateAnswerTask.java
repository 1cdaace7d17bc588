/*
 * Runnable that, when run, asks the call session's peer connection to create an SDP answer with
 * the stored constraints and delivers the result to the stored observer.
 */
package app.signal;

import org.webrtc.MediaConstraints;
import org.webrtc.SdpObserver;

public final class CreateAnswerTask implements Runnable {

  public final MediaConstraints constraints;
  public final com.milatro.call.WebRtcCallSession call;
  public final SdpObserver observer;

  public CreateAnswerTask(com.milatro.call.WebRtcCallSession callSession, SdpObserver sdpObserver, MediaConstraints mediaConstraints) {
    this.call = callSession;
    this.observer = sdpObserver;
    this.constraints = mediaConstraints;
  }

  @Override
  public final void run() {
    this.call.peerConnection.createAnswer(this.observer, this.constraints);
  }
}
