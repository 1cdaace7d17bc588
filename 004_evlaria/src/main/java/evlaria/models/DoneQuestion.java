/*
 * Links an answered question to a waypoint and an inventory item, both for Gson and for database
 * rows. The SerializedName keys name the JSON fields, while toContentValues writes the table
 * columns. Two entries are equal only when all three ids match, so sets and maps of them dedupe on
 * that triple.
 */
package evlaria.models;

import android.content.ContentValues;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * A question of a task action that the driver answered, for a waypoint and maybe one of its items.
 */
public class DoneQuestion {
    @SerializedName("question_id")
    private final long questionId;
    @SerializedName("task_inventory_id")
    private final long taskInventoryId;
    /**
     * This is the only mutable field, and it takes part in equals and hashCode. Changing it while
     * the object is in a HashSet, or is a HashMap key, leaves it filed under the old hash.
     */
    @SerializedName("way_point_id")
    private long waypointId;

    public DoneQuestion(long questionId, long taskInventoryId, long waypointId) {
        this.questionId = questionId;
        this.taskInventoryId = taskInventoryId;
        this.waypointId = waypointId;
    }

    public long getQuestionId() {
        return questionId;
    }

    public long getTaskInventoryId() {
        return taskInventoryId;
    }

    public long getWaypointId() {
        return waypointId;
    }

    public void setWaypointId(long waypointId) {
        this.waypointId = waypointId;
    }

    /** The row of the DoneQuestions table. */
    @NonNull
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("question_id", questionId);
        // The column here is waypoint_id, but the JSON name is way_point_id, so the two formats do
        // not share keys.
        values.put("waypoint_id", waypointId);
        values.put("task_inventory_id", taskInventoryId);
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DoneQuestion)) return false;
        DoneQuestion that = (DoneQuestion) o;
        return questionId == that.questionId && taskInventoryId == that.taskInventoryId && waypointId == that.waypointId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(questionId, taskInventoryId, waypointId);
    }

    @NonNull
    @Override
    public String toString() {
        return "DoneQuestion{questionId=" + questionId + ", taskInventoryId=" + taskInventoryId + ", waypointId=" + waypointId + '}';
    }
}
