/*
 * Lazily created singleton holding mutable primary and backup API base URLs plus the chat service
 * URL. getInstance creates it on the first call.
 */
package app.state;

public final class ServerConfig {
  public String apiUrl = "https://api.primary.example";
  public static ServerConfig instance;
  public String backupApiUrl = "https://api.secondary.example";
  /** Base URL of the live-chat REST service. */
  public String milatroXBaseUrl = "https://x.primary.example";

  public static ServerConfig getInstance() {
    if (instance == null) {
      instance = new ServerConfig();
    }
    return instance;
  }
}
