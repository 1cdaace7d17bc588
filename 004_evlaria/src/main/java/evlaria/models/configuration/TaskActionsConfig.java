/*
 * Builds the action sets and a tag-id lookup from one JSON object, falling back to empty
 * collections so every getter returns a non-null value after either constructor. Each action
 * object becomes a TaskActionItem, and those whose rule id equals MANDATORY_ACTION_RULE are also
 * put into the mandatory set. The getters return the internal collections themselves, so a
 * caller's changes alter this config.
 */
package evlaria.models.configuration;

import androidx.collection.LongSparseArray;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the actions that can be taken on a task, the mandatory subset of them,
 * and the tag specific configurations, as read from the "actions" and
 * "tag_configurations" arrays of the configuration JSON.
 */
public class TaskActionsConfig {

    public final static int NON_MANDATORY_ACTION_RULE = 0;
    /**
     * Only this rule id puts an action into mandatoryActions. Any other id, including
     * NON_MANDATORY_ACTION_RULE, leaves the action in actions only.
     */
    public final static int MANDATORY_ACTION_RULE = 2;

    private Set<TaskActionItem> actions;
    private Set<TaskActionItem> mandatoryActions;
    private LongSparseArray<TagConfig> tagConfigurations;

    /**
     * The JSON object itself must be non-null, but either array may be missing.
     */
    public TaskActionsConfig(@NotNull JSONObject actionsConfigJson) {
        loadActions(actionsConfigJson.optJSONArray("actions"));
        loadTagConfigurations(actionsConfigJson
                .optJSONArray("tag_configurations"));
    }

    private void loadActions(JSONArray actionsJson) {
        if (actionsJson != null) {
            actions = new HashSet<>();
            mandatoryActions = new HashSet<>();
            for (int i = 0; i < actionsJson.length(); i++) {
                // Entries that are not JSON objects come back as null and are skipped.
                JSONObject actionJson = actionsJson.optJSONObject(i);
                if (actionJson != null) {
                    TaskActionItem taskActionItem = new TaskActionItem(actionJson);
                    // The sets are hash based, so actions equal under TaskActionItem's equals and
                    // hashCode are kept once.
                    actions.add(taskActionItem);
                    if (taskActionItem.getRule().getId() == MANDATORY_ACTION_RULE) {
                        mandatoryActions.add(taskActionItem);
                    }
                }
            }
        } else {
            // A missing actions array also resets tagConfigurations, which loadTagConfigurations
            // replaces right after.
            initEmptyConfig();
        }
    }

    private void loadTagConfigurations(JSONArray tagConfigurationsJson) {
        tagConfigurations = new LongSparseArray<>();
        if (tagConfigurationsJson != null) {
            for (int i = 0; i < tagConfigurationsJson.length(); i++) {
                JSONObject tagConfigsJson = tagConfigurationsJson.optJSONObject(i);
                if (tagConfigsJson != null) {
                    TagConfig tagConfig = new TagConfig(tagConfigsJson);
                    // Keyed by tag id, so a later entry with the same id replaces the earlier one.
                    tagConfigurations.put(tagConfig.getTagId(), tagConfig);
                }
            }
        }
    }

    public TaskActionsConfig() {
        initEmptyConfig();
    }

    private void initEmptyConfig() {
        this.actions = new HashSet<>();
        this.tagConfigurations = new LongSparseArray<>();
        this.mandatoryActions = new HashSet<>();
    }

    public Set<TaskActionItem> getActions() {
        return actions;
    }

    public Set<TaskActionItem> getMandatoryActions() {
        return mandatoryActions;
    }

    public LongSparseArray<TagConfig> getTagConfigurations() {
        return tagConfigurations;
    }
}
