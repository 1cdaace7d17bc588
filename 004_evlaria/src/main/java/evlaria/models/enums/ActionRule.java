package evlaria.models.enums;

import androidx.annotation.NonNull;

/**
 * When a task action may be done, as the server's numeric "rule" gives it.
 */
public enum ActionRule {
    ALLOWED(0),
    UN_ALLOWED(1),
    MANDATORY_AFTER_CHECK_IN(2),
    ChangedByCheckIn(3),
    FromStartedOnly(4),
    USE_RULE_FACTORY(5);

    public final int id;

    ActionRule(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** The action must be done before the waypoint can be left. */
    public boolean isMandatory() {
        return this == MANDATORY_AFTER_CHECK_IN;
    }

    /** The action becomes due with the check-in. */
    public boolean isCheckInRule() {
        return this == MANDATORY_AFTER_CHECK_IN || this == ChangedByCheckIn;
    }

    /** Unknown ids count as ALLOWED. */
    @NonNull
    public static ActionRule getById(int id) {
        for (ActionRule rule : values()) {
            if (rule.id == id) return rule;
        }
        return ALLOWED;
    }
}
