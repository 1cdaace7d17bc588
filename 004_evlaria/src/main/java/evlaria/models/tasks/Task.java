/*
 * Models one job made of ordered waypoints, holding its status, prices, customer, scans, notes,
 * inventory and links to neighbouring tasks. Every constructor ends in one main constructor, which
 * picks the current waypoint and then attaches scans, notes, inventory and done questions in that
 * order. Status changes go through setStatus or the guarded accept, reject, start, checkIn and
 * checkout methods. These keep the current waypoint on the first waypoint not yet done and clear
 * it once the task ends. updateTaskIfItWasChanged merges a newer server copy into this instance,
 * keeping local-only state and reporting what changed to a listener. serializeToDB flattens the
 * task into database columns.
 */
package evlaria.models.tasks;

import android.content.ContentValues;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import evlaria.content.inventory.InventoryItemMatcher;
import evlaria.driver.model.result.TaskStartResult;
import evlaria.logging.BringgLog;
import evlaria.models.Customer;
import evlaria.models.DoneQuestion;
import evlaria.models.InventoryItem;
import evlaria.models.NoteData;
import evlaria.models.Scan;
import evlaria.models.ServicePlan;
import evlaria.models.SharedLocation;
import evlaria.models.builder.NoteBuilder;
import evlaria.models.configuration.TaskActionItem;
import evlaria.models.enums.PaymentMethod;
import evlaria.models.parsers.ScansParser;
import evlaria.models.parsers.SharedLocationsParser;
import evlaria.models.parsers.TaskActionsParser;
import evlaria.util.TimeUtil;
import evlaria.util.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A task is either a normal task or a cluster task. It is a cluster task when clusterArea is
 * non-null, and then status, done state, waypoints and inventory lookups partly defer to the
 * cluster area. It also takes part in a chain of linked tasks through the LinkedTask references.
 */
public class Task implements evlaria.models.Task, LinkedTask {
    /**
     * getPickupDropOffType reads the waypoint at this position through
     * WayPointCollection.getByPosition, so the meaning of the position follows that method's
     * indexing.
     */
    public final static int WAY_POINT_POSITION_FOR_PICKUP_DROP_OFF_TYPE = 2;

    /**
     * Fallback handed to optDouble when a price key is present but not readable as a number, so
     * such prices parse as 0.00.
     */
    private static final double DEFAULT_PRICING_VALUE = 0;
    private static final String TAG = "Task";
    private final static boolean CHECKOUT_FUTURE_ADVANCES_CURRENT = true;
    /**
     * Marks "no price known" as Integer.MIN_VALUE at scale 2, that is -2147483648.00. hasPricing
     * and the update merge detect it with BigDecimal.equals, which also compares scale, so the
     * check works only because every stored price is also set to scale 2.
     */
    public static final BigDecimal PRICING_NOT_EXIST =
            BigDecimal.valueOf(Integer.MIN_VALUE).setScale(2, RoundingMode.HALF_UP);

    /**
     * JSON keys shared by the JSON constructor and updateTaskIfItWasChanged; the public ones are
     * also read by other classes.
     */
    public static final String PARAM_NAME_TASK_TYPE_ID = "task_type_id";
    private static final String PARAM_NAME_LINKED_TASK_ID = "linked_task_id";
    private static final String PARAM_LAST_ASSIGNED_TIME = "last_assigned_time";

    public static final String PARAM_NAME_TAG_ID = "tag_id";
    private static final String PARAM_NAME_RUN_ID = "run_id";
    private static final String PARAM_NAME_GROUP_UUID = "group_uuid";
    public static final String PARAM_NAME_GROUP_LEADER_ID = "group_leader_id";
    public static final String PARAM_NAME_TASK_CONFIGURATION_ID = "task_configuration_id";
    private static final String PARAM_NAME_ACTIONS = "action_data";

    private static final boolean DEFAULT_TIP_ENABLED = false;

    /**
     * isValid expects a positive id for a normal task and a negative id for a cluster task.
     */
    private final long id;
    private long priority;
    private long startedTime;
    private boolean isNew;
    /**
     * Kept as the raw server string, is compared in equals and is written unchanged to the
     * database.
     */
    private final String lastAssignedTime;

    /**
     * Non-null makes this a cluster task. It is fixed at construction, and it changes how isDone,
     * getStatus, getScheduledAt and the inventory and waypoint lookups behave.
     */
    @Nullable
    private final ClusterArea clusterArea;

    /**
     * Taken from the cluster area at construction; a normal task is never a pickup here.
     */
    private final boolean isPickUp;

    /**
     * Set only by linkTask from linkedTaskId and the task type id; 0 means no neighbour on that
     * side. isHead, isLinkedTask and hasNext read these ids, not the object references below.
     */
    private long prevTaskId;
    private long nextTaskId;

    /**
     * Object links filled in from outside through the setters. getStartTaskResult and
     * toLinkedTasksArray walk them, and the start check casts them back to Task.
     */
    @Nullable
    private LinkedTask nextTask;
    @Nullable
    private LinkedTask prevTask;
    @Nullable
    private LinkedTask headTask;
    @Nullable
    private ServicePlan servicePlan;
    @Nullable
    private Collection<String> cancelReasons;

    private int status;
    private String title;
    private String externalId;
    @NonNull
    private final WayPointCollection wayPoints;
    @Nullable
    private Customer customer;
    /**
     * Normally the first waypoint that is not done. It is null once the task is done, canceled or
     * rejected, or when no open waypoint exists. Many getters fall back to the first waypoint, or
     * report lateness, when it is null.
     */
    @Nullable
    private Waypoint currentWayPoint;
    /**
     * The three prices are kept at scale 2 by the constructor and the setters, which keeps equals,
     * hashCode and the PRICING_NOT_EXIST comparison consistent.
     */
    @NonNull
    private BigDecimal totalPrice;
    @NonNull
    private BigDecimal leftToBePaid;
    @NonNull
    private BigDecimal deliveryPrice;
    @NonNull
    private final PaymentMethod paymentMethod;
    /**
     * Set from outside; while true, getStartTaskResult refuses to start the task.
     */
    private boolean future;
    private String lateReason;
    @NonNull
    private final List<SharedLocation> sharedLocations = new LinkedList<>();
    private final boolean tipEnabled;
    /**
     * Ids of every note known to the task, including notes whose waypoint was not found. addNote
     * uses it to refuse a note id a second time.
     */
    @NonNull
    private final HashSet<Long> noteIds = new HashSet<>();
    /**
     * Insertion-ordered set, so scans keep arrival order and a scan equal to one already held is
     * not stored twice. addScan additionally replaces weaker scans with the same scan string.
     */
    @NonNull
    private final Collection<Scan> scansList = new LinkedHashSet<>();
    @Nullable
    private Integer taskTypeId;
    @NonNull
    private final Collection<TaskActionItem> actions;
    private final boolean asap;
    private final long userId;
    private long runId;
    private long endTime;
    private long tagId;
    private long taskConfigurationId;
    private final String groupUUID;
    private final long servicePlanId;
    private final boolean isBroadcast;
    private final long linkedTaskId;

    /**
     * Builds a normal task by delegating with a null cluster area.
     */
    public Task(long id, @NonNull String externalId, @NonNull String title, int status, long activeWayPointId,
                long startedTime, long priority, @NonNull BigDecimal totalPrice,
                @NonNull BigDecimal leftToBePaid, @NonNull BigDecimal deliveryPrice,
                @NonNull PaymentMethod paymentMethod, boolean tipEnabled, boolean asap,
                boolean isBroadcast,long userId, @Nullable Integer taskTypeId,
                long tagId, long runId, @NonNull String groupUUID, @NonNull String lateReason,
                long taskConfigurationId, long linkedTaskId, @NonNull String lastAssignedTime,
                long servicePlanId, @NonNull WayPointCollection wayPoints, @Nullable Customer customer,
                @NonNull Collection<TaskActionItem> actions, @NonNull Collection<NoteData> notes,
                @NonNull Collection<Scan> scans, @NonNull Collection<InventoryItem> inventory,
                @NonNull Collection<SharedLocation> sharedLocations) {
        this(id, externalId, title, status, activeWayPointId, startedTime, priority, totalPrice,
                leftToBePaid, deliveryPrice, paymentMethod, tipEnabled, asap, isBroadcast, userId,
                taskTypeId, tagId, runId, groupUUID, lateReason, taskConfigurationId, linkedTaskId,
                lastAssignedTime, servicePlanId, wayPoints, customer, actions, notes, scans, inventory,
                sharedLocations, null);

    }

    public Task(long id, @NonNull String externalId, @NonNull String title, int status, long activeWayPointId,
                long startedTime, long priority, @NonNull BigDecimal totalPrice,
                @NonNull BigDecimal leftToBePaid, @NonNull BigDecimal deliveryPrice,
                @NonNull PaymentMethod paymentMethod, boolean tipEnabled, boolean asap,
                boolean isBroadcast,long userId, @Nullable Integer taskTypeId,
                long tagId, long runId, @NonNull String groupUUID, @NonNull String lateReason,
                long taskConfigurationId, long linkedTaskId, @NonNull String lastAssignedTime,
                long servicePlanId, @NonNull WayPointCollection wayPoints, @Nullable Customer customer,
                @NonNull Collection<TaskActionItem> actions, @NonNull Collection<NoteData> notes,
                @NonNull Collection<Scan> scans, @NonNull Collection<InventoryItem> inventory,
                @NonNull Collection<SharedLocation> sharedLocations, @Nullable ClusterArea clusterArea) {

        // The setScale calls below round each price half-up to 2 decimals, so 12.345 becomes
        // 12.35.
        this.id = id;
        this.priority = priority;
        this.status = status;
        this.externalId = externalId;
        this.title = title;
        this.startedTime = startedTime;
        this.isBroadcast = isBroadcast;
        this.totalPrice = totalPrice.setScale(2, RoundingMode.HALF_UP);
        this.leftToBePaid = leftToBePaid.setScale(2, RoundingMode.HALF_UP);
        this.deliveryPrice = deliveryPrice.setScale(2, RoundingMode.HALF_UP);
        this.asap = asap;

        this.paymentMethod = paymentMethod;
        this.userId = userId;

        this.linkedTaskId = linkedTaskId;

        this.lastAssignedTime = lastAssignedTime;
        this.tipEnabled = tipEnabled;
        this.taskTypeId = taskTypeId;
        this.tagId = tagId;
        this.groupUUID = groupUUID;
        this.lateReason = lateReason;
        this.taskConfigurationId = taskConfigurationId;
        this.servicePlanId = servicePlanId;
        this.wayPoints = wayPoints;

        this.sharedLocations.addAll(sharedLocations);
        this.customer = customer;
        this.actions = actions;

        this.clusterArea = clusterArea;

        // A cluster task keeps exactly one waypoint. It is built from the cluster's earliest
        // scheduled waypoint, takes the given active waypoint id and the task id, and carries all
        // of the cluster's inventory. The sort uses compareScheduledAt on the scheduled-at
        // strings, and get(0) needs the cluster to hold at least one waypoint.
        if (clusterArea != null) {
            isPickUp = clusterArea.isPickup();
            this.runId = clusterArea.getRunId();

            List<Waypoint> wayPointList = Arrays.asList(clusterArea.getWayPoints());
            Collections.sort(wayPointList,
                    (waypoint, waypointInner) -> TaskComparator.compareScheduledAt(waypoint.getScheduledAt(), waypointInner.getScheduledAt()));

            Waypoint firstClusterWp = wayPointList.get(0);

            // The new waypoint's status is derived from the task status. Everything else is copied
            // from the first cluster waypoint, so getScheduledAt and the customer both come from
            // it.
            Waypoint fakeClusterWp = new Waypoint(activeWayPointId, id, Waypoint.Status.getFromTaskStatus(status), firstClusterWp);
            for(InventoryItem inv : clusterArea.getInventoryItems()) {
                fakeClusterWp.addInventory(inv);
            }

            // Replaces whatever waypoints the collection held, and the customer passed to the
            // constructor is overwritten by the cluster waypoint's customer.
            wayPoints.clear();
            wayPoints.add(fakeClusterWp);

            currentWayPoint = fakeClusterWp;
            setCustomer(fakeClusterWp.getCustomer());
        } else {
            isPickUp = false;
            this.runId = runId;
        }

        // Must run after wayPoints and customer are set: it looks waypoints up in this.wayPoints
        // by id and copies the task customer onto the chosen current waypoint.
        updateWayPoints(wayPoints.getList(), activeWayPointId, status);

        // Scans are attached before inventory on purpose. assignInventory calls
        // matchScansToInventory, which can mark an item scanned only if the matching scan is
        // already in scansList.
        for (Scan scan : scans) {
            addScan(scan);
        }

        // Each note's id is recorded even when its waypoint id matches no waypoint. In that case
        // the note is not attached anywhere.
        for (NoteData note : notes) {
            noteIds.add(note.getId());

            Waypoint waypoint = wayPoints.getWayPointById(note.getWaypointId());

            if(waypoint != null) {
                waypoint.addNote(note);
            }
        }

        // Also records ids of notes that the waypoints already carried when they were built, so
        // addNote later rejects them as duplicates.
        for (Waypoint waypoint : this.wayPoints) {
            noteIds.addAll(waypoint.getNoteIds());
        }

        for (InventoryItem item : inventory) {
            assignInventory(item);
        }
        // Runs last so each waypoint can assign done questions with its inventory already in
        // place.
        assignDoneQuestions();
    }

    /**
     * Builds a task from a server JSON object. Android's optString turns a JSON null into the text
     * "null", which is why that text is tested against. A null or absent external_id falls back to
     * the task id as text, and a missing or null priority falls back to the task id. A missing or
     * null total_price becomes PRICING_NOT_EXIST, while missing left_to_be_paid and delivery_price
     * become 0.00. task_type_id is kept only when it parses as an Integer, so a quoted number
     * gives null. The customer object is parsed twice: once as the waypoints' default customer and
     * once for the task.
     */
    public Task(long taskId, @NonNull JSONObject task) {
        this(taskId,
                JSONObject.NULL.toString().equals(task.optString("external_id")) ? String.valueOf(taskId) : task.optString("external_id"),
                JSONObject.NULL.toString().equals(task.optString("title")) ? "" : task.optString("title"),
                task.optInt("status", 1),
                task.optLong("active_way_point_id"),
                JSONObject.NULL.toString().equals(task.optString("started_time")) ? 0 : TimeUtil.getTimeFromServerDateString(task.optString("started_time")),
                task.has("priority") && !JSONObject.NULL.toString().equals(task.optString("priority")) ? task.optLong("priority") : taskId,
                (task.has("total_price") && !JSONObject.NULL.toString().equals(task.optString("total_price")) ?
                        BigDecimal.valueOf(task.optDouble("total_price", DEFAULT_PRICING_VALUE)) : PRICING_NOT_EXIST)
                        .setScale(2, RoundingMode.HALF_UP),
                BigDecimal.valueOf(task.optDouble("left_to_be_paid", DEFAULT_PRICING_VALUE)).setScale(2, RoundingMode.HALF_UP),
                BigDecimal.valueOf(task.optDouble("delivery_price", DEFAULT_PRICING_VALUE)).setScale(2, RoundingMode.HALF_UP),
                PaymentMethod.from(task.optInt("payment_method")),
                task.has("tip_driver_enabled") && !task.optString("tip_driver_enabled").equals(JSONObject.NULL.toString()) ?
                        task.optBoolean("tip_driver_enabled", DEFAULT_TIP_ENABLED) : DEFAULT_TIP_ENABLED,
                task.optBoolean("asap"),
                task.optBoolean("is_broadcast", false),
                task.optLong("user_id"),
                task.has(PARAM_NAME_TASK_TYPE_ID) && task.opt(PARAM_NAME_TASK_TYPE_ID) instanceof Integer ?
                        Integer.valueOf(task.optInt(PARAM_NAME_TASK_TYPE_ID)) : null,
                task.optLong(PARAM_NAME_TAG_ID),
                task.optLong(PARAM_NAME_RUN_ID),
                JSONObject.NULL.toString().equals(task.optString(PARAM_NAME_GROUP_UUID)) ? "" : task.optString(PARAM_NAME_GROUP_UUID),
                JSONObject.NULL.toString().equals(task.optString("late_reason")) ? "" : Utils.capitalize(task.optString("late_reason")),
                task.optLong(PARAM_NAME_TASK_CONFIGURATION_ID),
                task.optLong(PARAM_NAME_LINKED_TASK_ID, 0),
                task.optString(PARAM_LAST_ASSIGNED_TIME),
                task.optLong("service_plan_id"),
                new WayPointCollection(Waypoint.parseJsonWayPoints(task.optJSONArray("way_points"),
                        Customer.fromJSONOrNull(task.optJSONObject("customer")), taskId)),
                Customer.fromJSONOrNull(task.optJSONObject("customer")),
                TaskActionsParser.parseActions(task.optJSONArray(PARAM_NAME_ACTIONS)),
                NoteBuilder.generateNotes(task.optJSONArray("task_notes"), task.optLong("user_id")),
                ScansParser.INSTANCE.parse(task.optJSONArray("scans")),
                InventoryItem.parseJsonInventories(task.optJSONArray("task_inventories")),
                SharedLocationsParser.INSTANCE.parse(task.optJSONArray("shared_locations")));
    }

    /**
     * Rebuilds a task from stored column values. The actions come as a JSON string, and
     * isBroadcast is always false on this path.
     */
    public Task(long id, @NonNull String externalId, @NonNull String title, int status, long activeWayPointId,
                long startedTime, long priority, @NonNull List<Waypoint> wayPoints, @Nullable Customer customer,
                @NonNull List<InventoryItem> inventory, @NonNull BigDecimal totalPrice,
                @NonNull BigDecimal leftToBePaid, @NonNull BigDecimal deliveryPrice,
                @NonNull PaymentMethod paymentMethod, @NonNull List<Scan> scans,
                boolean tipEnabled, boolean asap, @NonNull String lateReason, long userId,
                @Nullable Integer taskTypeId, long tagId, long runId, @NonNull String groupUUID,
                long taskConfigurationId, long linkedTaskId, @NonNull String lastAssignedTime,
                @NonNull String actionsJson, long servicePlanId,
                @NonNull Collection<NoteData> notes, @NonNull Collection<SharedLocation> sharedLocations) {
        this(id, externalId, title, status, activeWayPointId, startedTime, priority,
                totalPrice.setScale(2, RoundingMode.HALF_UP),
                leftToBePaid.setScale(2, RoundingMode.HALF_UP),
                deliveryPrice.setScale(2, RoundingMode.HALF_UP),
                paymentMethod, tipEnabled, asap, false, userId, taskTypeId, tagId, runId, groupUUID,
                lateReason, taskConfigurationId, linkedTaskId, lastAssignedTime, servicePlanId,
                new WayPointCollection(wayPoints), customer, TaskActionsParser.parseActions(actionsJson),
                notes, scans, inventory, sharedLocations);
    }

    /**
     * Builds a cluster task with empty text fields, no prices, unknown payment method and no
     * notes, scans or inventory. The post-decrement reads the shared static counter and then
     * lowers it. If it held -1, this task gets active waypoint id -1 and the next cluster task
     * gets -2.
     */
    public Task(long id, long userId, long runId, long priority, @NonNull ClusterArea cluster) {
        this(id,
                "",
                "",
                cluster.getStatus(),
                // each cluster task takes the next cluster waypoint id
                ClusterArea.CLUSTER_WAYPOINT_CURRENT_INDEX--,
                cluster.getStartedTime(),
                priority,
                PRICING_NOT_EXIST,
                PRICING_NOT_EXIST,
                PRICING_NOT_EXIST,
                PaymentMethod.UNKNOWN,
                DEFAULT_TIP_ENABLED,
                false,
                false,
                userId,
                null,
                0,
                runId,
                "",
                "",
                0,
                0,
                "",
                0,
                new WayPointCollection(Arrays.asList(cluster.getWayPoints())),
                null,
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                cluster);
    }

    /**
     * Chooses the current waypoint from newWaypoints, which must already be the contents of
     * wayPoints because the fallback lookup searches wayPoints by id. Done, canceled and rejected
     * statuses are pushed onto every waypoint and leave no current waypoint. Otherwise the first
     * waypoint not done wins.
     */
    public final void updateWayPoints(@NonNull List<Waypoint> newWaypoints, long activeWayPointId, int taskStatus) {
        if (taskStatus == Status.STATUS_DONE || taskStatus == Status.STATUS_CANCELED || taskStatus == Status.STATUS_REJECTED) {
            for (Waypoint waypoint : newWaypoints) {
                waypoint.setStatus(taskStatus);
            }
            updateStateToStatus(taskStatus);
            currentWayPoint = null;
        } else {
            Waypoint activeWaypoint = null;

            for (Waypoint waypoint : newWaypoints) {
                if (!waypoint.isDone()) {
                    activeWaypoint = waypoint;
                    break;
                }
            }

            // Only reached with a status other than done, canceled or rejected. When every
            // waypoint is done, the server's active id is tried. No such waypoint moves the task
            // to canceled, and a done one moves it to done; either way no current waypoint is
            // kept.
            boolean activeWaypointFound = true;
            if (activeWaypoint == null) {
                activeWaypoint = getWayPointById(activeWayPointId);
                if (activeWaypoint == null && taskStatus != Status.STATUS_CANCELED && taskStatus != Status.STATUS_DONE) {
                    BringgLog.error(TAG,"on active waypoint found on task but task status is [" + taskStatus + "], marking task as canceled");
                    updateStateToStatus(Status.STATUS_CANCELED);
                    activeWaypointFound = false;
                } else if (activeWaypoint == null || activeWaypoint.isDone()) {
                    updateStateToStatus(Status.STATUS_DONE);
                    activeWaypointFound = false;
                }
            }

            Waypoint newCurrentWayPoint = null;
            if (activeWaypointFound) {
                newCurrentWayPoint = activeWaypoint;

                // The server's active id overrides the local choice only when that waypoint exists
                // and has a larger id. With first open waypoint 10 and server id 12, waypoint 12
                // becomes current; with server id 8 the current waypoint stays 10.
                if (activeWayPointId != 0 && activeWayPointId != activeWaypoint.getId()) {
                    Waypoint waypoint = getWayPointById(activeWayPointId);
                    if (waypoint != null) {
                        BringgLog.error(TAG, "active waypoint id mismatch, " +
                                "\nactiveWayPointId=" + activeWayPointId +
                                ", \nwaypointById=" + waypoint +
                                ", \nactiveWaypoint=" + activeWaypoint);

                        if (activeWayPointId > activeWaypoint.getId()) {
                            BringgLog.info(TAG, "active waypoint moved forward from [" + activeWaypoint.getId() + "] to [" + activeWayPointId + "], "
                                    + "activeWaypoint=" + activeWaypoint);
                            newCurrentWayPoint = waypoint;
                        }
                    }
                }

                // The chosen waypoint takes the task status, and so does the cluster area of a
                // cluster task.
                newCurrentWayPoint.setStatus(taskStatus);

                if (clusterArea != null) {
                    clusterArea.setStatus(taskStatus);
                }

                if (newCurrentWayPoint.getCustomer() == null) {
                    newCurrentWayPoint.setCustomer(getCustomer());
                }

                if (taskStatus == Status.STATUS_DONE || taskStatus == Status.STATUS_CANCELED || taskStatus == Status.STATUS_REJECTED) {
                    BringgLog.info(TAG, "marking waypoint as done to match task status [" + taskStatus + "], "
                            + "\nactiveWaypoint=" + newCurrentWayPoint
                            + ", \ntask=" + toString());
                    newCurrentWayPoint = null;
                }
            }

            currentWayPoint = newCurrentWayPoint;
            BringgLog.info(TAG, "task updated waypoints, currentWpAfter=" + currentWayPoint);
        }

        // Runs after both branches, so a started task whose first waypoint has no start time gets
        // the task's start time.
        updateFirstWayPointStartedTime();

    }

    /**
     * Only acts while the current waypoint is started. It never overwrites a first-waypoint start
     * time that is already set.
     */
    public final void updateFirstWayPointStartedTime() {
        if (isStarted()) {
            Waypoint firstWaypoint = getFirstWayPoint();
            if (firstWaypoint != null && firstWaypoint.getStartedTime() == 0) {
                firstWaypoint.setStartedTime(getStartTime());
            }
        }
    }

    /**
     * The statuses that count as accepted, which is why a started or checked-in task is still
     * accepted.
     */
    public final boolean isAcceptedStatus(int newStatus) {
        // accepted, started or checked in
        return newStatus == Status.STATUS_ACCEPTED || newStatus == Status.STATUS_STARTED || newStatus == Status.STATUS_CHECKED_IN;
    }

    public void assignDoneQuestions() {
        for (Waypoint waypoint : wayPoints) {
            waypoint.assignDoneQuestions();
        }
    }

    /**
     * True when every waypoint before the last is done and the last is not. With [done, done,
     * open] it returns true; with [done, open, open] it returns false. With a single open waypoint
     * it returns true, and with no waypoints it returns false.
     */
    public boolean areAllWayPointsExceptTheLastDone() {
        List<Waypoint> updateWayPoints = getWayPoints();

        if (updateWayPoints.size() < 1) {
            return false;
        } else {
            for (int index = 0; index < updateWayPoints.size() - 1; ++index) {
                Waypoint wp = updateWayPoints.get(index);
                if (wp == null || !wp.isDone()) {
                    return false;
                }
            }

            return !updateWayPoints.get(updateWayPoints.size() - 1).isDone();
        }
    }

    /**
     * A task without waypoints is invalid. Otherwise the sign of the id must match the kind of
     * task: positive for normal tasks, negative for cluster tasks.
     */
    public boolean isValid() {
        if (wayPoints.isEmpty()) {
            return false;
        }
        if (clusterArea == null) {
            return this.id > 0;
        } else {
            return this.id < 0;
        }
    }

    @Override
    public boolean isStarted() {
        return currentWayPoint != null && currentWayPoint.isStarted();
    }

    @Override
    public boolean isCheckedIn() {
        return currentWayPoint != null && currentWayPoint.isCheckedIn();
    }

    /**
     * A cluster task reports the cluster area's done state instead of its own status.
     */
    @Override
    public boolean isDone() {
        if (clusterArea != null) {
            return clusterArea.isDone();
        }
        return status == Status.STATUS_DONE;
    }

    @Override
    public boolean isCanceled() {
        return status == Status.STATUS_CANCELED;
    }

    public boolean isRejected() {
        return status == Status.STATUS_REJECTED;
    }

    @Override
    public boolean isAccepted() {
        return isAcceptedStatus(status);
    }

    /**
     * Assigned means any status other than free, done, canceled or rejected, as judged by the
     * cluster-aware isDone.
     */
    public boolean isAssigned() {
        return isAvailable() && !isFree();
    }

    @Override
    public boolean isAssignedAndNotAccepted() {
        return isAssigned() && !isAccepted();
    }

    @Override
    public boolean isAvailable() {
        return !isDone() && !isCanceled() && !isRejected();
    }

    @Override
    public boolean isFree() {
        return status == Status.STATUS_FREE;
    }

    /**
     * With no current waypoint the task counts as late, and also as late for ETA and as due in the
     * next two methods.
     */
    @Override
    public boolean isLate() {
        if (getCurrentWayPoint() == null) {
            return true;
        }

        return getCurrentWayPoint().isLateToStartForScheduledAt();
    }

    public boolean isLateForETA() {
        if (getCurrentWayPoint() == null) {
            return true;
        }

        return getCurrentWayPoint().isLateToStartForETA();
    }

    public boolean wasDue() {
        if (getCurrentWayPoint() == null) {
            return true;
        }

        return getCurrentWayPoint().wasDue();
    }

    /**
     * A cluster task reads its single waypoint. A normal task reads the current waypoint, then the
     * first waypoint, then falls back to an empty string.
     */
    @Override
    @NonNull
    public String getScheduledAt() {
        if (clusterArea != null)
            return wayPoints.getFirst().getScheduledAt();

        if (currentWayPoint != null) {
            return currentWayPoint.getScheduledAt();
        }

        if (wayPoints.size() > 0) {
            return wayPoints.getFirst().getScheduledAt();
        }

        return "";
    }

    /**
     * Returns the first time the current waypoint has among ETA, scheduled time and start of the
     * time window, in that order, after subtracting TimeUtil's time-zone difference. Returns 0
     * when there is no current waypoint or none of the three is set.
     */
    public long getTimeWillBeLateIfNotStarted() {
        if (getCurrentWayPoint() == null) {
            return 0;
        }

        long schedulingDifferenceTime = 0;
        Waypoint wayPoint = getCurrentWayPoint();

        if (wayPoint.hasETA()) {
            schedulingDifferenceTime = TimeUtil.getTimeFromServerDateString(wayPoint.getETA()) - TimeUtil.getTimeZoneDifferenceInMillis();
        } else if (wayPoint.hasScheduledAt()) {
            schedulingDifferenceTime = TimeUtil.getTimeFromServerDateString(wayPoint.getScheduledAt()) - TimeUtil.getTimeZoneDifferenceInMillis();
        } else if (wayPoint.hasTimeWindow()) {
            schedulingDifferenceTime = TimeUtil.getTimeFromServerDateString(wayPoint.getNoEarlierThan()) - TimeUtil.getTimeZoneDifferenceInMillis();
        }

        return schedulingDifferenceTime;
    }

    public String getStartOfTimeWindow() {
        if (getCurrentWayPoint() == null) {
            return "";
        }

        return getCurrentWayPoint().getNoEarlierThan();
    }

    public void setFuture(boolean future) {
        this.future = future;
    }

    @Override
    public boolean isFuture() {
        return future;
    }

    public boolean isNew() {
        return isNew;
    }

    @Override
    @NonNull
    public String getLateReason() {
        return lateReason != null ? lateReason : "";
    }

    @NonNull
    public List<SharedLocation> getSharedLocations() {
        return sharedLocations;
    }

    /**
     * Each setter rounds its value to scale 2 on its own.
     */
    public void setNewPrice(@NonNull BigDecimal totalPrice, @NonNull BigDecimal deliveryPrice,
                            @NonNull BigDecimal leftToBePaid) {
        setTotalPrice(totalPrice);
        setDeliveryPrice(deliveryPrice);
        setLeftToBePaid(leftToBePaid);
    }

    @Override
    public boolean isTipEnabled() {
        return tipEnabled;
    }

    @Override
    public boolean isAsap() {
        return asap;
    }

    @Override
    public long getRunId() {
        return runId;
    }

    public boolean hasGroupUUID() {
        return !TextUtils.isEmpty(groupUUID);
    }

    @Override
    @NonNull
    public String getGroupUUID() {
        return groupUUID;
    }

    @Override
    public long getTaskConfigurationId() {
        return taskConfigurationId;
    }

    @NonNull
    public Collection<TaskActionItem> getActions() {
        return actions;
    }

    /**
     * Assigns the raw status and then brings the dependent state in line. Free and accepted clear
     * the start time. Started stamps the current time only if no start time exists, so a restart
     * keeps the first stamp. A cluster area already done keeps its status.
     */
    public void setStatus(int status) {
        this.status = status;

        // free or accepted tasks have no start time yet
        if (Status.STATUS_FREE == status || Status.STATUS_ACCEPTED == status) {
            startedTime = 0;
        } else if (Status.STATUS_STARTED == status && this.startedTime == 0) {
            startedTime = Calendar.getInstance().getTimeInMillis();
        }

        if (clusterArea != null && !clusterArea.isDone()) {
            clusterArea.setStatus(status);
        }

        // The current waypoint takes the new status and is dropped if that made it done. A
        // terminal status leaves no current waypoint. Any other status picks the first open
        // waypoint and gives it the status and, if missing, the task customer.
        if (currentWayPoint != null) {
            currentWayPoint.setStatus(status);
            if (currentWayPoint.isDone()) {
                currentWayPoint = null;
            }
        }
        if (status == Status.STATUS_DONE || status == Status.STATUS_CANCELED || status == Status.STATUS_REJECTED) {
            currentWayPoint = null;
        } else {
            if (currentWayPoint == null) {
                for (Waypoint wp : wayPoints) {
                    if (!wp.isDone()) {
                        currentWayPoint = wp;
                        break;
                    }
                }

                if (currentWayPoint != null) {
                    currentWayPoint.setStatus(status);
                    if (currentWayPoint.getCustomer() == null) {
                        currentWayPoint.setCustomer(getCustomer());
                    }
                }
            }
        }
    }

    /**
     * Only a task that is not already accepted and not done, canceled or rejected can be accepted.
     * The return value tells whether the status changed.
     */
    public boolean accept() {
        if (!isAccepted() && isAvailable()) {
            setStatus(Status.STATUS_ACCEPTED);
            return true;
        } else {
            return false;
        }
    }

    /**
     * setStatus already clears the current waypoint for a canceled task; the line after it keeps
     * the result explicit.
     */
    public void cancel() {
        setStatus(Status.STATUS_CANCELED);
        currentWayPoint = null;
    }

    /**
     * Follows the same guard as accept: a task already accepted, started or checked in cannot be
     * rejected.
     */
    public boolean reject() {
        if (!isAccepted() && isAvailable()) {
            setStatus(Status.STATUS_REJECTED);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The status changes only when the checks in getStartTaskResult pass; the returned result
     * carries the reason otherwise.
     */
    @NonNull
    public TaskStartResult start() {
        TaskStartResult result = getStartTaskResult();
        if (result instanceof TaskStartResult.Success) {
            setStatus(Status.STATUS_STARTED);
            return result;
        }

        return result;
    }

    public void setStartedTime(long startedTime) {
        this.startedTime = startedTime;
    }

    /**
     * The checks run in this order, and the first failure is returned. A cluster task, or one
     * already done, skips the acceptance check. Future tasks are refused. A task linked after
     * others must wait for them, and done, started or checked-in tasks give their own errors. A
     * current waypoint already started while the task is not only logs a warning and still
     * succeeds.
     */
    @NonNull
    public TaskStartResult getStartTaskResult() {

        if (!isDone() && !isCluster() && !isAccepted()) {
            BringgLog.error(TAG, "start task error - can't start un-accepted task, task=" + toString());
            return new TaskStartResult.Error(TaskStartResult.ErrorCode.NOT_ACCEPTED);
        }

        if (isFuture()) {
            BringgLog.error(TAG, "start task error - can't start future tasks, task=" + toString());
            return new TaskStartResult.Error(TaskStartResult.ErrorCode.TASK_IS_FUTURE);
        }

        // Walks from the head through next links until it meets this task or a task not yet done.
        // In a chain A(done) -> B(open) -> C, starting C returns B's id. A broken link stops the
        // walk with no error.
        if (isLinkedTask() && !isHead()) {
            // walk the chain from its head up to this task, looking for a task that is not done yet
            Task prevTask = (Task) getHead();
            while (prevTask != this) {
                if (prevTask == null) {
                    BringgLog.error("isLinkedTaskAndPreviousNotCompleted", "link is null");
                    break;
                }
                if (!prevTask.isDone()) {
                    break;
                }
                prevTask = (Task) prevTask.getNextTask();
            }
            if (prevTask != null && prevTask != this) {
                BringgLog.error(TAG, "start task error - task is linked task and previous task not completed, task=" + toString());
                return new TaskStartResult.TaskNotCompleted(prevTask.getId());
            }
        }

        if (isDone()) {
            BringgLog.error(TAG, "start task error - task is done, task=" + toString());
            return new TaskStartResult.Error(TaskStartResult.ErrorCode.ALREADY_DONE);
        }

        if (status == Status.STATUS_STARTED) {
            BringgLog.error(TAG, "start task error - task already started, startedTime=" +
                    new Date(startedTime) +
                    ", task=" + toString());
            return new TaskStartResult.Error(TaskStartResult.ErrorCode.ALREADY_STARTED);
        }

        if (status == Status.STATUS_CHECKED_IN) {
            BringgLog.error(TAG, "start task error - task already checked-in, task=" + toString());
            return new TaskStartResult.Error(TaskStartResult.ErrorCode.ALREADY_STARTED);
        }

        if (status == Status.STATUS_CANCELED) {
            BringgLog.error(TAG, "start task error - task was canceled, task=" + toString());
            return new TaskStartResult.Error(TaskStartResult.ErrorCode.ALREADY_STARTED);
        }

        if (isStarted()) {
            BringgLog.warn(TAG, "start task error - current waypoint is started but task is not, " +
                    "currentWp=" + currentWayPoint +
                    ", task=" + toString());
        }

        return new TaskStartResult.Success(this);
    }

    /**
     * Checking in needs a started current waypoint; otherwise the status is left alone.
     */
    public boolean checkIn() {
        if (isStarted()) {
            setStatus(Status.STATUS_CHECKED_IN);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Needs an accepted, started or checked-in task. If wpId is the current waypoint,
     * updateStateToStatus starts the task first when needed. Any other known waypoint becomes
     * current before the status is set, even if earlier waypoints are still open.
     */
    public boolean checkIn(long wpId) {
        if (isAccepted()) {
            if (wpId == getCurrentWayPointId()) {
                updateStateToStatus(Status.STATUS_CHECKED_IN);
                return true;
            } else {
                Waypoint checkedInWP = getWayPointById(wpId);
                if (checkedInWP != null) {
                    currentWayPoint = checkedInWP;
                    setStatus(Status.STATUS_CHECKED_IN);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Marks the current waypoint done, or the first open one if none is current. It then makes the
     * next open waypoint current, sets the task to started and returns that waypoint. With [open
     * A, open B], checking out A returns B. When nothing is left open the task becomes done and
     * null is returned. Canceled and rejected tasks return null at once.
     */
    @Nullable
    public Waypoint checkout() {
        if (isCanceled() || isRejected()) {
            return null;
        }

        Waypoint wp = currentWayPoint;
        if (wp == null) {
            for (Waypoint waypoint : wayPoints) {
                if (!waypoint.isDone()) {
                    wp = waypoint;
                    break;
                }
            }
        }

        if (wp == null) {
            BringgLog.error(TAG, "checkout called when no valid checkout waypoint was found - task status changed to done, task="+toString());
            updateStateToStatus(Status.STATUS_DONE);
            return null;
        } else {
            wp.setStatus(Waypoint.Status.DONE);
            if (clusterArea != null) {
                clusterArea.setStatus(Status.STATUS_DONE);
            }
        }

        wp = null;
        for (Waypoint waypoint : wayPoints) {
            if (!waypoint.isDone()) {
                wp = waypoint;
                break;
            }
        }
        currentWayPoint = wp;
        if (currentWayPoint == null) {
            updateStateToStatus(Status.STATUS_DONE);
        } else {
            // Assigned directly instead of through setStatus, so the stored start time and the
            // status of other waypoints are left untouched.
            status = Status.STATUS_STARTED;
            currentWayPoint.setStatus(Waypoint.Status.STARTED);
        }

        return currentWayPoint;
    }

    /**
     * A waypoint id that is current is checked out normally. Another open waypoint is, by default,
     * made current and checked out, and the next current waypoint is then the first open one,
     * which may come before it. With forceCurrentWayPointProgress it is only marked done and the
     * current waypoint stays. Unknown or done waypoints leave everything unchanged.
     */
    public Waypoint checkout(long wayPointId, boolean forceCurrentWayPointProgress) {
        Waypoint waypoint = currentWayPoint;
        if (waypoint != null && wayPointId == waypoint.getId()) {
            return checkout();
        } else {
            waypoint = getWayPointById(wayPointId);
            if (waypoint != null && !waypoint.isDone()) {
                if (!forceCurrentWayPointProgress) {
                    currentWayPoint = waypoint;
                    return checkout();
                } else {
                    waypoint.setStatus(Waypoint.Status.DONE);
                    return currentWayPoint;
                }
            } else {
                return currentWayPoint;
            }
        }
    }

    @Override
    @NonNull
    public List<Waypoint> getWayPoints() {
        return wayPoints.getList();
    }

    @Override
    @Nullable
    public Waypoint getCurrentWayPoint() {
        return currentWayPoint;
    }

    @Override
    public long getCurrentWayPointId() {
        return (currentWayPoint != null) ? currentWayPoint.getId() : 0;
    }

    /**
     * Appends the waypoint, and if the task had no current waypoint, takes the first open one,
     * which may be the one just added.
     */
    public void addWayPoint(@NonNull Waypoint wayPoint) {
        wayPoints.add(wayPoint);
        if (currentWayPoint == null) {
            Waypoint wp = null;
            for (Waypoint waypoint : wayPoints) {
                if (!waypoint.isDone()) {
                    wp = waypoint;
                    break;
                }
            }
            if (currentWayPoint != wp) {
                currentWayPoint = wp;
            }
        }
    }

    /**
     * Returns null when the waypoint is unknown, not an empty list, and includes nested items
     * flattened.
     */
    @Nullable
    public List<InventoryItem> getInventoriesByWaypointId(long wpId) {
        Waypoint wp = getWayPointById(wpId);
        return wp == null ? null : wp.getFlattenedInventoryList();
    }

    /**
     * This function returns the inventory items, with 0 quantity items filtered.
     */
    @NonNull
    public List<InventoryItem> getValidInventoriesByWayPointId(long wayPointId) {
        List<InventoryItem> validInventories = new ArrayList<>();

        if (isCluster()) {
            validInventories.addAll(getClusterTaskInventoryItems(wayPointId));
        } else {
            Waypoint wp;
            if ((wp = getWayPointById(wayPointId)) != null) {
                validInventories.addAll(wp.getInventories());
            }
        }

        Iterator<InventoryItem> itr = validInventories.iterator();
        while (itr.hasNext()) {
            if (itr.next().getOriginalQuantity() == 0) {
                itr.remove();
            }
        }
        return validInventories;
    }

    /**
     * Items that a pickup item rejected for drop-off need no scan, so only other unscanned items
     * count.
     */
    public boolean hasRemainingInventoriesToScan(long wayPointId) {
        for (InventoryItem invItem : getValidInventoriesByWayPointId(wayPointId)) {
            if (!invItem.isDropOffInventoryRejectedByPickupItem() && !invItem.wasScanned()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches the task's own waypoints first and then, for a cluster task, the cluster area's
     * waypoints. The first id match wins.
     */
    @Override
    @Nullable
    public Waypoint getWayPointById(long id) {
        for (Waypoint wp : wayPoints) {
            if (wp.getId() == id) {
                return wp;
            }
        }

        if (clusterArea != null) {
            return clusterArea.getWayPointById(id);
        }

        return null;
    }

    @Nullable
    public Waypoint getWayPointByPosition(int position) {
        return wayPoints.getByPosition(position);
    }

    /**
     * Counts leading done waypoints. [done, done, open, done] gives 2, all done gives the waypoint
     * count, and no waypoints gives -1.
     */
    @Override
    public int getCurrentWayPointIndex() {
        int index = 0;
        if (wayPoints.isEmpty()) {
            index = -1;
        } else {
            for (Waypoint waypoint : wayPoints) {
                if (waypoint.isDone()) {
                    index++;
                } else {
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Looks only in the task's own collection, not in the cluster area, and leaves started or done
     * waypoints as they are.
     */
    public void startWayPoint(long wayPointId) {
        Waypoint wayPoint = wayPoints.getWayPointById(wayPointId);

        if (wayPoint != null && !wayPoint.isStarted() && !wayPoint.isDone()) {
            wayPoint.setStatus(Waypoint.Status.STARTED);
        }
    }

    public int getIndexOfWayPoint(long wpId) {
        int index = 0;
        for (Waypoint wp : wayPoints) {
            if (wp.getId() == wpId) {
                return index;
            } else {
                index++;
            }
        }
        return -1;
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * Uses formatIdAsInteger, so distinct long ids can map to the same int.
     */
    public int getIdAsInteger() {
        return formatIdAsInteger(id);
    }

    @Override
    @NonNull
    public String getExternalId() {
        return externalId;
    }

    /**
     * Uses the current waypoint, then the first waypoint, then an empty string, like
     * getScheduledAt.
     */
    @Override
    @NonNull
    public String getExtendedAddress() {
        if (currentWayPoint != null) {
            return currentWayPoint.getExtendedAddress();
        } else if (wayPoints.size() > 0) {
            return wayPoints.getFirst().getExtendedAddress();
        } else {
            return "";
        }
    }

    @Override
    @Nullable
    public ServicePlan getServicePlan(){
        return servicePlan;
    }

    public boolean isFirst(long wpId) {
        Waypoint wp = wayPoints.getFirst();
        return wp != null && wp.getId() == wpId;
    }

    public boolean isLast(long wpId) {
        Waypoint wp =  getLastWayPoint();
        return wp != null && wp.getId() == wpId;
    }

    /**
     * For type ids 2, 4 and 5 the last waypoint is the customer waypoint. Any other or missing
     * type id has none.
     */
    public boolean isCustomerWayPoint(long wayPointId) {
        if (taskTypeId == null) {
            return false;
        }

        if ((taskTypeId == 2) ||
                (taskTypeId == 4) ||
                (taskTypeId == 5)) {
            return isLast(wayPointId);
        }

        return false;
    }

    /**
     * For the three pickup/drop-off type constants, the first waypoint counts only when there are
     * at least two. For the return type, only the single waypoint of a one-waypoint task counts.
     */
    public boolean isWarehouseWayPoint(long wayPointId) {
        if (taskTypeId == null) {
            return false;
        }

        switch (taskTypeId.intValue()) {
            case TASK_TYPE_ID_PICKUP:
            case TASK_TYPE_ID_DROP_OFF:
            case TASK_TYPE_ID_PICKUP_AND_DROP_OFF:
                return wayPoints.size() > 1 && isFirst(wayPointId);
            case TASK_TYPE_ID_RETURN:
                return wayPoints.size() == 1 && isLast(wayPointId);
        }

        return false;
    }

    /**
     * A cluster task reports the cluster area's status while it is available. Once it is done,
     * canceled or rejected, the task's own field is returned.
     */
    @Override
    public int getStatus() {
        if (isAvailable()) {
            if (clusterArea != null) {
                return clusterArea.getStatus();
            }
        }
        return status;
    }

    @Override
    @Nullable
    public Customer getCustomer() {
        return customer;
    }

    /**
     * Builds a fresh list on each call from the notes of every waypoint, in waypoint order.
     */
    @Override
    @NonNull
    public Collection<NoteData> getNotes() {
        List<NoteData> notes = new LinkedList<>();
        for (Waypoint wp : wayPoints) {
            notes.addAll(wp.getNotes());
        }

        return notes;
    }

    public void setCustomer(@Nullable Customer customer) {
        this.customer = customer;
    }

    public void setPriority(long priority) {
        this.priority = priority;
    }

    @Override
    public long getStartTime() {
        return startedTime;
    }

    /**
     * Filled lazily from the last waypoint's checkout time once the task is done, and then kept.
     * It stays 0 while that waypoint has no checkout time.
     */
    public long getEndTime() {
        if (endTime == 0 &&
                isDone()) {
            Waypoint lastWorkingWaypoint = wayPoints.getLast();
            if (lastWorkingWaypoint != null) {
                if (lastWorkingWaypoint.getCheckoutTime() != 0) {
                    endTime = lastWorkingWaypoint.getCheckoutTime();
                }
            }
        }

        return endTime;
    }

    @Override
    public long getUserId() {
        return userId;
    }

    @Override
    @NonNull
    public String getTitle() {
        return title;
    }

    @Override
    public long getPriority() {
        return priority;
    }

    public void setTotalPrice(@NonNull BigDecimal totalPrice) {
        this.totalPrice = totalPrice.setScale(2, RoundingMode.HALF_UP);
    }

    @Override
    @NonNull
    public BigDecimal getTotalPrice() {
        return totalPrice;
    }

    public void setLeftToBePaid(@NonNull BigDecimal leftToBePaid) {
        this.leftToBePaid = leftToBePaid.setScale(2, RoundingMode.HALF_UP);
    }

    @Override
    @NonNull
    public BigDecimal getLeftToBePaid() {
        return leftToBePaid;
    }

    public void setDeliveryPrice(@NonNull BigDecimal deliveryPrice) {
        this.deliveryPrice = deliveryPrice.setScale(2, RoundingMode.HALF_UP);
    }

    @Override
    @NonNull
    public BigDecimal getDeliveryPrice() {
        return deliveryPrice;
    }

    /**
     * Total minus the amount still owed: 50.00 total with 12.50 left gives 37.50. A task with no
     * known price reports 0.
     */
    @Override
    @NonNull
    public BigDecimal getPaidAmount() {
        return (hasPricing()) ? getTotalPrice().subtract(getLeftToBePaid()) : BigDecimal.ZERO;
    }

    /**
     * Works with equals because both sides have scale 2.
     */
    public boolean hasPricing () {
        return !totalPrice.equals(PRICING_NOT_EXIST);
    }

    @Override
    @NonNull
    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * Prefers the title, then the external id unless it is empty or the text "null", and then the
     * numeric id.
     */
    public String getTitleWithFallback() {
        return TextUtils.isEmpty(getTitle()) ? (!TextUtils.isEmpty(getExternalId()) && !JSONObject.NULL.toString().equals(getExternalId()) ? getExternalId() : String.valueOf(getId())) : getTitle();
    }

    public int size() {
        return wayPoints.size();
    }

    /**
     * A title is returned wrapped in double quotes so it reads as a name. Otherwise the external
     * id or, if that is empty, the id is returned.
     */
    public String getIdentifier() {
        if (title != null && !title.isEmpty()) {
            return "\"" + title + "\"";
        } else {
            return TextUtils.isEmpty(externalId) ? String.valueOf(id) : externalId;
        }
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isCurrentWayPoint(long wpId) {
        return currentWayPoint != null && currentWayPoint.getId() == wpId;
    }

    @Override
    @Nullable
    public Waypoint getLastWayPoint() {
        return wayPoints.getLast();
    }

    @Override
    @Nullable
    public Waypoint getFirstWayPoint() {
        return wayPoints.getFirst();
    }

    public boolean isCluster() {
        return clusterArea != null;
    }

    public boolean isNotCluster(){
        return !isCluster();
    }

    public boolean isPickUp() {
        return isPickUp;
    }

    public boolean hasInventoryWithApprovalRequired() {
        return clusterArea != null && clusterArea.hasInventoryWithApprovalRequired();
    }

    @Nullable
    public ClusterArea getClusterArea() {
        return clusterArea;
    }

    /**
     * Normal tasks contain no other tasks, so this returns false for them.
     */
    public boolean isClusterContainsTask(long taskId){
        ClusterArea clusterArea = getClusterArea();
        if(clusterArea == null) {
            return false;
        }

        for(long id : clusterArea.getTaskIds()){
            if(id == taskId) {
                return true;
            }
        }
        return false;
    }

    public boolean hasNote(long noteId) {
        return noteIds.contains(noteId);
    }

    /**
     * The waypoint must exist. noteIds.add returns false for an id already recorded, so a
     * duplicate note is logged and refused, and the waypoint is left untouched.
     */
    public synchronized boolean addNote(long waypointId, @NonNull NoteData noteData) {
        Waypoint wayPoint = getWayPointById(waypointId);
        if (wayPoint == null) {
            BringgLog.error(TAG, "can't add note to waypoint - waypoint not found locally, waypointId=" +
                    waypointId +
                    ", note=" + noteData);
            return false;
        }

        if (noteIds.add(noteData.getId())) {
            wayPoint.addNote(noteData);
            return true;
        } else {
            BringgLog.error(TAG, "can't add note to waypoint - note id already exist, waypointId=" +
                    waypointId +
                    ", note=" + noteData);
        }

        return false;
    }

    /**
     * Returns 0 when the waypoint is unknown, so callers must not treat 0 as a generated id.
     */
    public long generateNoteId(long wayPointId) {
        Waypoint wayPoint = getWayPointById(wayPointId);
        if (wayPoint != null) {
            return wayPoint.generateNoteId();
        }
        return 0;
    }

    /**
     * Marks the item scanned from existing scans before attaching it. It then attaches to the task
     * waypoint with the item's waypoint id, or to the cluster's waypoint. When neither exists the
     * item is not kept.
     */
    public void assignInventory(@NonNull InventoryItem inventoryItem) {
        matchScansToInventory(inventoryItem);
        Waypoint wayPoint = wayPoints.getWayPointById(inventoryItem.getWayPointId());
        if (wayPoint == null) {
            if (clusterArea != null) {
                wayPoint = clusterArea.getWayPointById(inventoryItem.getWayPointId());
            }
        }

        if (wayPoint != null) {
            wayPoint.addInventory(inventoryItem);
        }
    }

    @Override
    @NonNull
    public List<InventoryItem> getInventory() {
        return getFlattenedInventoryHierarchy();
    }

    /**
     * Top-level items only, unlike getFlattenedInventoryHierarchy, which also returns nested
     * items.
     */
    @NonNull
    public List<InventoryItem> getAllTopLevelInventories() {
        List<InventoryItem> inventories = new ArrayList<>();
        for (Waypoint waypoint : wayPoints) {
            inventories.addAll(waypoint.getInventories());
        }
        return inventories;
    }

    /**
     * A cluster task returns the cluster area's flattened list, not its single synthetic
     * waypoint's.
     */
    @NonNull
    public List<InventoryItem> getFlattenedInventoryHierarchy() {
        if (clusterArea != null) {
            return clusterArea.getFlattenedInventories();
        } else {
            List<InventoryItem> items = new ArrayList<>();
            for (Waypoint waypoint : wayPoints) {
                items.addAll(waypoint.getFlattenedInventoryList());
            }
            return items;
        }
    }

    /**
     * A waypoint id of 0 or below means any waypoint and searches the whole task.
     */
    @Nullable
    public InventoryItem getInventoryById(long inventoryItemId, long waypointId) {
        if (waypointId <= 0) {
            return getInventoryById(inventoryItemId);
        }

        Waypoint waypoint = getWayPointById(waypointId);
        return waypoint != null ? waypoint.getInventoryById(inventoryItemId) : null;
    }

    /**
     * Searches the current waypoint first, then every task waypoint, then the cluster's waypoints.
     * If two waypoints hold the same item id, the current waypoint's item wins.
     */
    @Nullable
    public InventoryItem getInventoryById(long inventoryItemId) {
        InventoryItem inventoryItem;

        Waypoint currentWayPoint = getCurrentWayPoint();
        if (currentWayPoint != null && ((inventoryItem = currentWayPoint.getInventoryById(inventoryItemId)) != null)) {
            return inventoryItem;
        }

        for (Waypoint waypoint : wayPoints) {
            if ((inventoryItem = waypoint.getInventoryById(inventoryItemId)) != null) {
                return inventoryItem;
            }
        }

        if (clusterArea != null) {
            for (Waypoint waypoint : clusterArea.getWayPoints()) {
                if ((inventoryItem = waypoint.getInventoryById(inventoryItemId)) != null) {
                    return inventoryItem;
                }
            }
        }
        return null;
    }

    /**
     * set task inventory and return a map of inventory items containing changed quantity or state
     *
     * @param inventoryList - fetched updated inventory from server
     * @param cachedInventoriesById - cached inventory to compare
    */
    @VisibleForTesting
    public Map<InventoryItem, InventoryItem> setAndAssignInventories(@NonNull List<InventoryItem> inventoryList,
                                                                     @NonNull Map<Long, InventoryItem> cachedInventoriesById) {
        Map<InventoryItem, InventoryItem> changedInventories;
        if (clusterArea != null) {
            for (Waypoint waypoint : clusterArea.getWayPoints()) {
                waypoint.resetInventories();
            }

            for (InventoryItem inv : inventoryList) {
                assignInventory(inv);
            }
            changedInventories = Collections.emptyMap();
            return changedInventories;
        } else {
            changedInventories = new HashMap<>();
            Map<Long, Waypoint> waypointMap = new HashMap<>();
            Waypoint waypoint;
            if (inventoryList != null) {
                for (Waypoint taskWaypoint : wayPoints) {
                    taskWaypoint.resetInventories();
                }
                // Keyed by item id, so a later item with the same id replaces the earlier one but
                // keeps the first one's position.
                Map<Long, InventoryItem> updatedInventoryItemsMap = new LinkedHashMap<>();

                for (InventoryItem item : inventoryList) {
                    List<InventoryItem> modifiedList = item.flatten();
                    for (InventoryItem invItem : modifiedList) {
                        waypoint = waypointMap.get(invItem.getWayPointId());
                        if (waypoint == null) {
                            waypoint = getWayPointById(invItem.getWayPointId());
                            if (waypoint == null) {
                                BringgLog.error(TAG,"inventory item waypoint not found, item=" + invItem);
                                continue;
                            } else {
                                waypointMap.put(waypoint.getId(), waypoint);
                            }
                        }

                        invItem.setInventoryBehavior(waypoint.isAllowEditingInventory(), waypoint.isMustApproveInventory(),
                                waypoint.isAllowEditingOriginalQuantity());

                        updatedInventoryItemsMap.put(invItem.getId(), invItem);
                    }
                }

                for (InventoryItem item : updatedInventoryItemsMap.values()) {

                    InventoryItem changedInventoryItem = InventoryItemMatcher.getMatchingChangedItem(cachedInventoriesById, item);

                    if (changedInventoryItem != null) {
                        BringgLog.info(TAG,"task update found matching cached item,\nupdated=" + item + "\n cached=" + changedInventoryItem);
                        changedInventories.put(item, changedInventoryItem);
                    }

                    assignInventory(item);
                }

                assignDoneQuestions();
            }
            return changedInventories;
        }
    }

    @Override
    @NonNull
    public Collection<Scan> getScans() {
        // Returns a copy, so addScan can remove entries from scansList while looping over the
        // copy.
        return Collections.unmodifiableList(new ArrayList<>(scansList));
    }

    public boolean hasScans() {
        return !scansList.isEmpty();
    }

    /**
     * add a scan to task
     *
     * @param scan scan
     */
    public void addScan(@NonNull Scan scan) {
        for (Scan inner : getScans()) {
            String scanString = scan.getScanString();
            if (!TextUtils.isEmpty(scanString) && scanString.equals(inner.getScanString())) {
                if (inner.getTaskInventoryId() < 0 && scan.getTaskInventoryId() > 0) {
                    // replace the optimistic scan with the real one
                    scansList.remove(inner);
                } else if (TextUtils.isEmpty(inner.getType()) && !TextUtils.isEmpty(scan.getType())) {
                    // a typed scan replaces an untyped one
                    scansList.remove(inner);
                }
            }
        }

        scansList.add(scan);
        Waypoint wayPoint = getWayPointById(scan.waypointId);
        if (wayPoint != null && scan.getUserId() == getUserId()) {
            wayPoint.setScanResult(scan);
        }


    }

    /**
     * Only scannable items are matched, and only against completed scans by this task's user. The
     * first match marks the item scanned.
     */
    public void matchScansToInventory(@NonNull InventoryItem inventoryItem) {
        if (inventoryItem.isScannable()) {
            for (Scan scan : scansList) {
                if (!scan.scanned) {
                    continue;
                }

                if (scan.userId == userId && scan.matchToInventory(inventoryItem)) {
                    inventoryItem.setAsScanned();
                    break;
                }
            }
        }
    }

    /**
     * A cluster task defers to the cluster area. A task with no waypoints is not counted as done.
     */
    public boolean areAllWayPointsDone() {
        if (clusterArea != null) {
            return clusterArea.isDone();
        }

        if (getWayPoints().isEmpty()) {
            return false;
        }

        for (Waypoint waypoint : getWayPoints()) {

            if (!waypoint.isDone()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Also false for an empty list, so this and areAllWayPointsDone can both be false.
     */
    public boolean areAllWayPointsNotDone() {
        List<Waypoint> waypoints = getWayPoints();
        if (waypoints.isEmpty()) {
            return false;
        }

        for (Waypoint waypoint : waypoints) {
            if (waypoint.isDone()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public @Nullable Integer getPickupDropOffType() {
        Waypoint wayPoint = getWayPointByPosition(WAY_POINT_POSITION_FOR_PICKUP_DROP_OFF_TYPE);
        return (wayPoint == null) ? null : wayPoint.getPickupDropOffOption();
    }

    /**
     * Walks only this task's waypoints, so waypoints new in newTask do not count. One missing from
     * newTask or with a different status does.
     */
    public boolean isWayPointsStatusChanged(@NonNull Task newTask) {
        boolean isChanged = false;

        for (Waypoint wp : getWayPoints()) {
            Waypoint waypoint = newTask.getWayPointById(wp.getId());
            if (waypoint == null || waypoint.getStatus() != wp.getStatus()) {
                isChanged = true;
                break;
            }
        }

        return isChanged;
    }

    /**
     * Latitude and longitude are compared as exact doubles, so any tiny change in a coordinate
     * counts as a change.
     */
    public boolean isWayPointAddressChanged(@NonNull Task newTask) {
        boolean isChanged = false;

        for (Waypoint wp : getWayPoints()) {
            Waypoint waypoint = newTask.getWayPointById(wp.getId());
            if (waypoint == null ||
                    !waypoint.getExtendedAddress().equals(wp.getExtendedAddress()) ||
                    (wp.getLat() != waypoint.getLat() || wp.getLng() != waypoint.getLng())) {
                isChanged = true;
                break;
            }
        }

        return isChanged;
    }

    @Override
    @Nullable
    public Integer getTaskTypeId() {
        return taskTypeId;
    }

    public void setTaskTypeId(@Nullable Integer taskTypeId) {
        this.taskTypeId = taskTypeId;
    }

    /**
     * Counts this waypoint's scans per scan string: two scans of "A" and one of "B" give {A=2,
     * B=1}.
     */
    @NonNull
    public Map<String, Integer> getScansByWayPointId(long wayPointId) {
        Map<String, Integer> scansByWaypoint = new HashMap<>();

        if (!hasScans()) {
            return scansByWaypoint;
        }

        for (Scan scanResult : getScans()) {
            if (scanResult.waypointId != wayPointId) {
                continue;
            }
            Integer counter = scansByWaypoint.get(scanResult.scanString);
            counter = (counter == null) ? 1 : counter + 1;
            scansByWaypoint.put(scanResult.scanString, counter);
        }

        return scansByWaypoint;
    }

    @Override
    public long getTagId() {
        return tagId;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public void setTaskConfigurationId(long taskConfigurationId){
        this.taskConfigurationId = taskConfigurationId;
    }

    public boolean isWayPointWatchedByCustomer(long wpId) {
        for (SharedLocation sharedLocation : getSharedLocations()) {
            if (sharedLocation.isWatchedForWayPoint(wpId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the cluster-aware getStatus, not the raw field.
     */
    public boolean statusAllowedToTakeOwnership() {
        int status = getStatus();
        // free or canceled
        return status == Status.STATUS_FREE || status == Status.STATUS_CANCELED;
    }

    public boolean isStartedAndNotCheckedIn() {
        return !isCluster() && isStarted() && !isCheckedIn();
    }

    /**
     * Merges a newer server copy of this task into this instance and reports the result to the
     * listener. Tip-collected waypoints, done questions and cached inventory are captured first,
     * because the waypoints and inventory are replaced further down. A missing price keeps the
     * local value. Title and external id change only to non-empty values, while tag id, late
     * reason and configuration id take the server value even when it is 0 or empty.
     */
    public void updateTaskIfItWasChanged(JSONObject task, int newStatus,
                                         boolean copyRejectedInventoryOnTaskUpdate,
                                         UpdateTaskListener updateTaskListener) {
        Set<Long> waypointsWithCollectedTipSet = null;
        for (Waypoint waypoint : getWayPoints()) {
            if (waypoint.isTipCollected()) {
                if (waypointsWithCollectedTipSet == null) {
                    waypointsWithCollectedTipSet = new HashSet<>();
                }
                waypointsWithCollectedTipSet.add(waypoint.getId());
            }
        }

        Set<DoneQuestion> currentDoneQuestionsSet = new HashSet<>();

        for (Waypoint waypoint : wayPoints) {
            currentDoneQuestionsSet.addAll(waypoint.getDoneQuestions());

            List<InventoryItem> inventoryItems = waypoint.getFlattenedInventoryList();
            for (InventoryItem inventoryItem : inventoryItems) {
                Set<Long> doneQuestions = inventoryItem.getDoneQuestionIds();
                for(Long questionId : doneQuestions) {
                    DoneQuestion doneQuestion = new DoneQuestion(questionId, inventoryItem.getId(), inventoryItem.getWayPointId());
                    currentDoneQuestionsSet.add(doneQuestion);
                }
            }
        }

        List<InventoryItem> inventoryItems = getFlattenedInventoryHierarchy();
        Map<Long, InventoryItem> cachedInvItemsMap = new HashMap<>(inventoryItems.size());
        for (InventoryItem item : inventoryItems) {
            cachedInvItemsMap.put(item.getId(), item);
        }

        List<Waypoint> waypoints = null;
        boolean isChanged = false;

        // A missing key gives 0, which updateWayPoints treats as no server preference.
        long activeWayPointId = task.optLong("active_way_point_id", 0);

        BigDecimal newPriceValue = task.has("total_price") && !JSONObject.NULL.toString().equals(task.optString("total_price")) ?
                BigDecimal.valueOf(task.optDouble("total_price", DEFAULT_PRICING_VALUE)) : PRICING_NOT_EXIST;
        newPriceValue = newPriceValue.setScale(2, RoundingMode.HALF_UP);

        BigDecimal leftToBePaid = task.has("left_to_be_paid") && !JSONObject.NULL.toString().equals(task.optString("left_to_be_paid")) ?
                BigDecimal.valueOf(task.optDouble("left_to_be_paid", DEFAULT_PRICING_VALUE)) : PRICING_NOT_EXIST;
        leftToBePaid = leftToBePaid.setScale(2, RoundingMode.HALF_UP);

        BigDecimal deliveryPrice = task.has("delivery_price") && !JSONObject.NULL.toString().equals(task.optString("delivery_price")) ?
                BigDecimal.valueOf(task.optDouble("delivery_price", DEFAULT_PRICING_VALUE)) : PRICING_NOT_EXIST;
        deliveryPrice = deliveryPrice.setScale(2, RoundingMode.HALF_UP);

        long tagId = task.optLong(Task.PARAM_NAME_TAG_ID);

        JSONArray inventoryItemsJson = task.optJSONArray("task_inventories");
        String lateReason = JSONObject.NULL.toString().equals(task.optString("late_reason")) ? "" : Utils.capitalize(task.optString("late_reason"));
        JSONArray wayPointsJson = task.optJSONArray("way_points");
        JSONArray notes = task.optJSONArray("task_notes");
        JSONArray jsonScans = task.optJSONArray("scans");
        JSONObject customer = task.optJSONObject("customer");
        long taskConfigurationId = task.optLong(Task.PARAM_NAME_TASK_CONFIGURATION_ID);
        String title = JSONObject.NULL.toString().equals(task.optString("title")) ? "" : task.optString("title");

        // notes that arrive without a task inventory id keep the one of the matching local note
        if (notes != null && notes.length() > 0) {
            JSONObject note;
            for (int i = 0; i < notes.length(); i++) {
                note = notes.optJSONObject(i);
                if (note != null) {
                    final long noteId = note.optLong("id", -1);
                    final long inventoryId = note.optLong("task_inventory_id", 0);
                    if (noteId > 0 && inventoryId == 0) {
                        Waypoint waypoint = getWayPointById(note.optLong("way_point_id"));
                        if (waypoint != null) {
                            NoteData existingNote = waypoint.getNoteById(noteId);
                            if (existingNote != null && existingNote.getTaskInventoryId() > 0) {
                                try {
                                    note.put("task_inventory_id", existingNote.getTaskInventoryId());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }

        Integer taskTypeId = null;

        if (task.has(Task.PARAM_NAME_TASK_TYPE_ID)) {
            Object parsedTaskTypeId = task.opt(Task.PARAM_NAME_TASK_TYPE_ID);
            if (parsedTaskTypeId instanceof Integer) {
                taskTypeId = (Integer) parsedTaskTypeId;
            }
        }

        // A run id of 0 or below in the update is ignored rather than clearing the local run.
        long runId = task.optLong(Task.PARAM_NAME_RUN_ID, 0);
        if (runId > 0 && runId != this.runId) {
            this.runId = runId;
            isChanged = true;
        }

        if (isAcceptedStatus(newStatus)) {
            accept();
        }

        // A new status is not assigned here; it is only reported to the listener. An incoming
        // started status is not reported while the task is already started locally.
        if (newStatus != Status.STATUS_INVALID && newStatus != getStatus()) {
            if (newStatus != Status.STATUS_STARTED || !isStarted()) {
                isChanged = true;
                if (updateTaskListener != null) {
                    updateTaskListener.onTaskStatusChanged(newStatus);
                }
            } else {
                String message = "task already started, current status=" + this.status +
                        ", updated task status=" + newStatus;

            }
        }

        if (!title.isEmpty() && !title.equals(getTitle())) {
            isChanged = true;
            this.title = title;
        }

        final String newExternalId = JSONObject.NULL.toString().equals(task.optString("external_id")) ? "" : task.optString("external_id");
        if (!newExternalId.isEmpty() && !newExternalId.equals(getExternalId())) {
            isChanged = true;
            this.externalId = newExternalId;
        }

        if (!newPriceValue.equals(PRICING_NOT_EXIST) && !newPriceValue.equals(getTotalPrice())) {
            isChanged = true;
            setTotalPrice(newPriceValue);
        }

        if (!leftToBePaid.equals(PRICING_NOT_EXIST) && !leftToBePaid.equals(getLeftToBePaid())) {
            isChanged = true;
            setLeftToBePaid(leftToBePaid);
        }

        if (!deliveryPrice.equals(PRICING_NOT_EXIST) && !deliveryPrice.equals(getDeliveryPrice())) {
            isChanged = true;
            setDeliveryPrice(deliveryPrice);
        }

        if (tagId != getTagId()) {
            isChanged = true;
            setTagId(tagId);
        }

        if (!lateReason.equals(getLateReason())) {
            isChanged = true;
            this.lateReason = lateReason;
        }

        // The migrator gets this task before the waypoints are replaced, so it can still read the
        // local waypoint data. A non-empty result marks the task changed and goes to the listener.
        // The waypoints are replaced only when the update has some, and the current waypoint is
        // then chosen with the task's current status.
        List<Waypoint> updatedWaypoints = Waypoint.parseJsonWayPoints(wayPointsJson, this.customer, id);
        List<Waypoint> preservedWaypoints = new WaypointDataMigrator()
                .migrateLocalWaypointData(this, updatedWaypoints);

        if (!updatedWaypoints.isEmpty()) {
            waypoints = updatedWaypoints;
            wayPoints.clear();
            wayPoints.addAll(updatedWaypoints);
            updateWayPoints(waypoints, activeWayPointId, this.status);
        }

        if (!preservedWaypoints.isEmpty()) {
            isChanged = true;
        }

        // Incoming scans are merged through addScan, so existing scans are upgraded or kept, not
        // replaced.
        Collection<Scan> newScans = ScansParser.INSTANCE.parse(jsonScans);
        for (Scan newScan : newScans) {
            addScan(newScan);
        }

        Map<InventoryItem, InventoryItem> changedInventory = null;
        Map<InventoryItem, Scan> cachedOrUnknownScannedItem = null;
        if (inventoryItemsJson != null) {

            // When a changed new item is not scanned but its cached copy was, a scan for the new
            // item is rebuilt from the cached item's scan. The rebuilt scan is not added to the
            // task; it is only handed to the listener.
            List<InventoryItem> newInventoryItems = InventoryItem.parseJsonInventories(inventoryItemsJson);
            if (newInventoryItems != null) {
                changedInventory = setAndAssignInventories(newInventoryItems, cachedInvItemsMap);

                if (changedInventory != null && !changedInventory.isEmpty()) {
                    Collection<Scan> currentScans = getScans();
                    cachedOrUnknownScannedItem = new HashMap<>();
                    for (Map.Entry<InventoryItem, InventoryItem> changedInventoryEntry : changedInventory.entrySet()) {
                        InventoryItem newInventoryItem = changedInventoryEntry.getKey();
                        InventoryItem cachedInventoryItem = changedInventoryEntry.getValue();

                        // the updated item is not scanned but its cached copy was:
                        // rebuild the scan for the updated item from the cached item's scan
                        if (!newInventoryItem.wasScanned() &&
                                cachedInventoryItem.wasScanned()) {
                            for (Scan scan : currentScans) {
                                if (scan.getTaskInventoryId() == cachedInventoryItem.getId()) {
                                    cachedOrUnknownScannedItem.put(newInventoryItem,
                                            new Scan(newInventoryItem.getTaskId(),
                                                    newInventoryItem.getWayPointId(),
                                                    newInventoryItem.getInventoryId(),
                                                    newInventoryItem.getId(),
                                                    scan.userId,
                                                    scan.scanString,
                                                    scan.isManual,
                                                    scan.scanned,
                                                    scan.type,
                                                    scan.getActionId()));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Any notes array, even an empty one, marks the task changed.
        if (notes != null) {
            parseNotes(notes);
            isChanged = true;
        }

        if (customer != null) {
            Customer newCustomer = Customer.fromJSON(customer);
            if (!newCustomer.equals(getCustomer())) {
                isChanged = true;
                setCustomer(newCustomer);
            }
        }

        if (taskConfigurationId != getTaskConfigurationId()) {
            isChanged = true;
            setTaskConfigurationId(taskConfigurationId);
        }

        // Covers both directions, so a type id that becomes null also counts as a change.
        if (taskTypeId != null && !taskTypeId.equals(getTaskTypeId()) ||
                (getTaskTypeId() != null && !getTaskTypeId().equals(taskTypeId))) {
            isChanged = true;
            setTaskTypeId(taskTypeId);
        }

        // Local done questions and collected tips are applied again to the new waypoints with the
        // same ids; waypoints gone from the update lose them.
        for (DoneQuestion newDoneQuestion : currentDoneQuestionsSet) {
            Waypoint wp = getWayPointById(newDoneQuestion.getWaypointId());
            if (wp != null) {
                wp.markQuestionAsDone(newDoneQuestion);
            }
        }

        if (waypointsWithCollectedTipSet != null) {
            for (Long waypointId : waypointsWithCollectedTipSet) {
                Waypoint wp = getWayPointById(waypointId);
                if (wp != null) {
                    wp.setTipCollected();
                }
            }
        }

        if (changedInventory != null && !changedInventory.isEmpty()) {
            isChanged = true;
        }

        if (cachedOrUnknownScannedItem != null && !cachedOrUnknownScannedItem.isEmpty()) {
            isChanged = true;
        }

        updateFirstWayPointStartedTime();

        if (updateTaskListener != null) {
            updateTaskListener.onTaskChanged(isChanged, preservedWaypoints, changedInventory, cachedOrUnknownScannedItem);
        }

    }

    /**
     * Unlike addNote, ids already known are not skipped; each parsed note is recorded and attached
     * if its waypoint exists.
     */
    public void parseNotes(@Nullable JSONArray notes) {
        if (notes != null) {
            List<NoteData> newNotes;
            newNotes = NoteBuilder.generateNotes(notes, userId);

            for (NoteData note : newNotes) {
                noteIds.add(note.getId());
                Waypoint wp = wayPoints.getWayPointById(note.getWaypointId());

                if(wp != null) {
                    wp.addNote(note);
                }
            }
        }
    }

    @Override
    @NonNull
    public String getLastAssignedTime() {
        return lastAssignedTime;
    }

    /**
     * Status comes from the cluster-aware getStatus. Prices are stored as doubles rounded to 2
     * places, left_to_be_paid goes in the cash column, and active_waypoint_id is 0 with no current
     * waypoint. getEndTime may fill and keep the end time as a side effect.
     */
    public ContentValues serializeToDB(boolean withId) {
        ContentValues values = new ContentValues();

        if (withId) {
            values.put("id", getId());
        }

        values.put("external_id", getExternalId());
        values.put("user_id", getUserId());
        values.put("title", getTitle());
        values.put("address", getExtendedAddress());
        values.put("scheduled", getScheduledAt());
        values.put("status", getStatus());
        values.put("customer_id", (getCustomer() != null ? getCustomer().getId() : 0L));
        values.put("active_waypoint_id", getCurrentWayPointId());
        values.put("start_time", getStartTime());
        values.put("priority", getPriority());
        values.put("total_price", getTotalPrice().setScale(2, RoundingMode.HALF_UP).doubleValue());
        values.put("cash", getLeftToBePaid().setScale(2, RoundingMode.HALF_UP).doubleValue());
        values.put("delivery_price", getDeliveryPrice().setScale(2, RoundingMode.HALF_UP).doubleValue());
        values.put("payment_method", getPaymentMethod().getId());
        values.put("asap", isAsap() ? 1 : 0);
        values.put("late_reason", getLateReason());
        values.put("tip_enabled", isTipEnabled() ? 1 : 0);
        values.put("ended_at", getEndTime());
        values.put("task_type_id", getTaskTypeId());
        values.put("tag_id", getTagId());
        values.put("run_id", getRunId());
        values.put("linked_task_id", getLinkedTaskId());
        values.put("group_uuid", getGroupUUID());

        values.put("task_configuration_id", getTaskConfigurationId());

        values.put("last_assigned_time", getLastAssignedTime());

        values.put("actions_json", TaskActionItem.toJson(getActions()).toString());
        values.put("service_plan_id", getServicePlanId());

        return values;
    }

    /**
     * Keeps the long within int range: 2147483650 maps to 3 and Integer.MAX_VALUE maps to 0, while
     * negative ids keep their sign.
     */
    public static int formatIdAsInteger(long id) {
        long integerId = (id % Integer.MAX_VALUE);
        return (int) integerId;
    }

    /**
     * A missing key gives an empty string and a JSON null gives the text "null"; both count as
     * empty.
     */
    public static boolean isGroupLeaderIdEmpty(@NonNull JSONObject jsonTaskObject) {
        String groupLeaderIdString = jsonTaskObject.optString(Task.PARAM_NAME_GROUP_LEADER_ID);
        return JSONObject.NULL.toString().equals(groupLeaderIdString) || groupLeaderIdString.isEmpty();
    }

    @NonNull
    @Override
    public String toString() {
        return "id=" + id +
                ", status=" + status +
                ", currentWp=" + (currentWayPoint != null ? currentWayPoint.getId() : 0) +
                ", runId=" + runId +
                ", externalId=" + externalId +
                ", priority=" + priority +
                ", cluster=" + (clusterArea != null) +
                ", title=" + title +
                ", price=" + totalPrice +
                ", cash=" + leftToBePaid +
                ", deliveryPrice=" + deliveryPrice;
    }

    /**
     * Compares the fields that describe the task's state, including the current waypoint and all
     * waypoints. Prices compare with BigDecimal.equals, which also checks scale; all are kept at
     * scale 2.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Task task = (Task) o;

        if (asap != task.asap) {
            return false;
        }
        if (id != task.id) {
            return false;
        }
        if (status != task.status) {
            return false;
        }
        if (!Objects.equals(externalId, task.externalId)) {
            return false;
        }
        if (!Objects.equals(currentWayPoint, task.currentWayPoint)) {
            return false;
        }
        if (!Objects.equals(customer, task.customer)) {
            return false;
        }
        if (!Objects.equals(title, task.title)) {
            return false;
        }
        if (!Objects.equals(wayPoints, task.wayPoints)) {
            return false;
        }

        if (!getTotalPrice().equals(task.getTotalPrice())) {
            return false;
        }
        if (!getLeftToBePaid().equals(task.getLeftToBePaid())) {
            return false;
        }
        if (!getDeliveryPrice().equals(task.getDeliveryPrice())) {
            return false;
        }

        if (!Objects.equals(taskTypeId, task.taskTypeId)) {
            return false;
        }

        if (runId != task.getRunId()) {
            return false;
        }

        if(linkedTaskId != task.linkedTaskId){
            return false;
        }

        if(!Objects.equals(lastAssignedTime, task.lastAssignedTime)){
            return false;
        }
        if(servicePlanId != task.servicePlanId){
            return false;
        }

        return true;
    }

    /**
     * Built from mutable fields such as status, current waypoint and prices, so a task's hash
     * changes as it progresses. linkedTaskId is compared in equals but left out here, which still
     * gives equal tasks equal hashes.
     */
    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (asap ? 1 : 0);
        result = 31 * result + status;
        result = 31 * result + (externalId != null ? externalId.hashCode() : 0);
        result = 31 * result + (customer != null ? customer.hashCode() : 0);
        result = 31 * result + wayPoints.hashCode();
        result = 31 * result + (currentWayPoint != null ? currentWayPoint.hashCode() : 0);
        result = 31 * result + (taskTypeId != null ? taskTypeId.hashCode() : 0);
        result = 31 * result + (int) (runId ^ (runId >>> 32));
        result = 31 * result + (lastAssignedTime != null ? lastAssignedTime.hashCode() : 0);
        result = 31 * result + (int) (servicePlanId ^ (servicePlanId >>> 32));
        result = 31 * result + totalPrice.hashCode();
        result = 31 * result + leftToBePaid.hashCode();
        result = 31 * result + deliveryPrice.hashCode();
        return result;
    }

    @Override
    public void setNextTask(@Nullable LinkedTask next) {
        this.nextTask = next;
    }

    @Override
    public void setPrevTask(@Nullable LinkedTask prev) {
        this.prevTask = prev;
    }

    @Override
    public void setHead(@Nullable LinkedTask head) {
        this.headTask = head;
    }

    @Override
    public @Nullable LinkedTask getHead() {
        return headTask;
    }

    @Override
    public @Nullable
    LinkedTask getNextTask() {
        return nextTask;
    }

    @Override
    public @Nullable
    LinkedTask getPrevTask() {
        return prevTask;
    }

    /**
     * A head has a next task and no previous one, judged by the ids that linkTask sets.
     */
    @Override
    public boolean isHead(){
        return prevTaskId == 0 && nextTaskId != 0;
    }

    @Override
    public boolean isLinkedTask() {
        return nextTaskId != 0 || prevTaskId != 0;
    }

    @Override
    public long getNextTaskId(){
        return nextTaskId;
    }

    @Override
    public long getPrevTaskId(){
        return prevTaskId;
    }

    /**
     * Returns null for an unlinked task. Otherwise it follows next references from the head, so it
     * returns an empty list when no head object has been set.
     */
    @Override
    public ArrayList<LinkedTask> toLinkedTasksArray() {
        if (isLinkedTask()) {
            ArrayList<LinkedTask> tasks = new ArrayList<>();
            LinkedTask head = getHead();
            while (head != null) {
                tasks.add(head);
                head = head.getNextTask();
            }
            return tasks;
        }
        return null;
    }

    /**
     * When the head object is known, a next task that is the head itself is not counted, which
     * stops a walk from looping back to the start.
     */
    @Override
    public boolean hasNext() {
        return nextTaskId != 0 && (headTask == null || headTask != nextTask);
    }

    @Override
    public long getLinkedTaskId() {
        return linkedTaskId;
    }

    /**
     * Nothing happens when there is no linked id, when it points at this task, or when the type id
     * is missing. Type id 4 makes the linked task the previous one, type id 2 makes it the next
     * one, and other type ids set neither side.
     */
    @Override
    public void linkTask() {
        if (linkedTaskId == 0 || linkedTaskId == id) return;

        if(taskTypeId == null){
            return;
        }

        if (taskTypeId == 4) {
            prevTaskId = linkedTaskId;
            nextTaskId = 0;
        } else if (taskTypeId == 2) {
            nextTaskId = linkedTaskId;
            prevTaskId = 0;
        } else {
            String.format("NO linkedTask when taskTypeId = %d, linkedTaskId = %d", (long) taskTypeId, linkedTaskId);
        }
        return;
    }

    /**
     * The planned start of the current waypoint, or an empty string without one.
     */
    public String getPlannedStartTime() {
        if (getCurrentWayPoint() == null) {
            return "";
        }

        return getCurrentWayPoint().getPlannedStartTime();
    }

    @Override
    @NonNull
    public Date getPlannedStart() {
        return new Date(TimeUtil.getTimeFromServerDateString(getPlannedStartTime()));
    }


    /**
     * A threshold of 0 or less always allows the start. Otherwise the task may start once its
     * planned start is within the threshold from now, measured with TimeUtil's time-zone offset.
     * With a 30-minute threshold and a start 20 minutes away, 1,200,000 ms is at most 1,800,000
     * ms, so it returns true. A planned start already past also passes.
     */
    public boolean canBeStarted(long startTimeThresholdInMinutes) {
        if (startTimeThresholdInMinutes <= 0) {
            return true;
        }
        long plannedStartTime = TimeUtil.getTimeFromServerDateString(getPlannedStartTime());
        long currentTimeInDriverTimeZone = System.currentTimeMillis() + TimeUtil.getTimeZoneDifferenceInMillis();
        long timeBeforeTaskStart = plannedStartTime - currentTimeInDriverTimeZone;

        return timeBeforeTaskStart <= startTimeThresholdInMinutes * 60000.0;
    }

    public boolean isBroadcast(){
        return this.isBroadcast;
    }

    @Nullable
    public Waypoint getClosestDropOffWaypoint() {
        return wayPoints.getClosestWayPoint(currentWayPoint, 1);
    }

    public boolean isCurrentWaypointPartOfPickupCluster() {
        return currentWayPoint != null && currentWayPoint.isPartOfPickupCluster();
    }

    /**
     * When the current waypoint belongs to a pickup cluster, sorting uses the closest drop-off
     * waypoint's scheduled time, if it has one. Otherwise the normal scheduled time is used.
     */
    @NonNull
    public String getScheduledAtForSorting() {
        if (isCurrentWaypointPartOfPickupCluster()) {
            Waypoint anchorWaypoint = getClosestDropOffWaypoint();
            if (anchorWaypoint != null && !TextUtils.isEmpty(anchorWaypoint.getScheduledAt())) {
                return anchorWaypoint.getScheduledAt();
            }
        }

        return getScheduledAt();
    }

    /**
     * Only the last waypoint can match, so this returns it or null.
     */
    @Nullable
    public Waypoint getCustomerWayPoint() {
        for (Waypoint waypoint : wayPoints) {
            if (isCustomerWayPoint(waypoint.getId())) {
                return waypoint;
            }
        }

        return null;
    }

    /**
     * Checks run from most to least specific: 5 for warehouse, 4 for customer, 3 for last, 2 for
     * first, 1 for any other, and 0 for an unknown waypoint. For a task with no type id, two
     * waypoints give 2 and 3, and a single waypoint gives 3 because last is checked before first.
     */
    public int getWaypointType(long waypointId) {

        Waypoint waypoint = getWayPointById(waypointId);
        if (waypoint == null) {
            return 0;
        }

        if (isWarehouseWayPoint(waypointId)) {
            return 5;
        }

        if (isCustomerWayPoint(waypointId)) {
            return 4;
        }

        if (isLast(waypointId)) {
            return 3;
        }

        if (isFirst(waypointId)) {
            return 2;
        }

        return 1;
    }

    /**
     * A cluster task asks the cluster area; a normal task uses the waypoint with that id, and
     * false if there is none.
     */
    public boolean allWaypointInventoryRejected(long waypointId){
        if(clusterArea != null) {
            return clusterArea.isAllInventoryRejected(waypointId);
        } else {
            for(Waypoint wp : wayPoints){
                if(wp.getId() == waypointId){
                    return wp.isAllInventoryRejected();
                }
            }
            return false;
        }
    }

    public void updateDoneQuestions(){
        List<Waypoint> waypoints = getWayPoints();
        for(Waypoint wp : waypoints) {
            wp.assignDoneQuestions();
        }
    }

    /**
     * Copies local-only state from an older cached copy into this fresh instance, matching by
     * waypoint and item id. It copies scans, done questions, collected tips, item quantities and
     * rejections. Cached items whose waypoint no longer exists are logged and skipped.
     */
    public void updateLocalDataFromCachedTask(@NonNull Task cachedTask) {
        if (this == cachedTask) {
            return;
        }

        for (Scan scan : cachedTask.getScans()) {
            addScan(scan);
        }

        for (Waypoint waypoint : cachedTask.getWayPoints()) {
            waypoint.assignDoneQuestions();
            for (DoneQuestion doneQuestion : waypoint.getDoneQuestions()) {
                Waypoint wp = getWayPointById(doneQuestion.getWaypointId());
                if (wp != null) {
                    wp.markQuestionAsDone(doneQuestion);
                }
            }

            if (waypoint.isTipCollected()) {
                Waypoint wp = getWayPointById(waypoint.getId());
                if (wp != null) {
                    wp.setTipCollected();
                }
            }

            for (InventoryItem inv : waypoint.getFlattenedInventoryList()) {
                if (inv != null) {
                    Waypoint wp = getWayPointById(inv.getWayPointId());
                    if (wp == null) {
                        BringgLog.error(TAG, "updated task doesn't contain cached inventory waypoint, taskId="
                                + inv.getTaskId() +
                                ", waypointId=" + inv.getWayPointId() +
                                ", inventoryId=" + inv.getId());
                        continue;
                    }

                    InventoryItem currentInv = wp.getInventoryById(inv.getId());
                    if (currentInv != null) {
                        currentInv.updateFrom(inv);
                        if (inv.isFullyRejected()) {
                            currentInv.rejectAllInventory();
                        }

                        if (inv.isDropOffInventoryRejectedByPickupItem()) {
                            currentInv.markAsRejectedDropOffInventory();
                        }

                        for (Long doneQuestionId : inv.getDoneQuestionIds()) {
                            currentInv.markQuestionAsDone(doneQuestionId);
                        }
                    }
                    wp.refreshInventory(inv);
                    // A scanned cached item is matched to the new data by scan string when its id
                    // is negative and by id otherwise. A non-fatal report is sent if the match was
                    // not yet scanned, and then it is marked scanned. Its COC type is copied only
                    // if the match has none.
                    if (inv.wasScanned()) {
                        InventoryItem foundInv = null;
                        if (inv.getId() < 0) {
                            String scanString = inv.getScanString();
                            if (!TextUtils.isEmpty(scanString)) {
                                for (InventoryItem inner : wp.getFlattenedInventoryList()) {
                                    if (scanString.equals(inner.getScanString())) {
                                        foundInv = inner;
                                        break;
                                    }
                                }
                            }
                        } else {
                            foundInv = wp.getInventoryById(inv.getId());
                        }

                        if (foundInv != null) {
                            if (inv.wasScanned()) {
                                if (!foundInv.wasScanned()) {
                                    BringgLog.nonFatal(new Throwable("got inventory update with wrong scanned value"));
                                }
                                foundInv.setAsScanned();

                                Integer invCocType = inv.getCOCType();
                                if (invCocType != null && foundInv.getCOCType() == null) {
                                    foundInv.setCocType(invCocType);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Normal tasks get an empty list. A waypoint id of 0 or below returns the cluster's items if
     * any. A positive id tries the cluster's waypoint and then the task's. When these give
     * nothing, the method falls back to the whole flattened cluster inventory.
     */
    @NonNull
    public List<InventoryItem> getClusterTaskInventoryItems(long waypointId){
        ClusterArea clusterArea = getClusterArea();

        if (clusterArea == null) {
            return Collections.emptyList();
        }

        if (waypointId <= 0) {
            List<InventoryItem> inventoryItemList = clusterArea.getInventoryItems();
            if (!inventoryItemList.isEmpty()) {
                return inventoryItemList;
            }
        } else {
            Waypoint waypoint = clusterArea.getWayPointById(waypointId);
            if (waypoint == null) {
                waypoint = getWayPointById(waypointId);
            }

            if (waypoint != null && waypoint.hasInventories()) {
                return waypoint.getFlattenedInventoryList();
            }
        }

        return getInventory();
    }

    /**
     * Unknown waypoints are logged and count as invalid, as do empty addresses.
     */
    public boolean isAddressValid(long wayPointId) {
        Waypoint waypoint = getWayPointById(wayPointId);
        if (waypoint == null) {
            BringgLog.error(TAG, "isAddressValid: wayPoint is null");
            return false;
        }

        return !TextUtils.isEmpty(waypoint.getAddress());
    }

    /**
     * An unknown waypoint is logged and leaves the inventory unchanged.
     */
    public void removeInventoryById(long waypointId, long taskInventoryId) {
        Waypoint waypoint = getWayPointById(waypointId);
        if (waypoint == null) {
            BringgLog.error(TAG, "error removing inventory from task - inventory not found in " +
                    "memory, taskId=" +
                    id + ", wayPointId=" + waypointId + ", taskInventoryId=" + taskInventoryId);
            return;
        }

        waypoint.removeInventoryById(taskInventoryId);
    }

    /**
     * True for an assigned or accepted task whose first waypoint holds pickup inventory. It also
     * needs either a single waypoint or a waypoint before the last that is still open. The first
     * waypoint is read without a null check, so the task needs at least one waypoint here.
     */
    public boolean isInInventoryPickupState() {
        return (isAssigned() || isAccepted())
                && getFirstWayPoint().containsPickupInventory()
                && (getWayPoints().size() == 1 || !areAllWayPointsExceptTheLastDone());
    }

    /**
     * Routes a status through the guarded transitions, so accept or reject may do nothing in a
     * status that does not allow it. A checked-in status starts the task first when needed. Other
     * statuses, such as done or free, go straight to setStatus.
     */
    public void updateStateToStatus(int newStatus) {
        switch (newStatus) {
            case Status.STATUS_ACCEPTED:
                accept();
                break;
            case Status.STATUS_CHECKED_IN:
                if (!isStarted()) {
                    start();
                }
                checkIn();
                break;
            case Status.STATUS_REJECTED:
                reject();
                break;
            case Status.STATUS_CANCELED:
                cancel();
                break;
            case Status.STATUS_STARTED:
                start();
                break;
            default:
                setStatus(newStatus);
        }
    }

    @Override
    public long getServicePlanId() {
        return servicePlanId;
    }

    /**
     * A service plan counts as present only for a positive id; the plan object itself may still be
     * unset.
     */
    public boolean hasServicePlan() {
        return servicePlanId > 0;
    }

    public void setServicePlan (@Nullable ServicePlan servicePlan) {
        this.servicePlan = servicePlan;
    }

    @Override
    @NonNull
    public Collection<String> getCancelReasons() {
        // An empty list is returned until reasons are set, so callers never get null.
        return cancelReasons != null ? cancelReasons : Collections.emptyList();
    }

    public void setCancelReasons(@NonNull Collection<String> cancelReasons) {
        this.cancelReasons = cancelReasons;
    }

    /**
     * An unknown waypoint returns true, so no assignment is attempted on it.
     */
    public boolean allItemsAssigned(long waypointId) {
        Waypoint wp = getWayPointById(waypointId);
        if (wp == null) {
            BringgLog.error(TAG, "can't find waypoint id " + waypointId + " for ad-hoc assign");
            return true; // can't assign if wp is not found
        }

        return wp.allItemsAssigned();
    }

    public void setRunId(long runId) {
        this.runId = runId;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
