package evlaria.models.tasks;

import androidx.annotation.NonNull;

/**
 * How the driver's task list is ordered, as the configuration's "task_ordering_method" gives it.
 */
public enum SortType {
    BY_DISTANCE(0),
    BY_SCHEDULED_TIME(1),
    BY_PRIORITY(2);

    public static final SortType DEFAULT_SORT_TYPE = BY_PRIORITY;

    private final int id;

    SortType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @NonNull
    public static SortType getById(int id) {
        for (SortType type : values()) {
            if (type.id == id) return type;
        }
        return DEFAULT_SORT_TYPE;
    }
}
