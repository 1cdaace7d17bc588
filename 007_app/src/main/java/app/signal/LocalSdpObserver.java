/*
 * Receives the result of creating a local session description and applies it. On success it moves
 * onto the client's executor, stores the description on the call's current session, and sets it as
 * the local description through an SdpSetObserver. The set and failure callbacks do nothing.
 */
package app.signal;

import com.milatro.call.MilatroCall;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class LocalSdpObserver implements SdpObserver {
  public boolean enableVideo;
  public MilatroCall call;

  public LocalSdpObserver(boolean enableVideo, MilatroCall milatroCall) {
    this.enableVideo = enableVideo;
    this.call = milatroCall;
  }

  @Override
  public final void onSetFailure(String error) {}

  @Override
  public final void onSetSuccess() {}

  @Override
  public final void onCreateSuccess(final SessionDescription sessionDescription) {
    this.call.client.executor.execute(new Runnable() {
      @Override
      public final void run() {
        MilatroCall milatroCall = LocalSdpObserver.this.call;
        com.milatro.call.WebRtcCallSession callSession = milatroCall.callSession;
        // If the call has no session by the time the task runs, the description is dropped.
        if (callSession != null) {
          callSession.sessionDescription = sessionDescription;
          com.milatro.call.SdpSetObserver setObserver = new com.milatro.call.SdpSetObserver(true, LocalSdpObserver.this.enableVideo, milatroCall);
          callSession.peerConnection.setLocalDescription(setObserver, sessionDescription);
        }
      }
    });
  }

  @Override
  public final void onCreateFailure(String error) {
  }
}
