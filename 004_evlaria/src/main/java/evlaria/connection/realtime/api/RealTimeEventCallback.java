package evlaria.connection.realtime.api;

import org.json.JSONObject;

/**
 * Callback used by the RealTimeEventDispatcher class
 */
public interface RealTimeEventCallback {

  void onTasksReadyToExecute();
  /**
   * data can be null when the event carries no optimization_result.
   */
  void onRouteOptimizationResult(JSONObject data);
  void onShareLogsRequest();
}
