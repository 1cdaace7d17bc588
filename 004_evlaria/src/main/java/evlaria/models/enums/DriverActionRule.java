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

    @Nullable
    public static DriverActionRule getById(int id) {
        for (DriverActionRule rule : values()) {
            if (rule.id == id) return rule;
        }
        return null;
    }
}
