/*
 * Parses the open-tasks reply into a success flag and a Task list; parseTasksArray is also called
 * on its own to read other task arrays.
 */
package evlaria.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import evlaria.models.tasks.Task;

/**
 * The driver's open tasks as the server lists them under "user_tasks".
 */
public class OpenTasksResult {
    private final boolean success;
    @NonNull
    private final List<Task> tasks;

    public OpenTasksResult(@Nullable JSONObject result) {
        // Success needs a non-null reply whose success field is true and which contains the array;
        // tasks are still parsed when success is false.
        this.success = result != null && result.optBoolean("success", false) && result.has("user_tasks");
        this.tasks = result == null ? new ArrayList<>() : parseTasksArray(result.optJSONArray("user_tasks"));
    }

    public boolean isSuccess() {
        return success;
    }

    @NonNull
    public List<Task> getTasks() {
        return tasks;
    }

    /** The tasks of the array; entries without an id are skipped. */
    @NonNull
    public static List<Task> parseTasksArray(@Nullable JSONArray tasksArray) {
        List<Task> tasks = new ArrayList<>();
        for (int i = 0; tasksArray != null && i < tasksArray.length(); i++) {
            JSONObject taskJson = tasksArray.optJSONObject(i);
            // optLong returns 0 for a missing id, so [{"id":5},{"name":"x"}] yields one task;
            // entries that are not objects are skipped as well.
            if (taskJson != null && taskJson.optLong("id") > 0) {
                tasks.add(new Task(taskJson.optLong("id"), taskJson));
            }
        }
        return tasks;
    }
}
