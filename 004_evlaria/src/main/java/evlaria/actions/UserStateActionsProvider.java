package evlaria.actions;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.models.configuration.DriverActionItem;
import evlaria.models.enums.DriverActionRule;

import java.util.Collection;

/**
 * Per-rule access to configured actions and to the displayed and fulfilled state recorded for
 * them.
 */
public interface UserStateActionsProvider {

    /**
     * @return all user state actions where {@link DriverActionItem#getRule()} = {@param rule}
     */
    @NonNull
    Collection<DriverActionItem> getActionsByRule(@NonNull DriverActionRule rule);

    /**
     * @return all un-displayed actions by rule {@param rule}
     */
    @NonNull
    Collection<DriverActionItem> getUnDisplayedActionsByRule(@NonNull DriverActionRule rule);

    /**
     * @return all un-fulfilled and mandatory actions for rule {@param rule}
     */
    @NonNull
    Collection<DriverActionItem> getUnFulfilledMandatoryActionsByRule(@NonNull DriverActionRule rule);

    @Nullable
    DriverActionItem getActionById(long actionId);

    /**
     * @return the actions of {@param actionItems} for which
     * {@link DriverActionItem#isTopLevel()} is true
     */
    @NonNull
    Collection<DriverActionItem> getTopLevelActions(@NonNull  Collection<DriverActionItem> actionItems);

    /**
     * @param rule user state action
     * @return true if some top-level mandatory action of the rule is not fulfilled
     */
    boolean areMandatoryActionsNotFulfilled(@NonNull DriverActionRule rule);

    /**
     * @param rule user state action
     *
     * @return true when all actions of rule {@param rule} are displayed
     */
    boolean areActionsDisplayed(@NonNull DriverActionRule rule);

    /**
     * Once an action is displayed, the actions is added to the displayed actions map
     * for the specific rule {@param rule}
     * @param rule the rule the will contain displayed actions
     * @param actions the actions that were displayed
     */
    void markActionsDisplayed(@NonNull DriverActionRule rule, @NonNull Collection<DriverActionItem> actions);

    /**
     * Once an action is fulfilled, the actions is added to the fulfilled actions map
     * for the specific rule {@param rule}
     * @param rule the rule that action fulfilled for
     * @param actionItem the action item that was fulfilled
     */
    void markActionDone(@NonNull DriverActionRule rule, @NonNull DriverActionItem actionItem);

    @NonNull
    Collection<DriverActionItem> getAllActions();
}
