/*
 * Models one stop of a task. It is built from field values, from the server's waypoint JSON, or as
 * a cluster copy of another stop. The server JSON is kept as text and parsed again for flags that
 * the other fields lack, such as automatic check-in, SMS and UI data. setStatus maps task statuses
 * onto stop statuses and stamps the start, check-in and checkout times once each. Notes, done
 * questions and a tree of inventory items with sub items are held in memory, and serializeToDB
 * writes the wayPoints table row.
 */
package evlaria.models.tasks;

import android.content.ContentValues;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;


import evlaria.controllers.task.TaskClusterer;
import evlaria.logging.BringgLog;
import evlaria.models.Customer;
import evlaria.models.DoneQuestion;
import evlaria.models.InventoryItem;
import evlaria.models.NoteData;
import evlaria.models.Scan;
import evlaria.models.WayPointUpdatedDataFromApp;
import evlaria.models.WaypointUiData;
import evlaria.models.configuration.TaskActionItem;
import evlaria.models.enums.AddressType;
import evlaria.models.parsers.DoneQuestionParser;
import evlaria.util.TimeUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A stop of a task: where to go, whom to meet, what to pick up or drop off there, and how far the
 * driver got (its status takes the task status codes).
 */
public class Waypoint implements evlaria.models.Waypoint {
    private static final String TAG = "Waypoint";

    /** Waypoint statuses, in the task status codes. */
    public static final class Status {
        public static final int NOT_STARTED = 1;
        public static final int STARTED = 2;
        /**
         * CHECKED_IN sits between STARTED and DONE. The late-to-start checks rely on NOT_STARTED
         * being the lowest of these.
         */
        public static final int CHECKED_IN = 3;
        public static final int DONE = 4;

        private Status() {
        }

        /** The status a waypoint takes from its task's status: free and accepted tasks have not started it. */
        public static int getFromTaskStatus(int taskStatus) {
            // Task statuses before the driver starts all fold into NOT_STARTED. Any other code,
            // including cancelled or rejected, passes through unchanged, which is why isDone also
            // checks those task codes.
            switch (taskStatus) {
                case Task.Status.STATUS_FREE:
                case Task.Status.STATUS_ASSIGNED:
                case Task.Status.STATUS_ACCEPTED:
                    return NOT_STARTED;
                default:
                    return taskStatus;
            }
        }
    }

    private final long id;
    private final long taskId;
    /**
     * The server's order field. parseJsonWayPoints sorts by it and
     * WayPointCollection.getByPosition matches it; it is not a list index.
     */
    private final int position;
    /**
     * Coordinates change through updateFromEvent, only as a valid pair, or through
     * updateWayPointByData, each on its own.
     */
    private double lat;
    private double lng;
    private String name;
    private String address;
    private String secondLineAddress;
    /**
     * Kept as the raw id; getAddressType maps it and reads unknown ids as undefined.
     */
    private final int addressType;
    private final String locationName;
    private final String scheduledAt;
    private final String title;
    private final long customerId;
    private int status;
    private String phone;
    @Nullable
    private Customer customer;
    /**
     * Keyed by note id, so a note whose id is already present replaces the old one. Insertion
     * order is kept for getNotes. Notes made locally carry negative ids from generateNoteId.
     */
    @NonNull
    private final Map<Long, NoteData> notes = new LinkedHashMap<>();
    private final boolean silent;
    /**
     * Millisecond times where 0 means not yet; setStatus checks for 0 before stamping them.
     */
    private long startedTime;
    private long checkinTime;
    private long checkoutTime;
    private final boolean inventoryCommentAdded;
    /**
     * ClusterArea.hasInventoryWithApprovalRequired reads this together with hasInventories.
     */
    private final boolean mustApproveInventory;
    private final boolean allowEditingInventory;
    @Nullable
    private final Boolean allowEditingPayment;
    private final boolean allowEditingOriginalQuantity;
    private final boolean findMe;
    private final boolean paid;
    private boolean tipCollected;
    private String eta;
    /**
     * Delivery confirmation settings as the server's integers; this class stores and returns them
     * without interpreting them.
     */
    private final int deliveryConfirmationScan;
    private final int deliveryConfirmationNote;
    private final int deliveryConfirmationSignature;
    private final int deliveryConfirmationForm;
    private final int deliveryConfirmationPicture;
    private final int deliveryConfirmationCash;
    private final String companyName;
    /**
     * Null when the server sent none, and containsPickupInventory then treats the stop as a
     * pickup.
     */
    @Nullable
    private final Integer pickupDropOffOption;
    private final String borough;
    /**
     * Address parts that updateWayPointByData can change; the final fields beside them are fixed
     * after construction.
     */
    private String city;
    private final String state;
    private String zipCode;
    private final boolean validPhone;
    private final String district;
    private String street;
    private String houseNumber;
    private final long hasToLeaveBy;
    private String noEarlierThan;
    private String noLaterThan;
    private String email;
    @NonNull
    private final Set<DoneQuestion> doneQuestions = new LinkedHashSet<>();
    /**
     * The raw server JSON, or null. When present, the constructor parses it again to fill the
     * automatic check-in, SMS and UI fields below, and the cluster constructor passes it on.
     */
    @Nullable
    private final String serverJson;

    /**
     * Null when the server gave no value, which is distinct from an explicit false.
     */
    @Nullable
    private Boolean autoCheckIn;
    @Nullable
    private Boolean autoCheckout;
    private boolean ignoreAutoCheckIn;
    private boolean ignoreAutoCheckout;
    /**
     * True unless the server JSON says otherwise, so a waypoint without server JSON allows SMS.
     */
    private boolean customerSmsAllowed = true;
    /**
     * Filled only by the JSON constructor and the cluster copy, or replaced through
     * setExtraCustomers.
     */
    @NonNull
    private Collection<Customer> extraCustomers = new ArrayList<>();
    /**
     * Holds root items only. Sub items live inside their parent, which is why lookups go through
     * getFlattenedInventoryList.
     */
    @NonNull
    private final List<InventoryItem> inventories = new ArrayList<>();
    /**
     * Held by reference as set; this class does not compute these actions.
     */
    @NonNull
    private Collection<TaskActionItem> topLevelActions = new ArrayList<>();
    @NonNull
    private Collection<TaskActionItem> remainingMandatoryActions = new ArrayList<>();
    /**
     * Replaced from the server JSON's ui_data; otherwise it keeps an empty color and number 0.
     */
    @NonNull
    private WaypointUiData uiData = new WaypointUiData("", 0, null);
    /**
     * Zero until setClusterType is called; isPartOfPickupCluster compares it with TaskClusterer's
     * pickup cluster types.
     */
    private int clusterType;
    /**
     * Set and read only through its accessors, and not written to the table row.
     */
    @Nullable
    private Scan scanResult;
    /**
     * The last id handed out by generateNoteId; it starts at 0 and only goes down.
     */
    private long localNoteIdCounter;

    public Waypoint(long id, long taskId, int position, double lat, double lng, String name, String address,
                    String secondLineAddress, int addressType, String locationName, String scheduledAt, String title,
                    long customerId, int status, String phone, @Nullable Customer customer, @NonNull List<NoteData> notes,
                    boolean silent, long startedTime, long checkinTime, long checkoutTime, boolean inventoryCommentAdded,
                    boolean mustApproveInventory, boolean allowEditingInventory, @Nullable Boolean allowEditingPayment,
                    boolean allowEditingOriginalQuantity, boolean findMe, boolean paid, boolean tipCollected, String eta,
                    int deliveryConfirmationScan, int deliveryConfirmationNote, int deliveryConfirmationSignature,
                    int deliveryConfirmationForm, int deliveryConfirmationPicture, int deliveryConfirmationCash,
                    String companyName, @Nullable Integer pickupDropOffOption, String borough, String city, String state,
                    String zipCode, boolean validPhone, String district, String street, String houseNumber,
                    long hasToLeaveBy, String noEarlierThan, String noLaterThan, String email,
                    @NonNull List<DoneQuestion> doneQuestions, @Nullable String serverJson) {
        this.id = id;
        this.taskId = taskId;
        this.position = position;
        this.lat = lat;
        this.lng = lng;
        this.name = name;
        this.address = address;
        this.secondLineAddress = secondLineAddress;
        this.addressType = addressType;
        this.locationName = locationName;
        this.scheduledAt = scheduledAt;
        this.title = title;
        this.customerId = customerId;
        this.status = status;
        this.phone = phone;
        this.customer = customer;
        // Notes go through addNote, so of two notes with the same id only the later one is kept.
        for (NoteData note : notes) addNote(note);
        this.silent = silent;
        this.startedTime = startedTime;
        this.checkinTime = checkinTime;
        this.checkoutTime = checkoutTime;
        this.inventoryCommentAdded = inventoryCommentAdded;
        this.mustApproveInventory = mustApproveInventory;
        this.allowEditingInventory = allowEditingInventory;
        this.allowEditingPayment = allowEditingPayment;
        this.allowEditingOriginalQuantity = allowEditingOriginalQuantity;
        this.findMe = findMe;
        this.paid = paid;
        this.tipCollected = tipCollected;
        this.eta = eta;
        this.deliveryConfirmationScan = deliveryConfirmationScan;
        this.deliveryConfirmationNote = deliveryConfirmationNote;
        this.deliveryConfirmationSignature = deliveryConfirmationSignature;
        this.deliveryConfirmationForm = deliveryConfirmationForm;
        this.deliveryConfirmationPicture = deliveryConfirmationPicture;
        this.deliveryConfirmationCash = deliveryConfirmationCash;
        this.companyName = companyName;
        this.pickupDropOffOption = pickupDropOffOption;
        this.borough = borough;
        this.city = city;
        this.state = state;
        this.zipCode = zipCode;
        this.validPhone = validPhone;
        this.district = district;
        this.street = street;
        this.houseNumber = houseNumber;
        this.hasToLeaveBy = hasToLeaveBy;
        this.noEarlierThan = noEarlierThan;
        this.noLaterThan = noLaterThan;
        this.email = email;
        this.doneQuestions.addAll(doneQuestions);
        this.serverJson = serverJson;
        // Runs last so that values read from the JSON override the field defaults. JSON that does
        // not parse leaves those defaults in place.
        if (serverJson != null) readExtras(new JsonParser(serverJson).json);
    }

    /** The one waypoint that stands for a cluster of tasks: a copy of its first waypoint under the cluster's ids. */
    public Waypoint(long id, long taskId, int status, @NonNull Waypoint from) {
        // Passes empty lists for notes and done questions, and no inventory or actions are copied,
        // so the copy starts without them. The status is the cluster's, not the source's.
        this(id, taskId, from.position, from.lat, from.lng, from.name, from.address, from.secondLineAddress,
                from.addressType, from.locationName, from.scheduledAt, from.title, from.customerId, status, from.phone,
                from.customer, Collections.emptyList(), from.silent, from.startedTime, from.checkinTime,
                from.checkoutTime, from.inventoryCommentAdded, from.mustApproveInventory, from.allowEditingInventory,
                from.allowEditingPayment, from.allowEditingOriginalQuantity, from.findMe, from.paid, from.tipCollected,
                from.eta, from.deliveryConfirmationScan, from.deliveryConfirmationNote,
                from.deliveryConfirmationSignature, from.deliveryConfirmationForm, from.deliveryConfirmationPicture,
                from.deliveryConfirmationCash, from.companyName, from.pickupDropOffOption, from.borough, from.city,
                from.state, from.zipCode, from.validPhone, from.district, from.street, from.houseNumber,
                from.hasToLeaveBy, from.noEarlierThan, from.noLaterThan, from.email, Collections.emptyList(),
                from.serverJson);
        // extraCustomers is not a constructor parameter, so it is copied here into a new list.
        // uiData overwrites whatever readExtras parsed, so the copy shows the source's current UI
        // data.
        this.extraCustomers = new ArrayList<>(from.extraCustomers);
        this.uiData = from.uiData;
    }

    /** A waypoint from the server's "way_points" entry; the task's customer stands in when it has none. */
    public Waypoint(@NonNull JSONObject json, @Nullable Customer taskCustomer, long taskId) {
        // A waypoint JSON without task_id takes the task's id. "done" true gives DONE and anything
        // else NOT_STARTED, so a started or checked-in state is not read from the server here.
        // inventoryCommentAdded is true when inventory_changes is a non-empty array, and a missing
        // phone_available counts as a valid phone.
        this(json.optLong("id"),
                json.has("task_id") ? json.optLong("task_id") : taskId,
                json.optInt("position"),
                json.optDouble("lat", 0),
                json.optDouble("lng", 0),
                text(json, "name"),
                text(json, "address"),
                text(json, "address_second_line"),
                json.optInt("address_type", AddressType.ADDRESS_TYPE_UNDEFINED.getId()),
                text(json, "location_name"),
                text(json, "scheduled_at"),
                text(json, "title"),
                json.optLong("customer_id"),
                json.optBoolean("done") ? Status.DONE : Status.NOT_STARTED,
                text(json, "phone"),
                json.optJSONObject("customer") != null ? Customer.Companion.fromJSONOrNull(json.optJSONObject("customer")) : taskCustomer,
                Collections.emptyList(),
                json.optBoolean("silent"),
                TimeUtil.getTimeFromServerDateString(text(json, "start_time")),
                TimeUtil.getTimeFromServerDateString(text(json, "checkin_time")),
                TimeUtil.getTimeFromServerDateString(text(json, "checkout_time")),
                json.optJSONArray("inventory_changes") != null && json.optJSONArray("inventory_changes").length() > 0,
                json.optBoolean("must_approve_inventory"),
                json.optBoolean("allow_editing_inventory"),
                json.isNull("allow_editing_payment") ? null : json.optBoolean("allow_editing_payment"),
                json.optBoolean("allow_editing_original_quantity"),
                json.optBoolean("find_me"),
                json.optBoolean("is_paid"),
                json.optBoolean("is_tip_collected"),
                text(json, "eta"),
                json.optInt("delivery_confirmation_scan"),
                json.optInt("delivery_confirmation_note"),
                json.optInt("delivery_confirmation_signature"),
                json.optInt("delivery_confirmation_form"),
                json.optInt("delivery_confirmation_photo"),
                json.optInt("delivery_confirmation_cash"),
                text(json, "company_name"),
                json.isNull("pickup_dropoff_option") ? null : json.optInt("pickup_dropoff_option"),
                text(json, "borough"),
                text(json, "city"),
                text(json, "state"),
                text(json, "zipcode"),
                json.optBoolean("phone_available", true),
                text(json, "district"),
                text(json, "street"),
                text(json, "house_number"),
                TimeUtil.getTimeFromServerDateString(text(json, "has_to_leave_by")),
                text(json, "no_earlier_than"),
                text(json, "no_later_than"),
                text(json, "email"),
                Collections.emptyList(),
                json.toString());
        // Done questions are parsed after delegation because the delegated constructor was given
        // an empty list.
        doneQuestions.addAll(DoneQuestionParser.INSTANCE.parse(json));
        JSONArray extra = json.optJSONArray("extra_customers");
        if (extra != null) {
            for (int i = 0; i < extra.length(); i++) {
                // Entries for which fromJSONOrNull gives null are left out.
                Customer c = Customer.Companion.fromJSONOrNull(extra.optJSONObject(i));
                if (c != null) extraCustomers.add(c);
            }
        }
    }

    private static final class JsonParser {
        final JSONObject json;

        JsonParser(String text) {
            JSONObject parsed;
            try {
                // Text that is not valid JSON yields an empty object, so readExtras falls back to
                // its defaults instead of the constructor failing.
                parsed = new JSONObject(text);
            } catch (Exception e) {
                parsed = new JSONObject();
            }
            json = parsed;
        }
    }

    /** The fields that only the server's JSON holds. */
    private void readExtras(@NonNull JSONObject json) {
        // isNull is true for a missing key as well as a JSON null, so either case leaves the flag
        // null rather than false.
        autoCheckIn = json.isNull("automatic_checkin") ? null : json.optBoolean("automatic_checkin");
        autoCheckout = json.isNull("automatic_checkout") ? null : json.optBoolean("automatic_checkout");
        ignoreAutoCheckIn = json.optBoolean("ignore_automatic_checkin");
        ignoreAutoCheckout = json.optBoolean("ignore_automatic_checkout");
        // SMS stays allowed unless the key is present and false.
        customerSmsAllowed = json.optBoolean("allow_sms", true);
        JSONObject ui = json.optJSONObject("ui_data");
        // A missing ui_data object keeps the previous uiData.
        if (ui != null) uiData = new WaypointUiData(ui.optString("color"), ui.optInt("number"), null);
    }

    @NonNull
    private static String text(@NonNull JSONObject json, @NonNull String key) {
        // JSON null and absent keys both become an empty string, not optString's text for null.
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    @NonNull
    public static List<Waypoint> parseJsonWayPoints(@Nullable JSONArray json, @Nullable Customer taskCustomer, long taskId) {
        List<Waypoint> waypoints = new ArrayList<>();
        if (json == null) return waypoints;
        for (int i = 0; i < json.length(); i++) {
            JSONObject wp = json.optJSONObject(i);
            // Entries that are not objects are logged and skipped, so one bad entry does not drop
            // the task's other stops.
            if (wp == null) {
                BringgLog.error(TAG, "way point " + i + " is not an object, taskId=" + taskId);
                continue;
            }
            // Each entry gets the task's customer as a fallback, and the task id when its own is
            // absent.
            waypoints.add(new Waypoint(wp, taskCustomer, taskId));
        }
        // Sorts by the server's position field, not array order, so positions 2, 1, 3 come out as
        // 1, 2, 3. Collections.sort is stable, so equal positions keep their array order.
        Collections.sort(waypoints, (a, b) -> Integer.compare(a.position, b.position));
        return waypoints;
    }

    // ids and order

    @Override
    public long getId() {
        return id;
    }

    @Override
    public long getTaskId() {
        return taskId;
    }

    @Override
    public long getCustomerId() {
        return customerId;
    }

    @Override
    public int getPosition() {
        return position;
    }

    // status

    @Override
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        // Accepts a task status: free, assigned or accepted become NOT_STARTED, and anything else
        // is stored as given.
        this.status = Status.getFromTaskStatus(status);
        long now = System.currentTimeMillis();
        // Each time is stamped only while it is still 0. Repeating a status or moving back and
        // forth keeps the first time, and this method never overwrites a time read from the
        // server.
        if (this.status == Status.STARTED && startedTime == 0) startedTime = now;
        if (this.status == Status.CHECKED_IN && checkinTime == 0) checkinTime = now;
        if (this.status == Status.DONE && checkoutTime == 0) checkoutTime = now;
    }

    @Override
    public boolean isStarted() {
        // An exact match only, so a checked-in or done stop is not started in this sense.
        return status == Status.STARTED;
    }

    @Override
    public boolean isCheckedIn() {
        return status == Status.CHECKED_IN;
    }

    @Override
    public boolean isDone() {
        // Cancelled and rejected task codes pass through setStatus unchanged, so they count as
        // done too.
        return status == Status.DONE || status == Task.Status.STATUS_CANCELED || status == Task.Status.STATUS_REJECTED;
    }

    @Override
    public long getStartedTime() {
        return startedTime;
    }

    public void setStartedTime(long startedTime) {
        this.startedTime = startedTime;
    }

    @Override
    public long getCheckinTime() {
        return checkinTime;
    }

    @Override
    public long getCheckoutTime() {
        return checkoutTime;
    }

    @Override
    public long getHasToLeaveBy() {
        return hasToLeaveBy;
    }

    // times

    @NonNull
    public String getScheduledAt() {
        return scheduledAt == null ? "" : scheduledAt;
    }

    public boolean hasScheduledAt() {
        // Empty and null both mean no schedule, and getScheduledAt returns empty for both.
        return !TextUtils.isEmpty(scheduledAt);
    }

    @NonNull
    public String getETA() {
        return eta == null ? "" : eta;
    }

    public boolean hasETA() {
        return !TextUtils.isEmpty(eta);
    }

    /** Sets the estimated arrival, in epoch millis. */
    public void setEta(long etaMillis) {
        // Stored as a server date string, like the ETA the server sends, and read back by
        // getEtaTime.
        this.eta = TimeUtil.getDateAsServerFormat(etaMillis);
    }

    public long getEta() {
        // The same as getEtaTime, and 0 when no ETA is set.
        return getEtaTime();
    }

    @NonNull
    public String getNoEarlierThan() {
        return noEarlierThan == null ? "" : noEarlierThan;
    }

    @NonNull
    public String getNoLaterThan() {
        return noLaterThan == null ? "" : noLaterThan;
    }

    @Override
    public boolean hasTimeWindow() {
        // Either end on its own is enough to count as a window.
        return !TextUtils.isEmpty(noEarlierThan) || !TextUtils.isEmpty(noLaterThan);
    }

    @Override
    public long getTimeWindowStart() {
        return serverTime(noEarlierThan);
    }

    @Override
    public long getTimeWindowEnd() {
        return serverTime(noLaterThan);
    }

    @Override
    public long getEtaTime() {
        return serverTime(eta);
    }

    @Override
    public long getScheduledTime() {
        return serverTime(scheduledAt);
    }

    private static long serverTime(@Nullable String value) {
        // Empty or null gives 0, which the methods below read as no time; anything else is parsed
        // by TimeUtil.
        return TextUtils.isEmpty(value) ? 0 : TimeUtil.getTimeFromServerDateString(value);
    }

    /** When the driver should start toward this stop: the ETA, else the schedule, else the window start. */
    @NonNull
    public String getPlannedStartTime() {
        // The ETA wins over the schedule, which wins over the window start; when all three are
        // empty the result is an empty string.
        if (hasETA()) return getETA();
        if (hasScheduledAt()) return getScheduledAt();
        return getNoEarlierThan();
    }

    @Override
    public boolean isLateToStartForScheduledAt() {
        long scheduled = getScheduledTime();
        // Only a status below STARTED (2) counts as not yet started. A scheduled time of 0 means
        // none and is never late.
        return status < Status.STARTED && scheduled != 0 && scheduled < System.currentTimeMillis();
    }

    @Override
    public boolean isLateToStartForETA() {
        long etaTime = getEtaTime();
        // Applies the same rule as the scheduled check, to the ETA.
        return status < Status.STARTED && etaTime != 0 && etaTime < System.currentTimeMillis();
    }

    /** Whether the end of the time window (or the scheduled time) passed with the stop still open. */
    public boolean wasDue() {
        // Uses the window end when one is set, else the scheduled time, so a window with only a
        // start falls back to the schedule. For example, a window end that has passed on a stop
        // that is not done gives true.
        long due = hasTimeWindow() && !TextUtils.isEmpty(noLaterThan) ? getTimeWindowEnd() : getScheduledTime();
        return !isDone() && due != 0 && due < System.currentTimeMillis();
    }

    // actions

    @NonNull
    @Override
    public Collection<TaskActionItem> getTopLevelActions() {
        return topLevelActions;
    }

    public void setTopLevelActions(@NonNull Collection<TaskActionItem> topLevelActions) {
        // Stores the given collection itself, not a copy.
        this.topLevelActions = topLevelActions;
    }

    @NonNull
    @Override
    public Collection<TaskActionItem> getRemainingMandatoryActions() {
        return remainingMandatoryActions;
    }

    public void setRemainingMandatoryActions(@NonNull Collection<TaskActionItem> remainingMandatoryActions) {
        // Stores the given collection itself, not a copy.
        this.remainingMandatoryActions = remainingMandatoryActions;
    }

    @NonNull
    public Collection<DoneQuestion> getDoneQuestions() {
        return doneQuestions;
    }

    /** Records a done question; false when it was already done. */
    public boolean markQuestionAsDone(@NonNull DoneQuestion doneQuestion) {
        // The set's equality decides duplicates. The item is marked even when the question was
        // already recorded, and an item id that is not on this stop is ignored.
        boolean added = doneQuestions.add(doneQuestion);
        InventoryItem item = getInventoryById(doneQuestion.getTaskInventoryId());
        if (item != null) item.markQuestionAsDone(doneQuestion.getQuestionId());
        return added;
    }

    /** Marks the done questions on the inventory items they were answered for. */
    public void assignDoneQuestions() {
        // addInventory does not mark items added after a question was recorded, so this pass marks
        // them; unknown item ids are skipped.
        for (DoneQuestion doneQuestion : doneQuestions) {
            InventoryItem item = getInventoryById(doneQuestion.getTaskInventoryId());
            if (item != null) item.markQuestionAsDone(doneQuestion.getQuestionId());
        }
    }

    @Override
    public int getDeliveryConfirmationScan() {
        return deliveryConfirmationScan;
    }

    @Override
    public int getDeliveryConfirmationNote() {
        return deliveryConfirmationNote;
    }

    @Override
    public int getDeliveryConfirmationSignature() {
        return deliveryConfirmationSignature;
    }

    @Override
    public int getDeliveryConfirmationForm() {
        return deliveryConfirmationForm;
    }

    @Override
    public int getDeliveryConfirmationPicture() {
        return deliveryConfirmationPicture;
    }

    @Override
    public int getDeliveryConfirmationCash() {
        return deliveryConfirmationCash;
    }

    // place

    /** Whether the waypoint has a real location (not 0,0 and within range). */
    public boolean hasValidCoordinates() {
        return evlaria.util.ext.LocationExtensions.isValid(getLat(), getLng());
    }

    @Override
    public double getLat() {
        return lat;
    }

    @Override
    public double getLng() {
        return lng;
    }

    @Override
    public boolean isSilent() {
        return silent;
    }

    @Override
    public boolean isIgnoreAutoCheckout() {
        return ignoreAutoCheckout;
    }

    @Override
    public boolean isIgnoreAutoCheckIn() {
        return ignoreAutoCheckIn;
    }

    @Nullable
    @Override
    public Boolean isAutoCheckIn() {
        return autoCheckIn;
    }

    @Nullable
    @Override
    public Boolean isAutoCheckout() {
        return autoCheckout;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String getSecondLineAddress() {
        return secondLineAddress;
    }

    @NonNull
    @Override
    public String getExtendedAddress() {
        // Address "Main St 1" with second line "Apt 2" gives "Main St 1, Apt 2". The comma is left
        // out when either part is empty.
        StringBuilder sb = new StringBuilder(address == null ? "" : address);
        if (!TextUtils.isEmpty(secondLineAddress)) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(secondLineAddress);
        }
        return sb.toString();
    }

    @NonNull
    @Override
    public AddressType getAddressType() {
        return AddressType.getAddressTypeById(addressType);
    }

    @NonNull
    @Override
    public String getLocationName() {
        return locationName == null ? "" : locationName;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getCompanyName() {
        return companyName;
    }

    @Override
    public String getBorough() {
        return borough;
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public String getZipCode() {
        return zipCode;
    }

    @Override
    public String getDistrict() {
        return district;
    }

    @Override
    public String getStreet() {
        return street;
    }

    @Override
    public String getHouseNumber() {
        return houseNumber;
    }

    @Nullable
    @Override
    public Integer getPickupDropOffOption() {
        return pickupDropOffOption;
    }

    /** Applies the changes the driver made in the app. */
    /**
     * Takes the place, time window and eta a waypoint update event carries (empty values are
     * skipped); true when something changed.
     */
    public boolean updateFromEvent(@NonNull evlaria.models.WayPointUpdatedDataFromEvent data) {
        boolean changed = false;
        // Empty values mean no change and are skipped, so an event cannot clear a field.
        if (!data.getAddress().isEmpty() && !data.getAddress().equals(address)) {
            address = data.getAddress();
            changed = true;
        }
        // Latitude and longitude are taken together, and only when LocationExtensions.isValid
        // accepts the pair.
        if (evlaria.util.ext.LocationExtensions.isValid(data.getLat(), data.getLng()) && (data.getLat() != lat || data.getLng() != lng)) {
            lat = data.getLat();
            lng = data.getLng();
            changed = true;
        }
        if (!data.getEta().isEmpty() && !data.getEta().equals(eta)) {
            // The event's ETA is stored as given, without conversion.
            eta = data.getEta();
            changed = true;
        }
        if (!data.getNoEarlierThan().isEmpty() && !data.getNoEarlierThan().equals(noEarlierThan)) {
            noEarlierThan = data.getNoEarlierThan();
            changed = true;
        }
        if (!data.getNoLaterThan().isEmpty() && !data.getNoLaterThan().equals(noLaterThan)) {
            noLaterThan = data.getNoLaterThan();
            changed = true;
        }
        return changed;
    }

    public void updateWayPointByData(@NonNull WayPointUpdatedDataFromApp data) {
        // Null means untouched. Unlike updateFromEvent, an empty string from the app is applied.
        // Window times are converted to the server date format, and lat and lng are set
        // independently.
        if (data.getStartTimeWindow() != null) noEarlierThan = TimeUtil.getDateAsServerFormat(data.getStartTimeWindow());
        if (data.getEndTimeWindow() != null) noLaterThan = TimeUtil.getDateAsServerFormat(data.getEndTimeWindow());
        if (data.getCustomerName() != null) name = data.getCustomerName();
        if (data.getCustomerPhone() != null) phone = data.getCustomerPhone();
        if (data.getCustomerEmail() != null) email = data.getCustomerEmail();
        if (data.getLat() != null) lat = data.getLat();
        if (data.getLng() != null) lng = data.getLng();
        if (data.getFormattedAddress() != null) address = data.getFormattedAddress();
        if (data.getSecondLineAddress() != null) secondLineAddress = data.getSecondLineAddress();
        if (data.getCity() != null) city = data.getCity();
        if (data.getStreet() != null) street = data.getStreet();
        if (data.getHouseNumber() != null) houseNumber = data.getHouseNumber();
        if (data.getZipCode() != null) zipCode = data.getZipCode();
    }

    // customer

    @Nullable
    @Override
    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(@Nullable Customer customer) {
        this.customer = customer;
    }

    @NonNull
    @Override
    public Collection<Customer> getExtraCustomers() {
        return extraCustomers;
    }

    public void setExtraCustomers(@NonNull Collection<Customer> extraCustomers) {
        // Keeps the given collection, not a copy.
        this.extraCustomers = extraCustomers;
    }

    @Nullable
    @Override
    public String getName() {
        return name;
    }

    @NonNull
    @Override
    public String getCustomerName() {
        // The stop's own name comes first and the customer's name is the fallback; the result is
        // empty when neither exists.
        if (!TextUtils.isEmpty(name)) return name;
        return customer != null && customer.getName() != null ? customer.getName() : "";
    }

    @Override
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public boolean hasValidPhoneToContact() {
        // Needs both the server's phone_available flag and a non-empty phone.
        return validPhone && !TextUtils.isEmpty(phone);
    }

    @Override
    public boolean isCustomerSmsAllowed() {
        return customerSmsAllowed;
    }

    @NonNull
    @Override
    public WaypointUiData getUiData() {
        return uiData;
    }

    // payment

    @Override
    public boolean isFindMe() {
        return findMe;
    }

    @Override
    public boolean isPaid() {
        return paid;
    }

    @Override
    public boolean isTipCollected() {
        return tipCollected;
    }

    public void setTipCollected() {
        // Once set it stays true for this object, and serializeToDB writes it as 1.
        this.tipCollected = true;
    }

    @Nullable
    @Override
    public Boolean isAllowEditingPayment() {
        return allowEditingPayment;
    }

    // inventory

    @Override
    public boolean isInventoryCommentAdded() {
        return inventoryCommentAdded;
    }

    @Override
    public boolean isMustApproveInventory() {
        return mustApproveInventory;
    }

    @Override
    public boolean isAllowEditingInventory() {
        return allowEditingInventory;
    }

    @Override
    public boolean isAllowEditingOriginalQuantity() {
        return allowEditingOriginalQuantity;
    }

    /** The root items of this stop (sub items hang below them). */
    @NonNull
    @Override
    public List<InventoryItem> getInventories() {
        return inventories;
    }

    public boolean hasInventories() {
        // Counts root items only.
        return !inventories.isEmpty();
    }

    /** Adds a root item, or hangs a sub item under its parent when the parent is here. */
    public void addInventory(@NonNull InventoryItem item) {
        // A sub item whose parent is found is hung under it and not added as a root. If the parent
        // is not on this stop, the item falls through and becomes a root item.
        if (item.getParentInventoryId() != 0) {
            InventoryItem parent = getInventoryById(item.getParentInventoryId());
            if (parent != null) {
                // contains uses the item's equals, so adding the same sub item again does not
                // duplicate it.
                if (!parent.getSubInventory().contains(item)) parent.addSubInventory(item);
                return;
            }
        }
        // Removing by id first makes a re-added item replace the old copy, which then moves to the
        // end of the list.
        removeInventoryById(item.getId());
        inventories.add(item);
    }

    /** Replaces the item of the same id with the given one. */
    public void refreshInventory(@NonNull InventoryItem item) {
        InventoryItem current = getInventoryById(item.getId());
        // Updates the held object in place rather than swapping it, so references to it stay
        // valid. Nothing happens when the id is unknown or the same object is passed.
        if (current != null && current != item) current.updateFrom(item);
    }

    public void resetInventories() {
        // Drops the root items and with them their sub items. Done questions stay, so
        // assignDoneQuestions can mark items that are added again.
        inventories.clear();
    }

    /** All items of this stop, each sub item after its parent. */
    @NonNull
    @Override
    public List<InventoryItem> getFlattenedInventoryList() {
        List<InventoryItem> flat = new ArrayList<>();
        for (InventoryItem item : inventories) flat.addAll(item.flatten());
        return flat;
    }

    @Nullable
    public InventoryItem getInventoryById(long inventoryId) {
        // Searches the flattened list, so sub items are found too; the list is rebuilt on each
        // call.
        for (InventoryItem item : getFlattenedInventoryList()) {
            if (item.getId() == inventoryId) return item;
        }
        return null;
    }

    public boolean removeInventoryById(long inventoryId) {
        // Iterates over a copy because the root list is changed inside the loop. It stops at the
        // first match, checking each root and then that root's direct sub items.
        for (InventoryItem item : new ArrayList<>(inventories)) {
            if (item.getId() == inventoryId) {
                inventories.remove(item);
                return true;
            }
            if (item.getSubInventory().removeIf(sub -> sub.getId() == inventoryId)) return true;
        }
        return false;
    }

    /** Whether this stop picks items up: it is a pickup stop and has items. */
    public boolean containsPickupInventory() {
        // A stop without items is never a pickup stop here. A null option counts as pickup, so a
        // stop with items and no option gives true.
        return hasInventories() && (pickupDropOffOption == null
                || pickupDropOffOption == evlaria.models.Waypoint.Type.PICKUP_TYPE
                || pickupDropOffOption == evlaria.models.Waypoint.Type.PICKUP_AND_DROP_OFF_TYPE);
    }

    public boolean isAllInventoryRejected() {
        // An empty stop is not treated as all rejected; otherwise every root item must be fully
        // rejected.
        if (inventories.isEmpty()) return false;
        for (InventoryItem item : inventories) {
            if (!item.isFullyRejected()) return false;
        }
        return true;
    }

    /** Whether every item of the stop was scanned or got a scan assigned. */
    public boolean allItemsAssigned() {
        for (InventoryItem item : getFlattenedInventoryList()) {
            // Items that are not scannable are ignored, so a stop with no scannable items, or with
            // no items at all, gives true.
            if (item.isScannable() && !item.wasScannedOrHasAssignedScan()) return false;
        }
        return true;
    }

    public void setClusterType(int clusterType) {
        this.clusterType = clusterType;
    }

    public int getClusterType() {
        return clusterType;
    }

    /** Whether this stop belongs to a pickup cluster. */
    public boolean isPartOfPickupCluster() {
        return clusterType == TaskClusterer.CLUSTER_TYPE_PICKUP_NO_INVENTORY
                || clusterType == TaskClusterer.CLUSTER_TYPE_PICKUP_INVENTORY;
    }

    @Nullable
    public Scan getScanResult() {
        return scanResult;
    }

    public void setScanResult(@Nullable Scan scan) {
        this.scanResult = scan;
    }

    // notes

    @NonNull
    public Collection<NoteData> getNotes() {
        // A copy of the values in insertion order, so changing it does not change the notes.
        return new ArrayList<>(notes.values());
    }

    @Override
    public boolean hasNotes() {
        return !notes.isEmpty();
    }

    @NonNull
    public Set<Long> getNoteIds() {
        return new HashSet<>(notes.keySet());
    }

    @Nullable
    public NoteData getNoteById(long noteId) {
        return notes.get(noteId);
    }

    public void addNote(@NonNull NoteData note) {
        notes.put(note.getId(), note);
    }

    /** Replaces the note of the same id (a local note whose upload finished). */
    public void updateNote(@NonNull NoteData note) {
        // An id that is not present yet is added rather than refused, and any entry under another
        // id stays.
        notes.put(note.getId(), note);
    }

    public void removeNote(long noteId) {
        // An unknown id is ignored.
        notes.remove(noteId);
    }

    /** A new id for a note made here before the server gives it its own: negative, never reused. */
    public synchronized long generateNoteId() {
        // Takes the lowest of the counter and every note id, then goes one below it. With notes -3
        // and 12 and a counter of -1 the result is -4, and a later call with the same notes gives
        // -5. Synchronized so that concurrent calls on one waypoint get different ids.
        long lowest = 0;
        for (long noteId : notes.keySet()) lowest = Math.min(lowest, noteId);
        localNoteIdCounter = Math.min(localNoteIdCounter, lowest) - 1;
        return localNoteIdCounter;
    }

    /** The row of the wayPoints table; a new row also carries the ids. */
    @NonNull
    public ContentValues serializeToDB(boolean newRow) {
        // Fields parsed from the server JSON, the customers, notes, questions and inventory are
        // not part of this row.
        ContentValues cv = new ContentValues();
        // Id and task id go only into new rows, so an update cannot move a row to another waypoint
        // or task.
        if (newRow) {
            cv.put("id", id);
            cv.put("task_id", taskId);
        }
        cv.put("position", position);
        // A null address is written as empty; the other nullable text columns are written as
        // given.
        cv.put("address", address == null ? "" : address);
        cv.put("name", name);
        cv.put("address_second_line", secondLineAddress);
        cv.put("address_type", addressType);
        cv.put("location_name", locationName);
        cv.put("phone", phone);
        cv.put("email", email);
        cv.put("lat", lat);
        cv.put("lng", lng);
        cv.put("scheduled", scheduledAt);
        cv.put("title", title);
        cv.put("status", status);
        cv.put("customer_id", customerId);
        cv.put("start_time", startedTime);
        cv.put("arrived_at", checkinTime);
        cv.put("ended_at", checkoutTime);
        cv.put("silent", silent ? 1 : 0);
        cv.put("inventory_comment_added", inventoryCommentAdded ? 1 : 0);
        cv.put("must_approve_inventory", mustApproveInventory ? 1 : 0);
        cv.put("allow_edit_inventory", allowEditingInventory ? 1 : 0);
        // A null allowEditingPayment is stored as 0, the same as false, so the null state does not
        // survive the table.
        cv.put("allow_edit_payment", Boolean.TRUE.equals(allowEditingPayment) ? 1 : 0);
        cv.put("allow_edit_original_quantity", allowEditingOriginalQuantity ? 1 : 0);
        cv.put("find_me", findMe ? 1 : 0);
        cv.put("is_paid", paid ? 1 : 0);
        cv.put("is_tip_collected", tipCollected ? 1 : 0);
        cv.put("eta", eta);
        cv.put("company_name", companyName);
        cv.put("delivery_confirmation_scan", deliveryConfirmationScan);
        cv.put("delivery_confirmation_note", deliveryConfirmationNote);
        cv.put("delivery_confirmation_signature", deliveryConfirmationSignature);
        cv.put("delivery_confirmation_form", deliveryConfirmationForm);
        cv.put("delivery_confirmation_picture", deliveryConfirmationPicture);
        cv.put("delivery_confirmation_cash", deliveryConfirmationCash);
        // May be null, and ContentValues keeps a null Integer as a null column.
        cv.put("pickup_dropoff_option", pickupDropOffOption);
        cv.put("borough", borough);
        cv.put("city", city);
        cv.put("state", state);
        cv.put("zip_code", zipCode);
        cv.put("valid_phone", validPhone ? 1 : 0);
        cv.put("district", district);
        cv.put("street", street);
        cv.put("house_number", houseNumber);
        cv.put("has_to_leave_by", hasToLeaveBy);
        cv.put("no_earlier_than", noEarlierThan);
        cv.put("no_later_than", noLaterThan);
        return cv;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Waypoint)) return false;
        Waypoint other = (Waypoint) o;
        // Identity is id plus task id only, so copies with different data are equal. This is what
        // lets lookups such as indexOf find a stop by an updated copy.
        return id == other.id && taskId == other.taskId;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the same two fields.
        return Objects.hash(id, taskId);
    }

    @NonNull
    @Override
    public String toString() {
        // Shows counts of items and notes, not their content.
        return "Waypoint{id=" + id + ", taskId=" + taskId + ", position=" + position + ", status=" + status
                + ", address='" + address + "', inventories=" + inventories.size() + ", notes=" + notes.size() + '}';
    }
}
