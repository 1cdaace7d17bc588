package app.signal;

/**
 * Mutable key/value pair; the constructor takes the key first, then the value.
 */
public final class NamedValue {
  public String key;
  public String value;

  public NamedValue(String str, String str2) {
    this.value = str2;
    this.key = str;
  }
}
