/*
 * Holds the configured driver actions grouped by rule and tracks, per rule, which of them have
 * been displayed and which fulfilled. The parsed actions map is fixed at construction. The
 * displayed and fulfilled maps start empty and only grow through markActionsDisplayed and
 * markActionDone. Queries such as the undisplayed or unfulfilled mandatory actions are computed on
 * each call as the rule's configured actions minus those recorded in the matching tracking map.
 */
package evlaria.actions;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import evlaria.models.configuration.DriverActionItem;
import evlaria.models.enums.DriverActionRule;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStateActions implements UserStateActionsProvider {

    /**
     * Unmodifiable outer map from rule to its parsed actions; it is empty when built with the
     * no-argument constructor.
     */
    public final Map<DriverActionRule, Collection<DriverActionItem>> actions;

    /**
     * Per-rule records of shown and completed actions, filled only by the mark methods and never
     * cleared here.
     */
    public final Map<DriverActionRule, Collection<DriverActionItem>> displayedActions = new HashMap<>();
    public final Map<DriverActionRule, Collection<DriverActionItem>> fulfilledActions = new HashMap<>();

    public UserStateActions(@NonNull JSONArray actionsJson) {
        this.actions = Collections.unmodifiableMap(parseActions(actionsJson));
    }

    public UserStateActions() {
        this.actions = Collections.emptyMap();
    }

    public Map<DriverActionRule, Collection<DriverActionItem>> parseActions(@Nullable JSONArray actionsJson) {
        Map<DriverActionRule, Collection<DriverActionItem>> parsedActions = new HashMap<>();

        if (actionsJson == null) {
            return parsedActions;
        }

        // Each element is parsed on its own: a JSONException is printed and that element skipped,
        // so one bad entry does not drop the rest. Actions are grouped into a HashSet per rule, so
        // items equal by DriverActionItem's equals are kept once.
        for (int i = 0; i < actionsJson.length(); i++) {
            try {
                JSONObject actionJson = actionsJson.getJSONObject(i);
                if (actionJson == null) {
                    continue;
                }

                DriverActionItem action = new DriverActionItem(actionJson);
                Collection<DriverActionItem> actionsForRule = parsedActions.get(action.getRule());
                if (actionsForRule == null) {
                    actionsForRule = new HashSet<>();
                }
                actionsForRule.add(action);
                parsedActions.put(action.getRule(), actionsForRule);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return parsedActions;
    }

    @Override
    @NonNull
    public Collection<DriverActionItem> getActionsByRule(@NonNull DriverActionRule rule) {
        Collection<DriverActionItem> actionsOnRule = actions.get(rule);
        // A missing rule gives an empty list rather than null; otherwise the stored collection
        // itself is returned, not a copy.
        return actionsOnRule == null ? Collections.emptyList() : actionsOnRule;
    }

    @Override
    @NonNull
    public Collection<DriverActionItem> getUnDisplayedActionsByRule(@NonNull DriverActionRule rule) {
        Collection<DriverActionItem> actionsOnRule = getActionsByRule(rule);

        Map<DriverActionRule, Collection<DriverActionItem>> displayedActions = getDisplayedActions();
        Collection<DriverActionItem> displayedActionsForRule = displayedActions.get(rule);

        if (displayedActionsForRule == null) {
            return actionsOnRule;
        }

        // Gives the same result as filterActions against the displayed map; the null check above
        // only skips the filtering work.
        return filterActions(rule, displayedActions);
    }

    @Override
    @NonNull
    public Collection<DriverActionItem> getUnFulfilledMandatoryActionsByRule(@NonNull DriverActionRule rule) {
        // Example: if rule R has actions A, B and C, with A and C mandatory, and only C was marked
        // done, the unfulfilled set is A and B and the result is just A.
        Collection<DriverActionItem> unFulfilledActionsForRule = filterActions(rule, fulfilledActions);

        Collection<DriverActionItem> unFulfilledMandatoryActionsForRule = new LinkedHashSet<>();

        for(DriverActionItem driverActionItem : unFulfilledActionsForRule) {
            if (driverActionItem.isMandatory()) {
                unFulfilledMandatoryActionsForRule.add(driverActionItem);
            }
        }

        return Collections.unmodifiableCollection(unFulfilledMandatoryActionsForRule);
    }

    @NonNull
    @VisibleForTesting
    public Collection<DriverActionItem> filterActions(@NonNull DriverActionRule rule, Map<DriverActionRule, Collection<DriverActionItem>> actionsMap) {
        Collection<DriverActionItem> actionsOnRule = getActionsByRule(rule);
        Collection<DriverActionItem> actionsOnRuleFromActionsMap = actionsMap.get(rule);

        if (actionsOnRuleFromActionsMap == null) {
            return actionsOnRule;
        }

        // LinkedHashSet keeps the iteration order of the rule's actions in the filtered result.
        Collection<DriverActionItem> filteredActionsForRule = new LinkedHashSet<>();

        for (DriverActionItem driverActionItem : actionsOnRule) {
            if (!actionsOnRuleFromActionsMap.contains(driverActionItem)) {
                filteredActionsForRule.add(driverActionItem);
            }
        }

        return Collections.unmodifiableCollection(filteredActionsForRule);
    }

    @Override
    public void markActionsDisplayed(@NonNull DriverActionRule rule, @NonNull Collection<DriverActionItem> actions) {
        Map<DriverActionRule, Collection<DriverActionItem>> displayedActions = getDisplayedActions();

        Collection<DriverActionItem> displayedActionsForRule = displayedActions.get(rule);
        if (displayedActionsForRule == null) {
            displayedActionsForRule = new LinkedHashSet<>();
        }
        // Adding to a set ignores actions already recorded, so marking the same action twice is
        // harmless.
        displayedActionsForRule.addAll(actions);

        // The put is what stores a newly created set; for an existing set it just reinstalls the
        // same object.
        this.displayedActions.put(rule, displayedActionsForRule);
    }

    @Override
    public void markActionDone(@NonNull DriverActionRule rule, @NonNull DriverActionItem actionItem) {
        Map<DriverActionRule, Collection<DriverActionItem>> fulfilledActions = getFulfilledActions();

        Collection<DriverActionItem> fulfilledActionsForRule = fulfilledActions.get(rule);
        if (fulfilledActionsForRule == null) {
            fulfilledActionsForRule = new LinkedHashSet<>();
        }
        fulfilledActionsForRule.add(actionItem);

        this.fulfilledActions.put(rule, fulfilledActionsForRule);
    }

    @Override
    @NonNull
    public Collection<DriverActionItem> getTopLevelActions(@NonNull Collection<DriverActionItem> actionItems) {
        Collection<DriverActionItem> topLevelActions = new HashSet<>();

        for(DriverActionItem action : actionItems) {
            if(action.isTopLevel()) {
                topLevelActions.add(action);
            }
        }

        return topLevelActions;
    }

    @Override
    public boolean areMandatoryActionsNotFulfilled(@NonNull DriverActionRule rule) {
        // The result is true only for unfulfilled mandatory actions that are also top level;
        // mandatory actions that are not top level are ignored.
        for(DriverActionItem driverActionItem : getUnFulfilledMandatoryActionsByRule(rule)) {
            if (driverActionItem.isTopLevel()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean areActionsDisplayed(@NonNull DriverActionRule rule) {
        // A rule with no configured actions counts as fully displayed, since its undisplayed set
        // is then empty.
        return getUnDisplayedActionsByRule(rule).isEmpty();
    }

    @Nullable
    @Override
    public DriverActionItem getActionById(long actionId) {
        // Scans a fresh union of all rules in order; if several actions share an id, which one is
        // returned depends on HashSet order.
        for (DriverActionItem actionItem : getAllActions()) {
            if (actionItem.getId() == actionId) {
                return actionItem;
            }
        }

        return null;
    }

    @NonNull
    @Override
    public Collection<DriverActionItem> getAllActions() {
        // A new set is built on each call, so callers may modify it without touching the stored
        // per-rule collections.
        Collection<DriverActionItem> allActions = new HashSet<>();

        for (Collection<DriverActionItem> actionsList : actions.values()) {
            allActions.addAll(actionsList);
        }

        return allActions;
    }

    @VisibleForTesting
    @NonNull
    public Map<DriverActionRule, Collection<DriverActionItem>> getActions() {
        return actions;
    }

    @VisibleForTesting
    @NonNull
    public Map<DriverActionRule, Collection<DriverActionItem>> getDisplayedActions() {
        return displayedActions;
    }

    @VisibleForTesting
    @NonNull
    public Map<DriverActionRule, Collection<DriverActionItem>> getFulfilledActions() {
        return fulfilledActions;
    }
}
