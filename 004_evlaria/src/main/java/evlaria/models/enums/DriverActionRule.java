package evlaria.models.enums;

import androidx.annotation.Nullable;

/**
 * When a driver (user state) action is due.
 */
public enum DriverActionRule {
    BEFORE_START_SHIFT(0),
    BEFORE_END_SHIFT(1);

    private final int id;

    DriverActionRule(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The API path the action's results go under: before a shift there is none yet (the shift
     * id is 0), so those go to the driver's own actions; the end-of-shift ones to their shift.
     */
    public String getApiPath(long resourceId) {
        return this == BEFORE_START_SHIFT ? "/driver_actions" : "/shifts/" + resourceId + "/driver_actions";
    }

    @Nullable
    public static DriverActionRule getById(int id) {
        for (DriverActionRule rule : values()) {
            if (rule.id == id) return rule;
        }
        return null;
    }
}
