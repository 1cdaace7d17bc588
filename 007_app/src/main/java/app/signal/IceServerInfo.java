package app.signal;

/**
 * Immutable triple whose text form is scope[peer:detail].
 */
public final class DialogInfo {
  public final String scope;
  public final String peer;
  public final String detail;

  public DialogInfo(String str, String str2, String str3) {
    this.scope = str;
    this.peer = str2;
    this.detail = str3;
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(this.scope);
    sb.append("[");
    sb.append(this.peer);
    sb.append(":");
    sb.append(this.detail);
    sb.append("]");
    return sb.toString();
  }
}
