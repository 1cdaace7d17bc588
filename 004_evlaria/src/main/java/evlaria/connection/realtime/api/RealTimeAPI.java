/*
 * Defines the realtime protocol names as string constants: EVENT_ names are matched by the event
 * dispatcher, REGISTER_ names are field keys such as lat, lng and scheduled_at, and BROADCAST_
 * names form a separate group. The dispatcher compares names with String.equals, so case, spaces
 * and spelling must match exactly, as with the mixed-case "routeOptimization finished".
 */
package evlaria.connection.realtime.api;

/**
 * List of real time api events
 */

public interface RealTimeAPI {

    String EVENT_TASK_UPDATE = "task update";
    String EVENT_NEW_TASK = "new task";
    String EVENT_NEW_TASK_TO_GRAB = "new task to grab";
    String EVENT_TASK_REMOVED = "task removed";
    String EVENT_WAY_POINT_ADDED = "waypoint added";
    String EVENT_WAY_POINT_UPDATED = "waypoint updated";
    String EVENT_SUBSCRIBE_SUCCESS = "subscribe success";
    String EVENT_CONNECT_SUCCESS = "connect success";
    String EVENT_CUSTOMER_UPDATE = "customer update";
    String EVENT_SHARE_LOGS = "share logs";
    String EVENT_EMPLOYEE_ANNOUNCEMENT = "employee announcement";
    String EVENT_ANNOUNCEMENT = "announcement";
    String EVENT_NEW_NOTE = "new note";
    String EVENT_REFRESH_TASK = "request refresh";
    /**
     * This has the same value as BROADCAST_BRINGG_KEEP_ALIVE.
     */
    String EVENT_BRINGGALIVE = "b";
    String EVENT_TASK_DONE = "task done";
    String EVENT_WAYPOINT_VIEWED = "waypoint viewed";
    String EVENT_CONFIGURATION_UPDATED = "configuration updated";
    String EVENT_SHIFT_ENDED = "shift ended";
    String EVENT_READY_TO_EXECUTE = "ready to execute";
    String EVENT_MASS_REMOVE = "mass remove";
    String EVENT_DRIVER_RATED = "driver rated";
    String EVENT_ROUTE_OPTIMIZATION_COMPLETED = "routeOptimization finished";
    String EVENT_NEW_BROADCASTED_TASK = "broadcasted task to grab";
    String EVENT_RUN_UPDATED = "run updated";
    String EVENT_BREAK_UPDATED = "actual break updated";
    String EVENT_NAME_CONVERSATION_MESSAGE_CREATED = "conversation message created";
    String EVENT_NAME_CONVERSATION_CREATED = "conversation created";
    String EVENT_NAME_CONVERSATION_UPDATE = "conversation update";
    String EVENT_NAME_CONVERSATION_REMOVED = "conversation removed";


    /**
     * Both test events go to the same dispatcher branch, onTestEvent, whatever their arguments.
     */
    String EVENT_TESTED = "tested";
    String EVENT_COMPLEX_TESTED = "complex tested";

    /**
     * Contains each of the 32 EVENT_ constants above exactly once, and a new event constant is not
     * in this array until it is added here. Several listed events, such as connect success,
     * subscribe success, announcement, driver rated and the conversation events, have no branch in
     * the dispatcher.
     */
    String[] EVENTS = { EVENT_NEW_TASK, EVENT_NEW_TASK_TO_GRAB, EVENT_TASK_UPDATE, EVENT_TASK_REMOVED,
            EVENT_REFRESH_TASK, EVENT_NEW_NOTE, EVENT_ANNOUNCEMENT, EVENT_CONNECT_SUCCESS,
            EVENT_SUBSCRIBE_SUCCESS, EVENT_SHARE_LOGS, EVENT_CUSTOMER_UPDATE, EVENT_WAY_POINT_ADDED,
            EVENT_BRINGGALIVE, EVENT_TASK_DONE, EVENT_EMPLOYEE_ANNOUNCEMENT, EVENT_WAY_POINT_UPDATED,
            EVENT_CONFIGURATION_UPDATED, EVENT_WAYPOINT_VIEWED, EVENT_SHIFT_ENDED, EVENT_READY_TO_EXECUTE,
            EVENT_MASS_REMOVE, EVENT_DRIVER_RATED, EVENT_ROUTE_OPTIMIZATION_COMPLETED, EVENT_NEW_BROADCASTED_TASK,
            EVENT_NAME_CONVERSATION_MESSAGE_CREATED,EVENT_NAME_CONVERSATION_CREATED,EVENT_NAME_CONVERSATION_UPDATE,
            EVENT_NAME_CONVERSATION_REMOVED, EVENT_RUN_UPDATED, EVENT_BREAK_UPDATED, EVENT_TESTED, EVENT_COMPLEX_TESTED};


    String REGISTER_LAT = "lat";
    String REGISTER_LNG = "lng";
    String REGISTER_ADDRESS = "address";
    String REGISTER_PHONE = "phone";
    String REGISTER_POSITION = "position";
    String REGISTER_SCHEDULED_AT = "scheduled_at";
    String REGISTER_ALLOW_EDITING_INVENTORY = "allow_editing_inventory";
    String REGISTER_MUST_APPROVE_INVENTORY = "must_approve_inventory";

    /**
     * Holds all eight REGISTER_ keys in declaration order, and a new key is part of the array only
     * once it is appended here.
     */
    String[] REGISTERED_CHANGES = { REGISTER_LAT , REGISTER_LNG, REGISTER_ADDRESS,
                REGISTER_PHONE, REGISTER_POSITION, REGISTER_SCHEDULED_AT, REGISTER_ALLOW_EDITING_INVENTORY, REGISTER_MUST_APPROVE_INVENTORY};


    String BROADCAST_USER_CONNECT = "user connect";
    String BROADCAST_SUBSCRIBE = "subscribe as mobile employee";
    String BROADCAST_LOCATION_UPDATE = "location update";
    String BROADCAST_LOW_BATTERY = "low battery";
    String BROADCAST_HIGHT_BATTERY = "high battery";
    /**
     * This is the same value as EVENT_BRINGGALIVE.
     */
    String BROADCAST_BRINGG_KEEP_ALIVE = "b";
}
