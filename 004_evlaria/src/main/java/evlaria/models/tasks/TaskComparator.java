package evlaria.models.tasks;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.models.TaskComparable;
import evlaria.util.TimeUtil;

/**
 * The order of tasks in the driver's list.
 */
public final class TaskComparator {
    private TaskComparator() {
    }

    /** Lower priority first; tasks of the same priority by run, then by id. */
    public static int compareByPriority(@NonNull TaskComparable first, @NonNull TaskComparable second) {
        int result = Long.compare(first.getPriority(), second.getPriority());
        if (result != 0) return result;
        result = Long.compare(first.getRunId(), second.getRunId());
        if (result != 0) return result;
        return Long.compare(first.getId(), second.getId());
    }

    /** Earlier server times first; a missing time goes last. */
    public static int compareScheduledAt(@Nullable String first, @Nullable String second) {
        boolean firstEmpty = TextUtils.isEmpty(first);
        boolean secondEmpty = TextUtils.isEmpty(second);
        if (firstEmpty || secondEmpty) return Boolean.compare(firstEmpty, secondEmpty);
        return Long.compare(TimeUtil.getTimeFromServerDateString(first), TimeUtil.getTimeFromServerDateString(second));
    }
}
