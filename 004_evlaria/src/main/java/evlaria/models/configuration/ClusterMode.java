/*
 * Reads cluster settings once from an optional JSON object: a type, a radius, a time threshold and
 * three display flags. The type also acts as the on switch through isOn. A missing config sets the
 * type to 0, which turns clustering off while the other fields keep their defaults.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Grouping of nearby tasks into clusters, from "cluster_mode".
 */
public class ClusterMode {
    private final int type;
    private final int radius;
    private final long timeThreshold;
    private final boolean mandatoryFinish;
    private final boolean hideTaskList;
    private final boolean displayAsTask;

    public ClusterMode() {
        this(null);
    }

    /**
     * When json is null, as the no-argument constructor passes, every field takes its default.
     */
    public ClusterMode(@Nullable JSONObject json) {
        type = json != null ? json.optInt("type", 0) : 0;
        // The radius defaults to 100 even when the type leaves clustering off.
        radius = json != null ? json.optInt("radius", 100) : 100;
        timeThreshold = json != null ? json.optLong("time_threshold", 0L) : 0L;
        mandatoryFinish = json != null ? json.optBoolean("mandatory_finish", false) : false;
        hideTaskList = json != null ? json.optBoolean("hide_task_list", false) : false;
        displayAsTask = json != null ? json.optBoolean("display_as_task", false) : false;
    }

    public int getType() {
        return type;
    }

    public int getRadius() {
        return radius;
    }

    public long getTimeThreshold() {
        return timeThreshold;
    }

    public boolean isMandatoryFinish() {
        return mandatoryFinish;
    }

    public boolean hideTaskList() {
        return hideTaskList;
    }

    public boolean shouldDisplayAsTask() {
        return displayAsTask;
    }

    /** On unless the type is 0 (off). */
    public boolean isOn() {
        return type != 0;
    }

}
