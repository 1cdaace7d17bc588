package evlaria.content.infrastracture;

/**
 * The role of the storage that keeps the tasks on the device, beside the task storage operations
 * themselves.
 */
public interface TasksPersistentStorage {
}
