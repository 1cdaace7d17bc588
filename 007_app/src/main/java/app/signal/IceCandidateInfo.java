package app.signal;

/**
 * Immutable key whose text form joins name, index and tag with colons.
 */
public final class ChannelKey {
  public final String name;
  public final int index;
  public final String tag;

  public ChannelKey(String str, int i, String str2) {
    this.name = str;
    this.index = i;
    this.tag = str2;
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(this.name);
    sb.append(":");
    sb.append(this.index);
    sb.append(":");
    sb.append(this.tag);
    return sb.toString();
  }
}
