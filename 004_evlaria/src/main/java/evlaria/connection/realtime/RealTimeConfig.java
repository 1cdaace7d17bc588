/*
 * Holds the realtime connection settings: compression, connection timeout, base and maximum delay
 * between retries, socket client type and maximum reconnect attempts. Each field starts at its
 * DEFAULT_ constant, and the JSON constructor replaces only the keys present in the object, so a
 * partial or empty object still gives a full configuration. The fields are public and also read
 * through getters, and only compression has a setter.
 */
package evlaria.connection.realtime;

import org.json.JSONObject;

public class RealTimeConfig {

  /**
   * These are the values for socketClientType, but both the field and the JSON fallback default to
   * SOCKET_CLIENT_CUSTOM (2), not SOCKET_CLIENT_DEFAULT_OKHTTP (1).
   */
  public static final int SOCKET_CLIENT_DEFAULT_OKHTTP = 1;
  public static final int SOCKET_CLIENT_CUSTOM = 2;

  public static final boolean DEFAULT_COMPRESSION_ENABLED = true;
  public static final int DEFAULT_CONNECTION_TIMEOUT_MILLIS = 20000;
  public static final long DEFAULT_BASE_DELAY_BETWEEN_RETRIES_MILLIS = 2000;
  public static final long DEFAULT_MAX_DELAY_BETWEEN_RETRIES_MILLIS = 60000;
  public static final int DEFAULT_MAX_RECONNECT_ATTEMPTS = Integer.MAX_VALUE;

  public boolean compressionEnabled = DEFAULT_COMPRESSION_ENABLED;
  public int connectionTimeoutMillis = DEFAULT_CONNECTION_TIMEOUT_MILLIS;
  public long baseDelayBetweenRetriesMillis = DEFAULT_BASE_DELAY_BETWEEN_RETRIES_MILLIS;
  public long maxDelayBetweenRetriesMillis = DEFAULT_MAX_DELAY_BETWEEN_RETRIES_MILLIS;
  public int socketClientType = SOCKET_CLIENT_CUSTOM;
  public int maxReconnectAttempts = DEFAULT_MAX_RECONNECT_ATTEMPTS;

  public RealTimeConfig() {
        // uses the default values
  }

  /**
   * The JSON keys differ from the field names and drop the Millis suffix, yet the values are
   * stored as milliseconds. For example, {"connection_timeout": 5000} gives 5000 and leaves every
   * other field at its default. The org.json opt accessors fall back to the default when a key is
   * missing or can't be converted, and a null object throws NullPointerException.
   */
  public RealTimeConfig(JSONObject realtimeConfig) {

    this.compressionEnabled = realtimeConfig.optBoolean("compression_enabled", DEFAULT_COMPRESSION_ENABLED);
    this.connectionTimeoutMillis = realtimeConfig.optInt("connection_timeout", DEFAULT_CONNECTION_TIMEOUT_MILLIS);
    this.baseDelayBetweenRetriesMillis = realtimeConfig.optLong("base_delay_between_retries", DEFAULT_BASE_DELAY_BETWEEN_RETRIES_MILLIS);
    this.maxDelayBetweenRetriesMillis = realtimeConfig.optLong("max_delay_between_retries", DEFAULT_MAX_DELAY_BETWEEN_RETRIES_MILLIS);
    this.maxReconnectAttempts = realtimeConfig.optInt("max_reconnection_attempts", DEFAULT_MAX_RECONNECT_ATTEMPTS);
    this.socketClientType = realtimeConfig.optInt("socket_client_type", SOCKET_CLIENT_CUSTOM);
  }

  public int getSocketClientType() {
    return socketClientType;
  }

  public long getMaxDelayBetweenRetriesMillis() {
    return maxDelayBetweenRetriesMillis;
  }

  public long getBaseDelayBetweenRetriesMillis() {
    return baseDelayBetweenRetriesMillis;
  }

  public int getConnectionTimeoutMillis() {
    return connectionTimeoutMillis;
  }

  public boolean isCompressionEnabled() {
    return compressionEnabled;
  }

  public int getMaxReconnectAttempts() {
    return maxReconnectAttempts;
  }

  public void setCompressionEnabled(boolean compressionEnabled) {
    this.compressionEnabled = compressionEnabled;
  }
}
