/*
 * Mutable pair of key and value strings.
 */
package app.signal;

public final class NamedValue {
  public String key;
  public String value;

  public NamedValue(String key, String value) {
    this.value = value;
    this.key = key;
  }
}
