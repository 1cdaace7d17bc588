package evlaria.shift;

import androidx.annotation.NonNull;

import evlaria.actions.UserStateActionsProvider;
import evlaria.models.enums.DriverActionRule;
import evlaria.providers.ConfigProvider;

/**
 * A shift starts only once the driver actions due before it were shown and the mandatory ones
 * done.
 */
public class ShiftAssignmentsPreconditionsChecker implements ShiftPreconditionsChecker {
    /** The actions due before the shift were not all shown to the driver. */
    public static final int RESULT_CODE_ACTIONS_NOT_DISPLAYED = 8;
    /** A mandatory action due before the shift is not done. */
    public static final int RESULT_CODE_MANDATORY_ACTIONS_NOT_FULFILLED = 7;

    @NonNull
    private final ConfigProvider configProvider;

    public ShiftAssignmentsPreconditionsChecker(@NonNull ConfigProvider configProvider) {
        this.configProvider = configProvider;
    }

    @Override
    public int checkStartShiftPreconditions() {
        UserStateActionsProvider actions = configProvider.getConfiguration().getUserStateActionsProvider();
        if (!actions.areActionsDisplayed(DriverActionRule.BEFORE_START_SHIFT)) {
            return RESULT_CODE_ACTIONS_NOT_DISPLAYED;
        }
        if (actions.areMandatoryActionsNotFulfilled(DriverActionRule.BEFORE_START_SHIFT)) {
            return RESULT_CODE_MANDATORY_ACTIONS_NOT_FULFILLED;
        }
        return PRECONDITIONS_MET;
    }
}
