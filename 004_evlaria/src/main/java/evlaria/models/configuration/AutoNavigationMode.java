/*
 * Maps the numeric mode ids used in configuration to the moments when navigation opens on its own.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;

/**
 * Whether navigation opens by itself when a task starts.
 */
public enum AutoNavigationMode {
    DISABLED(0),
    ON_START_TASK(1),
    ON_START_TASK_AND_AFTER_CHECKOUT(2);

    private final int id;

    AutoNavigationMode(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @NonNull
    public static AutoNavigationMode getById(int id) {
        for (AutoNavigationMode mode : values()) {
            if (mode.id == id) return mode;
        }
        // An unknown id, such as 5 or -1, falls back to DISABLED instead of failing.
        return DISABLED;
    }
}
