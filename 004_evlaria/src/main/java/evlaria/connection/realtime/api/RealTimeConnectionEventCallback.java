package evlaria.connection.realtime.api;

/**
 * Notifies of RealTime connection events
 */
public interface RealTimeConnectionEventCallback {

  /**
   * Implementations receive each connection state change through these four methods.
   */
  void onRealTimeConnected();
  void onRealTimeReconnected();
  void onRealTimeDisconnected();
  void onRealTimeSubscribed();
}
