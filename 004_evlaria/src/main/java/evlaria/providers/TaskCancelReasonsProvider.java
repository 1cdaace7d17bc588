package evlaria.providers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.models.Task;

import java.util.Collection;

public interface TaskCancelReasonsProvider {
    /** The reasons the driver may give to cancel the task (the default ones for no task). */
    @NonNull
    Collection<String> getTaskCancelReasons(@Nullable Task task);
}
