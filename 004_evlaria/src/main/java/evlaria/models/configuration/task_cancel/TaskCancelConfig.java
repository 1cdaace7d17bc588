/*
 * Parses the cancellation section of the configuration into reason categories, keyed by cancel
 * type and by tag id, and answers which reasons, ids and mandatory actions apply. The ANY category
 * serves as the default. When the section is enabled, each parsed reason is filed under its tag if
 * it is tagged, otherwise under its task type. Afterwards, every type category except ANY gets the
 * default reasons merged in after its own. Lookups by type fall back to the default category.
 * Lookups by an unknown tag return -1 or an empty collection. getTaskCancelReasons tries the tag,
 * then the type, then the defaults.
 */
package evlaria.models.configuration.task_cancel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import evlaria.logging.BringgLog;
import evlaria.models.Task;
import evlaria.models.configuration.TaskActionItem;
import evlaria.providers.TaskCancelReasonsProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse and Maintains Task Cancel Reasons.
 */
public class TaskCancelConfig implements TaskCancelReasonsProvider {

    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_ALLOWED_WAY_POINT = "allowed_way_point";
    public static final String KEY_REASONS = "reasons";

    /**
     * These are codes for the allowed way point setting, and the default is ANY (2).
     */
    public static final int CANCEL_WAYPOINT_TYPE_PICKUP = 0;
    public static final int CANCEL_WAYPOINT_TYPE_DROP_OFF = 1;
    public static final int CANCEL_WAYPOINT_TYPE_ANY = 2;
    public static final int DEFAULT_PARAM_ALLOWED_WAY_POINT = TaskCancelConfig.CANCEL_WAYPOINT_TYPE_ANY;
    public static final int CANCEL_TASK_NO_REASON_ID = -1;

    private final String TAG = TaskCancelConfig.class.getSimpleName();

    @NonNull
    private final EnumMap<TaskCancelType, TaskCancelCategory> cancelOptions = new EnumMap<>(TaskCancelType.class);
    @NonNull
    private final LongSparseArray<TaskCancelCategory> tagCancelOption = new LongSparseArray<>();
    private final boolean enabled;
    private int allowedWayPointType;

    /**
     * Maps the task's pickup or drop-off code to a cancel type: 0, 1 and 2 map to PICKUP, DROP_OFF
     * and PICKUP_AND_DROP_OFF, and any other value, for example 7, maps to ANY, which is the
     * default category.
     */
    public static TaskCancelType getCancelOptionForTaskType(int pickupDropOffType) {
        switch (pickupDropOffType) {
            case 0:
                return TaskCancelType.PICKUP;
            case 1:
                return TaskCancelType.DROP_OFF;
            case 2:
                return TaskCancelType.PICKUP_AND_DROP_OFF;
            default:
                return TaskCancelType.ANY;
        }
    }

    public int getAllowedWayPointType() {
        return allowedWayPointType;
    }

    public TaskCancelConfig(@NonNull JSONObject config) {
        this.enabled = config.optBoolean(KEY_ENABLED);
        // The ANY category is created before checking enabled, so getDefaultCategory finds a
        // stored category even when cancellation is disabled.
        cancelOptions.put(TaskCancelType.ANY, new TaskCancelCategory());
        if (enabled) {
            allowedWayPointType = config.optInt(KEY_ALLOWED_WAY_POINT, DEFAULT_PARAM_ALLOWED_WAY_POINT);
            Collection<TaskCancelReason> reasons = parseReasons(config.optJSONArray(KEY_REASONS));
            for (TaskCancelReason reason : reasons) {
                // collect cancel reasons by tag or task type
                TaskCancelCategory category;
                // Tagged reasons go only into their tag's category and never appear in any type
                // category.
                if (reason.isTagged()) {
                    category = tagCancelOption.get(reason.getTagId());
                    if (category == null) {
                        category = new TaskCancelCategory();
                        tagCancelOption.put(reason.getTagId(), category);
                    }
                } else {
                    // A reason whose task type is ANY lands directly in the default category.
                    category = cancelOptions.get(reason.getTaskType());
                    if (category == null) {
                        category = new TaskCancelCategory();
                        cancelOptions.put(reason.getTaskType(), category);
                    }
                }
                category.add(reason);
            }

            // add default reasons for each task type
            for (Map.Entry<TaskCancelType, TaskCancelCategory> entry : cancelOptions.entrySet()) {
                // ANY is skipped so the default category is not merged into itself. Tag categories
                // get no defaults. For example, PICKUP ["Closed"] merged with a default of
                // ["Closed", "Other"] becomes ["Closed", "Other"].
                if (entry.getKey() != TaskCancelType.ANY) {
                    entry.getValue().mergeFrom(getDefaultCategory());
                }
            }
        }
    }

    /**
     * This constructor leaves cancelOptions empty, so every default lookup builds a new empty
     * category.
     */
    public TaskCancelConfig() {
        this.enabled = false;
        this.allowedWayPointType = DEFAULT_PARAM_ALLOWED_WAY_POINT;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @NonNull
    public ArrayList<String> getDefaultTaskCancelReasons() {
        return getDefaultCategory().getReasons();
    }

    public int getDefaultReasonId(@NonNull String reason) {
        return getDefaultCategory().getReasonId(reason);
    }

    @NonNull
    public Set<TaskActionItem> getDefaultMandatoryActions(@NonNull String reason) {
        return getDefaultCategory().getMandatoryActions(reason);
    }

    /**
     * An unknown cancel type is looked up in the default category. A text missing from the chosen
     * category yields -1.
     */
    public int getReasonId(@NonNull String reason, @NonNull TaskCancelType cancelType) {
        TaskCancelCategory category = cancelOptions.get(cancelType);
        if (category == null) {
            category = getDefaultCategory();
        }
        return category.getReasonId(reason);
    }

    /**
     * Unlike the lookup by type, an unknown tag does not fall back to the defaults. It logs an
     * error and returns -1.
     */
    public int getReasonId(long tagId, @NonNull String reason) {
        TaskCancelCategory taskCancelCategory = getCategoryForTag(tagId);

        if (taskCancelCategory != null) {
            return taskCancelCategory.getReasonId(reason);
        }

        BringgLog.error(TAG, "taskCancelCategory is null. reason id: " + CANCEL_TASK_NO_REASON_ID);
        return CANCEL_TASK_NO_REASON_ID;
    }

    @NonNull
    public Set<TaskActionItem> getMandatoryActionsForCancelReason(@NonNull String cancelReason, @NonNull TaskCancelType cancelType) {
        TaskCancelCategory category = cancelOptions.get(cancelType);
        if (category == null) {
            category = getDefaultCategory();
        }
        return category.getMandatoryActions(cancelReason);
    }

    @NonNull
    public Set<TaskActionItem> getMandatoryActionsForTagCancelReason(@NonNull String cancelReason, long tagId) {
        TaskCancelCategory category;
        if ((category = getCategoryForTag(tagId)) != null) {
            return category.getMandatoryActions(cancelReason);
        }

        // Returns a new mutable empty set when the tag has no category.
        return new HashSet<>();
    }

    /**
     * A type category that is missing or empty falls back to the default reasons. The returned
     * list is the category's own list, not a copy.
     */
    @NonNull
    public ArrayList<String> getCancelReasonsForType(@NonNull TaskCancelType cancelType) {
        TaskCancelCategory category = cancelOptions.get(cancelType);
        if (category != null) {
            ArrayList<String> reasons = category.getReasons();
            if (!reasons.isEmpty()) {
                return reasons;
            }
        }

        return getDefaultCategory().getReasons();
    }

    @NonNull
    public ArrayList<String> getCancelReasonsForTag(long tagId) {
        ArrayList<String> tagsReasons;
        TaskCancelCategory category;
        if ((category = getCategoryForTag(tagId)) != null) {
            tagsReasons = category.getReasons();
            return tagsReasons;
        }

        // An unknown tag yields a new empty list, which lets getTaskCancelReasons go on to the
        // type and default lookups.
        return new ArrayList<>();
    }

    @Override
    @NonNull
    public Collection<String> getTaskCancelReasons(@Nullable Task task) {
        // LinkedHashSet keeps the first-seen order and drops duplicate texts, which can arise when
        // a category holds the same text twice.
        Set<String> reasons = new LinkedHashSet<>();
        if (task != null) {
            Integer pickupDropOffType = task.getPickupDropOffType();
            long taskTag = task.getTagId();
            // A tag id of 0 is treated as no tag.
            if (taskTag != 0L) {
                reasons.addAll(getCancelReasonsForTag(taskTag));
            }

            // Type reasons are consulted only when the tag gave none. For example, a task with tag
            // 7 that has no category and type 1 gets the DROP_OFF reasons, or the defaults if that
            // category is missing or empty.
            if (reasons.isEmpty() && pickupDropOffType != null) {
                reasons.addAll(getCancelReasonsForType(getCancelOptionForTaskType(pickupDropOffType)));
            }
        }

        if (reasons.isEmpty()) {
            reasons.addAll(getDefaultTaskCancelReasons());
        }

        // Copying into a new list keeps callers from holding the set or any category's internal
        // list.
        return new ArrayList<>(reasons);
    }

    @NonNull
    public final List<TaskCancelReason> parseReasons(@Nullable JSONArray jArray) {
        // A null or empty array yields an immutable empty list.
        if (jArray == null || jArray.length() == 0) {
            return Collections.emptyList();
        }

        //move "Other" to the end of the list.
        LinkedList<TaskCancelReason> regularReasons = new LinkedList<>();
        LinkedList<TaskCancelReason> otherReasons = new LinkedList<>();
        for (int i = 0; i < jArray.length(); i++) {
            // JSON null entries are skipped without logging.
            if (!jArray.isNull(i)) {
                try {
                    // An entry that is not an object makes getJSONObject throw, so that entry is
                    // logged and dropped while parsing continues.
                    TaskCancelReason reason = new TaskCancelReason(jArray.getJSONObject(i));
                    // Texts equal to "other", ignoring case, are collected separately and appended
                    // at the end, keeping their relative order. For example, ["Other", "Late",
                    // "OTHER"] becomes ["Late", "Other", "OTHER"].
                    if ("other".equalsIgnoreCase(reason.getText())) {
                        otherReasons.add(reason);
                    } else {
                        regularReasons.add(reason);
                    }
                } catch (JSONException e) {
                    BringgLog.error(TAG, "error parsing cancellation reason. " + e.getMessage());
                }
            }
        }
        if (!otherReasons.isEmpty()) {
            regularReasons.addAll(otherReasons);
        }

        return regularReasons;
    }

    @NonNull
    public final TaskCancelCategory getDefaultCategory() {
        TaskCancelCategory category = cancelOptions.get(TaskCancelType.ANY);
        if (category == null) {
            // This branch is reached only after the no-argument constructor. The new category is
            // not stored, so anything added to it is lost.
            return new TaskCancelCategory();
        }

        return category;
    }

    @Nullable
    public final TaskCancelCategory getCategoryForTag(long tagId) {
        // Returns null rather than an empty category for a tag that has no reasons.
        return tagCancelOption.indexOfKey(tagId) >= 0 ? tagCancelOption.get(tagId) : null;
    }


}
