package evlaria.models.configuration.task_cancel;

/**
 * Which kind of task a cancel reason is for.
 */
public enum TaskCancelType {
    ANY,
    PICKUP,
    DROP_OFF,
    PICKUP_AND_DROP_OFF
}
