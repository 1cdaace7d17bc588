/*
 * A read-only view of one delivery block parsed from a JSON object. Every field is set once in the
 * constructor and never changes.
 */
package evlaria.models;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * A block of work offered to drivers: its time and how many drivers it takes.
 */
public class DeliveryBlock {
    private final long id;
    @NonNull
    private final String title;
    @NonNull
    private final String startTime;
    @NonNull
    private final String endTime;
    private final int capacity;
    private final boolean assigned;

    /**
     * The optX calls never throw: a missing key gives 0, false or an empty string. A JSON null in
     * a text field gives the string "null". Either way, the NonNull fields are filled even from
     * sparse input.
     */
    public DeliveryBlock(@NonNull JSONObject json) {
        id = json.optLong("id");
        title = json.optString("title");
        startTime = json.optString("start_time");
        endTime = json.optString("end_time");
        capacity = json.optInt("capacity");
        assigned = json.optBoolean("assigned");
    }

    public long getId() {
        return id;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    @NonNull
    public String getStartTime() {
        return startTime;
    }

    @NonNull
    public String getEndTime() {
        return endTime;
    }

    public int getCapacity() {
        return capacity;
    }

    public boolean isAssigned() {
        return assigned;
    }

    @NonNull
    @Override
    public String toString() {
        // capacity is not part of this text.
        return "DeliveryBlock{id=" + id + ", title=" + title + ", start=" + startTime + ", end=" + endTime + ", assigned=" + assigned + '}';
    }
}
