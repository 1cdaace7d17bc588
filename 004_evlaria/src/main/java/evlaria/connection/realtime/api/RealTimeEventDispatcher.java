/*
 * Routes each realtime event by name to one of three receivers. Share-logs, ready-to-execute and
 * route-optimization results go to callback, a shift end goes to shiftEventsListener, and the rest
 * go to callbackSdk. onEvent tests the name in a single if-else chain, so the first matching
 * branch wins. Most branches also need non-null args, so an event that arrives with null args
 * falls through to the final unhandled log. Payload fields are read with org.json opt accessors,
 * so a missing value becomes 0, an empty string or null instead of an exception.
 */
package evlaria.connection.realtime.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.logging.BringgLog;
import evlaria.models.CancellationReason;
import evlaria.models.tasks.Task;
import evlaria.shift.ShiftEventsListener;
import evlaria.util.TimeUtil;
import evlaria.util.Utils;

import org.json.JSONObject;

/**
 * Dispatches messages from real time to internal callbacks
 */
public class RealTimeEventDispatcher {

  public final @NonNull RealTimeEventCallback callback;
  public final @NonNull RealTimeEventCallbackSdk callbackSdk;
  public final @NonNull ShiftEventsListener shiftEventsListener;

  public RealTimeEventDispatcher(@NonNull RealTimeEventCallback callback,
                                 @NonNull RealTimeEventCallbackSdk callbackSdk,
                                 @NonNull ShiftEventsListener shiftEventsListener) {
    this.shiftEventsListener = shiftEventsListener;
    this.callback = callback;
    this.callbackSdk = callbackSdk;
  }

  /**
   * Handle realtime event
   *
   * @param event callback name / event type
   * @param args data of the event
   */
  public void onEvent(@NonNull String event, @Nullable JSONObject args) {
    BringgLog.info("RTEventDispatch", "got realtime event=" + event);

    if (RealTimeAPI.EVENT_TESTED.equals(event) || RealTimeAPI.EVENT_COMPLEX_TESTED.equals(event)) {
      callbackSdk.onTestEvent();
    } else if (RealTimeAPI.EVENT_CONFIGURATION_UPDATED.equals(event)) {
      callbackSdk.onConfigUpdated();
    } else if (RealTimeAPI.EVENT_NEW_TASK.equals(event) && args != null) {

      // A new task whose group leader id is not empty is dropped here without any log, and only
      // tasks where Task.isGroupLeaderIdEmpty is true reach onNewTask.
      if (!Task.isGroupLeaderIdEmpty(args)) return;

      callbackSdk.onNewTask(args);
    } else if (RealTimeAPI.EVENT_NEW_TASK_TO_GRAB.equals(event) && args != null) {
      callbackSdk.onNewTaskToGrab(args);
    } else if (RealTimeAPI.EVENT_TASK_UPDATE.equals(event) && args != null) {
      callbackSdk.onTaskUpdate(args);
    } else if (RealTimeAPI.EVENT_TASK_REMOVED.equals(event) && args != null) {
      // optLong gives 0 when task_id is missing or not numeric, and that 0 is still forwarded.
      long taskRemove = args.optLong("task_id");
      callbackSdk.onTaskRemoved(taskRemove);
    } else if (RealTimeAPI.EVENT_WAY_POINT_ADDED.equals(event) && args != null) {
      callbackSdk.onWayPointAdded(args);
    } else if (RealTimeAPI.EVENT_WAY_POINT_UPDATED.equals(event) && args != null) {
      callbackSdk.onWayPointUpdated(args);
    } else if (RealTimeAPI.EVENT_SHARE_LOGS.equals(event)) {
      callback.onShareLogsRequest();
    } else if (RealTimeAPI.EVENT_NEW_NOTE.equals(event) && args != null) {
      // ignore the note if its value is null
      if (!args.optString("note").equals(JSONObject.NULL.toString()))
        callbackSdk.onNewNote(args.optLong("task_id"), args.optLong("way_point_id"), args.optLong("id"), args.optLong("user_id"));

    } else if (RealTimeAPI.EVENT_REFRESH_TASK.equals(event) && args != null) {
      long taskId = args.optLong("task_id");
      callbackSdk.onRefreshTaskRequest(taskId);
    } else if (RealTimeAPI.EVENT_EMPLOYEE_ANNOUNCEMENT.equals(event) && args != null) {
      // A missing or JSON-null send_date becomes "", which the length check below then rejects.
      String sendDate = args.isNull("send_date") ? "" : args.optString("send_date");
      // skip announcements whose send_date is too short to be a date
      if (sendDate.length() < 5) {
        return;
      }

      // A string containing "Z" goes to getTimeFromServerDateString and any other string goes to
      // the full Z format parser. The message is forwarded only when the parsed time is positive,
      // and a missing id is sent as -1.
      long messageTime = sendDate.contains("Z") ? TimeUtil.getTimeFromServerDateString(sendDate) : TimeUtil.getTimeFromServerDateStringUsingFullZFormat(sendDate);
      if (messageTime > 0)
        callbackSdk.onNewMessage(args.optLong("id", -1), args.optString("from_user"), args.optString("message"),
                messageTime);
    } else if (RealTimeAPI.EVENT_WAYPOINT_VIEWED.equals(event) && args != null) {
      callbackSdk.onWayPointViewed(args.optLong("task_id"), args.optLong("id"));
    } else if (RealTimeAPI.EVENT_SHIFT_ENDED.equals(event) && args != null) {
      String deviceId = args.optString("device_id");
      // A device_id equal to the text "null" is passed on as "". Since optString also gives "" for
      // a missing key, the listener gets "" in both cases.
      if (JSONObject.NULL.toString().equals(deviceId)) {
        deviceId = "";
      }
      shiftEventsListener.onShiftEndedFromRemote(args.optLong("shift_id"), deviceId);
    } else if (RealTimeAPI.EVENT_READY_TO_EXECUTE.equals(event)) {
      callback.onTasksReadyToExecute();
    } else if (RealTimeAPI.EVENT_MASS_REMOVE.equals(event) && args != null) {

      // Mass remove needs a data object that holds a task_ids array, and if either is missing the
      // event is logged as an error and dropped. cancellation_reason is optional and is passed as
      // null when absent.
      JSONObject data = args.optJSONObject("data");
      if (data == null) {
        BringgLog.error("mass remove event", "missing data argument");
        return;
      }

      if (data.optJSONArray("task_ids") == null) {
        BringgLog.error("mass remove event", "missing task ids");
        return;
      }

      JSONObject reasonJson = data.optJSONObject("cancellation_reason");
      CancellationReason reason;
      if (reasonJson == null) {
        reason = null;
      } else {
        reason = new CancellationReason(reasonJson);
      }

      // task_ids was checked as non-null above, so the conversion gets a real array.
      callbackSdk.onMassRemoveTasks(
              Utils.convertJsonArrayToLongArray(data.optJSONArray("task_ids")),
              reason
      );
    } else if (RealTimeAPI.EVENT_ROUTE_OPTIMIZATION_COMPLETED.equals(event) && args != null) {
      // A missing optimization_result reaches the callback as null.
      callback.onRouteOptimizationResult(args.optJSONObject("optimization_result"));
    } else if (RealTimeAPI.EVENT_TASK_DONE.equals(event) && args != null) {
      // nothing to do
    } else if (RealTimeAPI.EVENT_CUSTOMER_UPDATE.equals(event) && args != null) {
      // nothing to do
    } else if (RealTimeAPI.EVENT_NEW_BROADCASTED_TASK.equals(event) && args != null) {
      callbackSdk.onNewBroadcastedTask(args);
    } else if(RealTimeAPI.EVENT_RUN_UPDATED.equals(event) && args != null) {
      callbackSdk.onRunUpdate(args);
    } else if(RealTimeAPI.EVENT_BREAK_UPDATED.equals(event) && args != null) {
      callbackSdk.onBreakUpdated(args);
    } else {
      // Reached by names with no branch, including listed events such as driver rated, and by
      // known events whose required args were null.
      BringgLog.info("RTEventDispatch", "Got unhandled event: " + event);
    }
  }

  /**
   * Only forwards the flag to callbackSdk, and the dispatcher keeps no copy of it.
   */
  public void setUseLeanTaskUpdates(boolean useLean) {
    callbackSdk.setUseLeanTaskUpdates(useLean);
  }
}
