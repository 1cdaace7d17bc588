package app.signal;

/**
 * Immutable ICE candidate whose text form joins sdpMid, sdpMLineIndex and sdp with colons.
 */
public final class IceCandidateInfo {
  public final String sdpMid;
  public final int sdpMLineIndex;
  public final String sdp;

  public IceCandidateInfo(String sdpMid, int sdpMLineIndex, String sdp) {
    this.sdpMid = sdpMid;
    this.sdpMLineIndex = sdpMLineIndex;
    this.sdp = sdp;
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(this.sdpMid);
    sb.append(":");
    sb.append(this.sdpMLineIndex);
    sb.append(":");
    sb.append(this.sdp);
    return sb.toString();
  }
}
