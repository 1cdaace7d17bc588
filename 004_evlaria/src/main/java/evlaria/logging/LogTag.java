package evlaria.logging;

/**
 * Tags of the log lines that mark the driver's main actions; the name is the tag written.
 */
public enum LogTag {
    LOGIN,
    START_SHIFT,
    END_SHIFT,
    GET_SHIFT,
    GET_CONFIG,
    DATA_BASE,
    TASK_START,
    TASK_ARRIVE,
    TASK_CANCEL,
    INVENTORY_SCAN,
    INVENTORY_QTY_CHANGE,
    GEOFENCE_TRIGGERED,
    NEAR_HOME,
    LEFT_HOME,
    BEACON_SCAN_START
}
