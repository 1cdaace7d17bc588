package evlaria.models.configuration.task_cancel;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * A reason the driver may give for cancelling a task, maybe only for tasks of one tag or type.
 */
public class TaskCancelReason {
    private final int id;
    @NonNull
    private final String text;
    private final long tagId;
    @NonNull
    private final java.util.Set<evlaria.models.configuration.TaskActionItem> actions;
    @NonNull
    private final TaskCancelType taskType;

    public TaskCancelReason(@NonNull JSONObject json) {
        id = json.optInt("id");
        text = json.isNull("text") ? "" : json.optString("text", "");
        tagId = json.optLong("tag_id");
        actions = new java.util.LinkedHashSet<>(evlaria.models.parsers.TaskActionsParser.parseActions(json.optJSONArray("mandatory_actions")));
        taskType = TaskCancelConfig.getCancelOptionForTaskType(json.optInt("pickup_dropoff_option", -1));
    }

    public int getId() {
        return id;
    }

    @NonNull
    public String getText() {
        return text;
    }

    public long getTagId() {
        return tagId;
    }

    /** The kind of task it is for (ANY for all). */
    @NonNull
    public TaskCancelType getTaskType() {
        return taskType;
    }

    /** The actions the driver must do when giving this reason. */
    @NonNull
    public java.util.Set<evlaria.models.configuration.TaskActionItem> getActions() {
        return actions;
    }

    public boolean isTagged() {
        return tagId != 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "TaskCancelReason{id=" + id + ", text='" + text + "', tagId=" + tagId + ", taskType=" + taskType + '}';
    }
}
