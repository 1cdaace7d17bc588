/*
 * Keeps tasks in memory as an ArrayList that preserves order and a HashMap by id, both changed
 * only under one lock so they stay in step. Only valid, not-done, not-cancelled tasks are stored.
 * Re-adding an id replaces the old object and moves it to the end of the list. intersect keeps
 * just the cached tasks whose ids appear in a given list.
 */
package evlaria.tasks;

import android.util.Log;

import evlaria.models.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class TasksMemoryCache implements TasksCache {
    /**
     * Every access to tasksList and tasksById goes through this single monitor.
     */
    private final Object lock = new Object();
    @NotNull
    private ArrayList<Task> tasksList;
    @NotNull
    private HashMap<Long, Task> tasksById;

    public TasksMemoryCache() {
        tasksList = new ArrayList<>();
        tasksById = new HashMap<>();
    }

    @Override
    public List<Task> getTasks() {
        synchronized (lock) {
            // Returns a copy taken under the lock, so callers can iterate it without the lock.
            return new ArrayList<>(tasksList);
        }
    }

    @Override
    public Task getTaskById(long id) {
        synchronized (lock) {
            return tasksById.get(id);
        }
    }

    @Override
    public void removeTaskById(long id) {
        // The containsKey check runs inside the lock before removing.
        synchronized (lock) {
            if (tasksById.containsKey(id)) {
                removeTaskFromList(id);
                tasksById.remove(id);
            }
        }
    }

    @Override
    public void intersect(List<Task> freeTasks) {
        // The id set is built from the caller's list outside the lock. An empty list removes every
        // cached task.
        Set<Long> taskIds = new HashSet<>();
        for (Task task : freeTasks) {
            taskIds.add(task.getId());
        }
        synchronized (lock) {
            // Ids are collected first and removed after the loop, because removing from tasksList
            // while iterating it would throw ConcurrentModificationException.
            List<Long> tasksToRemove = new ArrayList<>();
            for (Task task : tasksList) {
                if (!taskIds.contains(task.getId())) {
                    tasksToRemove.add(task.getId());
                }
            }
            for (long taskId : tasksToRemove) {
                // This re-enters the lock already held. Java monitors are reentrant, so the call
                // does not block.
                removeTaskById(taskId);
            }
        }
    }

    @Override
    public void updateTasks(@NotNull List<Task> tasks) {
        // Each task takes and releases the lock separately, so other threads can see a partly
        // applied update.
        for (Task task : tasks) {
            addTask(task);
        }
    }

    @Override
    public void addTask(@NotNull Task task) {
        String TAG = "TaskMemoryCache";
        // A rejected task is only logged. An entry already cached under the same id stays in
        // place.
        if (task.isValid() && !task.isDone() && !task.isCanceled()) {
            long id = task.getId();
            synchronized (lock) {
                // For example, with the list [A(1), B(2)], adding B' with id 2 removes B and
                // appends B', giving [A, B'] with the map pointing at B'.
                if (tasksById.containsKey(id)) {
                    removeTaskFromList(id);
                    putTask(id, task);
                } else {
                    putTask(id, task);
                }
            }
        } else {
            Log.e(TAG, "task not valid: id=" + task.getId() + ". status=" + task.getStatus());
        }
    }

    /**
     * @param id the task id
     * @param task the task to add
     */
    private void putTask(long id, Task task) {
        tasksById.put(id, task);
        tasksList.add(task);
    }

    /**
     * Removes the task from the list (using the hash map)
     *
     * @param id the task id to remove
     */
    private void removeTaskFromList(long id) {
        // This must run before the map entry is overwritten, since the old object is found through
        // the map. ArrayList.remove(Object) removes the first element equal to it.
        tasksList.remove(tasksById.get(id));
    }

    @Override
    public void clear() {
        synchronized (lock) {
            tasksList.clear();
            tasksById.clear();
        }
    }
}
