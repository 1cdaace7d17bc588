/*
 * Declares the waypoint operations that WayPointApiManager carries out: form submission, waypoint
 * and answers updates, mass and single check-in and checkout, missed waypoints and ETA changes.
 * Methods marked AnyThread return nothing and may be called from any thread. updateEta is marked
 * WorkerThread and returns the server JSON or null.
 */
package evlaria.connection.http.api;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonObject;

import evlaria.actions.ActionData;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.models.InventoryItem;
import evlaria.models.WayPointUpdatedDataFromApp;

import java.util.Collection;

import org.json.JSONObject;

public interface WaypointApi {

  void submitForm(long taskId, long waypointId, long taskInventoryId, long actionId, long formId, @Nullable String formGroupUUID, @Nullable String flowUUID, @NonNull JSONObject form, @Nullable ResponseCallback callback);

  // region Update waypoint

  void updateWayPoint(@NonNull WayPointUpdatedDataFromApp data);

  void updateAnswersFlow(@NonNull ActionData actionData);

  // endregion

  @AnyThread
  void massCheckIn(@NonNull long[] wayPointIds);

  @AnyThread
  void finishPickup(@NonNull Collection<Long> wayPointIds, @Nullable Collection<InventoryItem> inventories);

  @AnyThread
  void missedWayPoints(@NonNull long... wayPointIds);

  /**
   * In WayPointApiManager, a non-null body is modified in place with activation_type and the
   * common params before it is queued.
   */
  @AnyThread
  void checkIn(long taskId, long wayPointId, int activationType, @Nullable JsonObject body);

  @AnyThread
  void checkout(long taskId, long wayPointId, int activationType);

  @WorkerThread
  @Nullable
  JSONObject updateEta(long wayPointId, long eta);

}
