/*
 * Task lookup by any of several status codes, or by task id.
 */
package evlaria.providers;

import evlaria.models.Task;

import java.util.List;

public interface ContentProvider {

    public List<? extends Task> getTasksByStatus(int... status);

    public Task getTaskById(long taskId);
}
