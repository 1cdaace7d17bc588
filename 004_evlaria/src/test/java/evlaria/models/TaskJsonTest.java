/*
 * Parses a task JSON into Task, including its waypoints, inventory and notes, and checks how it
 * behaves and how it is written back. The parse test checks route order, the current waypoint, the
 * inventory split by waypoint and the price. The checkout test walks the task through both of its
 * waypoints. The serializer tests build SdkTaskSerializer over a lookup that knows only task 100
 * and a provider with no stored JSON, then read the output fields. TimeUtil is initialised before
 * each test.
 */
package evlaria.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import evlaria.content.SdkTaskSerializer;
import evlaria.models.tasks.Task;
import evlaria.models.tasks.Waypoint;
import evlaria.providers.TaskJsonProvider;
import evlaria.util.TimeUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A task as the server sends it: parsed with its waypoints and inventory, and serialized back.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskJsonTest {

    /**
     * The waypoints are listed in reverse of their positions (12 before 11), each inventory row
     * belongs to one waypoint, and active_way_point_id points at 11.
     */
    static final String TASK_JSON = "{\"id\":100,\"external_id\":\"ext-100\",\"title\":\"Deliver flowers\","
            + "\"status\":2,\"active_way_point_id\":11,\"priority\":3,\"total_price\":12.5,\"left_to_be_paid\":12.5,"
            + "\"user_id\":7,\"customer\":{\"id\":5,\"name\":\"Dana\"},"
            + "\"way_points\":["
            + "{\"id\":12,\"position\":2,\"address\":\"2 Drop St\",\"lat\":32.1,\"lng\":34.8,\"done\":false},"
            + "{\"id\":11,\"position\":1,\"address\":\"1 Pickup Rd\",\"lat\":32.0,\"lng\":34.7,\"done\":false,"
            + "\"pickup_dropoff_option\":0,\"scheduled_at\":\"2026-01-05T10:00:00.000Z\"}],"
            + "\"task_inventories\":["
            + "{\"id\":501,\"inventory_id\":9,\"way_point_id\":11,\"task_id\":100,\"name\":\"Roses\",\"quantity\":2,\"original_quantity\":2},"
            + "{\"id\":502,\"inventory_id\":9,\"way_point_id\":12,\"task_id\":100,\"name\":\"Roses\",\"quantity\":2,\"original_quantity\":2}]}";

    /**
     * Has no stored JSON for any task, waypoint or inventory, so the serializer can rely only on
     * the Task the lookup returns.
     */
    static final TaskJsonProvider NO_STORED_JSON = new TaskJsonProvider() {
        @Override
        public JsonObject getTaskJson(long taskId) {
            return null;
        }

        @Override
        public JsonObject getWaypointJson(long waypointId) {
            return null;
        }

        @Override
        public JsonObject getInventoryJson(long inventoryId) {
            return null;
        }

        @Override
        public void setDbJsonListener(evlaria.storage.db.DbJsonListener dbJsonListener) {
        }
    };

    @Before
    public void setUp() {
        // Initialised before every test, since parsing and serializing a task goes through
        // TimeUtil.
        TimeUtil.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void parsesTaskWithWaypointsAndInventory() throws Exception {
        Task task = new Task(100, new JSONObject(TASK_JSON));

        assertEquals("ext-100", task.getExternalId());
        assertEquals(2, task.getWayPoints().size());
        // waypoints come in route order, whatever the order of the array
        assertEquals(11, task.getWayPoints().get(0).getId());
        assertEquals(12, task.getWayPoints().get(1).getId());
        Waypoint current = task.getCurrentWayPoint();
        assertNotNull(current);
        assertEquals(11, current.getId());
        assertTrue(task.isStarted());
        assertEquals("Dana", current.getCustomer().getName());
        // The current waypoint gets only the rows whose way_point_id is 11, which is row 501; the
        // task itself keeps both rows.
        assertEquals(1, current.getInventories().size());
        assertEquals(501, current.getInventories().get(0).getId());
        assertEquals(2, task.getInventory().size());
        // BigDecimal.equals also compares scale, so the 12.5 in the JSON has to come back with
        // scale two, as 12.50.
        assertEquals(new java.math.BigDecimal("12.50"), task.getTotalPrice());
    }

    @Test
    public void checkoutMovesToTheNextWaypointAndTheLastOneEndsTheTask() throws Exception {
        Task task = new Task(100, new JSONObject(TASK_JSON));

        // The first checkout marks waypoint 11 done and moves the current waypoint to 12, the next
        // by position.
        task.checkout();
        assertEquals(12, task.getCurrentWayPointId());
        assertTrue(task.getWayPointById(11).isDone());
        assertFalse(task.isDone());

        // Checking out the last waypoint leaves no current waypoint and marks 12 done.
        task.checkout();
        assertNull(task.getCurrentWayPoint());
        assertTrue(task.getWayPointById(12).isDone());
    }

    @Test
    public void serializesTaskBackToServerJson() throws Exception {
        Task task = new Task(100, new JSONObject(TASK_JSON));
        SdkTaskSerializer serializer = new SdkTaskSerializer(id -> id == 100 ? task : null, NO_STORED_JSON);

        // The extra ids add "waypoint" and "inventory" objects next to "task": here, waypoint 12
        // and inventory row 502.
        JsonObject json = serializer.serializeToJson(100, 12, 502);

        assertNotNull(json);
        JsonObject taskJson = json.getAsJsonObject("task");
        assertEquals(100, taskJson.get("id").getAsLong());
        assertEquals("Deliver flowers", taskJson.get("title").getAsString());
        // The active waypoint stays 11 in the output even though waypoint 12 was asked for as the
        // "waypoint" object.
        assertEquals(11, taskJson.get("active_way_point_id").getAsLong());
        JsonArray waypoints = taskJson.getAsJsonArray("way_points");
        assertEquals(2, waypoints.size());
        // way_points are written in route order, so position 1, the pickup, comes first even
        // though it was second in the input.
        assertEquals("1 Pickup Rd", waypoints.get(0).getAsJsonObject().get("address").getAsString());
        assertEquals(2, taskJson.getAsJsonArray("task_inventories").size());
        assertEquals(12, json.getAsJsonObject("waypoint").get("id").getAsLong());
        assertEquals(2, json.getAsJsonObject("inventory").get("quantity").getAsInt());
        // With id 999 the lookup returns no task, and serializeToJson returns null instead of
        // throwing.
        assertNull(serializer.serializeToJson(999));
    }

    @Test
    public void aFormNoteIsSerializedWithItsOwnFields() throws Exception {
        JSONObject json = new JSONObject(TASK_JSON);
        // The note value is a JSON string nested inside a string, and the serializer writes it out
        // as an object, so note.box can be read as "A7".
        json.put("task_notes", new org.json.JSONArray("[{\"id\":1,\"way_point_id\":11,\"note\":\"{\\\"box\\\":\\\"A7\\\"}\"}]"));
        Task task = new Task(100, json);
        JsonObject note = new SdkTaskSerializer(id -> id == 100 ? task : null, NO_STORED_JSON).serializeToJson(100)
                .getAsJsonArray("task_notes").get(0).getAsJsonObject();
        assertEquals("A7", note.getAsJsonObject("note").get("box").getAsString());
    }
}
