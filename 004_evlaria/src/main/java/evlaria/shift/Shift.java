/*
 * Models one driver shift as an immutable record of id, start time, end time and task count, built
 * from server JSON or directly and written to the database through serializeToDB. A shift counts
 * as on only when it has a nonzero id and no end time, so NONE and any ended shift are both off.
 */
package evlaria.shift;

import android.content.ContentValues;

import androidx.annotation.NonNull;

import evlaria.util.TimeUtil;

import org.json.JSONObject;

/**
 * A shift of the driver: on from its start until it ends.
 */
public class Shift {
    /** The shift of a driver who has none. */
    public static final Shift NONE = new Shift(0, 0, 0, 0);

    private final long id;
    private final long startTime;
    private final long endedAt;
    private final int totalTasks;

    public Shift(long id, long startTime, long endedAt, int totalTasks) {
        this.id = id;
        this.startTime = startTime;
        this.endedAt = endedAt;
        this.totalTasks = totalTasks;
    }

    /** From the server: "id", "start_time", "end_time" (server times) and "total_tasks". */
    @NonNull
    public static Shift fromJson(@NonNull JSONObject json) {
        return new Shift(json.optLong("id"),
                serverTime(json, "start_time"),
                serverTime(json, "end_time"),
                json.optInt("total_tasks"));
    }

    private static long serverTime(JSONObject json, String key) {
        // A null or empty server time becomes 0. For end_time, 0 means not ended: id 7 with
        // end_time null gives isOn true.
        return json.isNull(key) || json.optString(key).isEmpty() ? 0 : TimeUtil.getTimeFromServerDateString(json.optString(key));
    }

    public long getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndedAt() {
        return endedAt;
    }

    public int getTotalTasks() {
        return totalTasks;
    }

    /** Started and not ended. */
    public boolean isOn() {
        // NONE has id 0, so it is off whatever its times say.
        return id != 0 && endedAt == 0;
    }

    public boolean isOff() {
        return !isOn();
    }

    @NonNull
    public ContentValues serializeToDB() {
        ContentValues values = new ContentValues();
        // The database keys differ from the JSON ones: the end time is stored under ended_at, not
        // end_time.
        values.put("id", id);
        values.put("start_time", startTime);
        values.put("ended_at", endedAt);
        values.put("total_tasks", totalTasks);
        return values;
    }

    @NonNull
    @Override
    public String toString() {
        return "Shift{id=" + id + ", startTime=" + startTime + ", endedAt=" + endedAt + ", on=" + isOn() + '}';
    }
}
