package evlaria.connection.enums;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The server environment the SDK talks to.
 */
public enum BringgEnvironment {
    PRODUCTION("production"),
    STAGING("staging"),
    LOCAL("local");

    @NonNull
    private final String value;

    BringgEnvironment(@NonNull String value) {
        this.value = value;
    }

    @NonNull
    public String getValue() {
        return value;
    }

    /** The environment of a stored value; production when none or unknown. */
    @NonNull
    public static BringgEnvironment from(@Nullable String value) {
        for (BringgEnvironment environment : values()) {
            if (environment.value.equalsIgnoreCase(value)) return environment;
        }
        return PRODUCTION;
    }
}
