/*
 * Holds one ICE server's urls and credentials exactly as given, with no parsing or checks.
 */
package app.signal;

/**
 * Immutable ICE server entry whose text form is urls[username:credential].
 */
public final class IceServerInfo {
  public final String urls;
  public final String username;
  public final String credential;

  public IceServerInfo(String urls, String username, String credential) {
    this.urls = urls;
    this.username = username;
    this.credential = credential;
  }

  /**
   * Null fields appear as the text null, and the credential is written into the result in plain
   * form.
   */
  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(this.urls);
    sb.append("[");
    sb.append(this.username);
    sb.append(":");
    sb.append(this.credential);
    sb.append("]");
    return sb.toString();
  }
}
