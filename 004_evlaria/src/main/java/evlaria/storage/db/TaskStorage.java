/*
 * Declares lookup of a single task by its id.
 */
package evlaria.storage.db;

import evlaria.models.tasks.Task;

public interface TaskStorage {

    Task getTaskById(long taskId);
}
