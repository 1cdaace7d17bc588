/*
 * Models one quantity-tracked item of a task or waypoint, built from server JSON, from a full set
 * of stored fields, or by copying another item. Items can form a tree. parseJsonInventories links
 * children to parents by id, and most state queries walk that tree recursively. Quantity changes
 * pass through applyQuantity, reject, acceptAll and the reset methods. These keep quantity,
 * quantityBeforeChange and rejectedQuantity in step and push proportional changes down to the
 * sub-items. serializeToDB writes only the item's own row, and the edit and approve flags are
 * copied down the tree by setInventoryBehavior and addSubInventory.
 */
package evlaria.models;

import android.content.ContentValues;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;
import evlaria.util.Utils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import static evlaria.util.ext.JSONObjectExtensions.optStringIgnoreNull;
import static evlaria.util.ext.StringExtensions.isNullOrEmpty;
import static evlaria.util.ext.StringExtensions.nonEmpty;
import static evlaria.util.ext.StringExtensions.nonNull;

/**
 * Holds inventory details for task
 */
public class InventoryItem implements Comparable<InventoryItem>, Serializable, Inventory {

    /**
     * Sentinel for a missing parent. The JSON constructor uses the same value as the default for
     * parent_task_inventory_id, and toString prints an empty parent for it. Because it is
     * negative, isRoot treats it as a root.
     */
    public static final long NO_PARENT = Long.MIN_VALUE;
    /**
     * Zero price at scale 2. hasPrice compares with equals, which also checks scale, so it matches
     * only prices held at two decimals, as the constructors and setPrice produce.
     */
    public static final BigDecimal NO_PRICE = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
    /**
     * Default for absent dimension or weight keys in JSON. updateFields ignores incoming values
     * that are not above it, so an update can never clear a dimension.
     */
    private static final float NO_DIMENSION = 0;

    //region Constants
    public static final int COC_WEAK = 0;
    public static final int COC_STRONG = 1;
    /**
     * The value markUnloaded writes into cocType. No constant is declared for 2.
     */
    public static final int COC_UNLOAD = 3;

    /**
     * Used both as the JSON key and as the column name written by serializeToDB.
     */
    private static final String PARAM_NAME_COC_TYPE = "coc_type";
    /**
     * The JSON key differs from the column name serializeToDB uses for the same value, which is
     * "assigned_scan_string".
     */
    public static final String PARAM_NAME_ASSIGNED_SCAN_STRING = "assigned_serial";
    public static final String PARAM_NAME_REJECTED_QUANTITY = "rejected_quantity";
    public static final String PARAM_NAME_ACTIONS_CONFIGURATION_ID = "actions_configuration_id";
    private static final String PARAM_NAME_IMAGE = "image";
    private static final String PARAM_NAME_WIDTH = "width";
    private static final String PARAM_NAME_HEIGHT = "height";
    private static final String PARAM_NAME_LENGTH = "length";
    private static final String PARAM_NAME_WEIGHT = "weight";
    private static final String PARAM_NAME_GROUP_UUID = "group_uuid";
    private static final String PARAM_NAME_SKU = "sku";
    //endregion

    //region Data Fields
    private final String origin;
    private final long inventory_id;
    private final long way_point_id;
    private final long task_id;
    /**
     * Any value at or below zero makes isRoot true. flatten instead checks only for 0 and
     * NO_PARENT.
     */
    private final long parent_inventory_id;
    @NonNull
    private String sku;
    private String name;
    /**
     * Currently accepted quantity.
     */
    private int quantity;
    /**
     * Quantity of the item expected at this waypoint.
     */
    private int original_quantity;
    /**
     * Baseline for wasQuantityEdited. applyQuantity and the accept, reject and reset methods set
     * it equal to quantity, so after them no edit is reported.
     */
    private int quantityBeforeChange;
    /**
     * Fixed at construction and used as the base for scaling children in setQuantity and
     * setOriginalQuantity. Because of this, repeated scaling starts from the parsed value rather
     * than from the last scaled one.
     */
    private final int originalQuantityBeforeChange;
    @NonNull
    private final String externalId;
    private final long id;
    /**
     * Subtracted from original_quantity to give getTargetQuantity.
     */
    private int rejectedQuantity;
    private final boolean pending;
    @NonNull
    private String scanString;
    private boolean scanned;
    private boolean allowedEdit;
    private boolean mustApprove;
    private boolean allowEditOriginalQuantity;
    @NonNull
    private BigDecimal price;
    @NonNull
    private String note;
    @NonNull
    private final Set<InventoryItem> subInventoriesList = new LinkedHashSet<InventoryItem>();
    /**
     * Null when the JSON has no coc_type key or its value is not an Integer.
     */
    private Integer cocType;
    @Nullable
    private String assignedScanString;
    private final long actionsConfigurationId;
    /**
     * A set view over a ConcurrentHashMap, so add and contains can be called from several threads
     * without outside locking.
     */
    private final Set<Long> doneQuestionsIds = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private final String image;
    /**
     * Tree depth written by flattenInto and copied by the copy constructor. It is not parsed,
     * serialized or compared in equals.
     */
    private int level;
    private float width;
    private float height;
    private float length;
    private float weight;
    private final String groupUUID;
    //endregion

    public InventoryItem(@NonNull JSONObject jsonObject) {
        this.id = jsonObject.optLong("id");
        this.inventory_id = jsonObject.optLong("inventory_id");
        this.way_point_id = jsonObject.optLong("way_point_id");
        this.task_id = jsonObject.optLong("task_id");
        this.name = optStringIgnoreNull(jsonObject, "name");
        this.quantity = jsonObject.optInt("quantity");
        this.original_quantity = jsonObject.optInt("original_quantity");
        this.externalId = optStringIgnoreNull(jsonObject, "external_id");

        //without an original quantity, the received quantity is taken as the original one
        if (this.original_quantity == 0) {
            // Worked case: JSON quantity 5 with no original_quantity gives original 5 and quantity
            // 0, so the item starts with nothing accepted.
            this.original_quantity = this.quantity;
            this.quantity = 0;
        }

        // Baselines are taken after the swap above so they match the adjusted values.
        this.quantityBeforeChange = this.quantity;
        this.originalQuantityBeforeChange = this.original_quantity;
        // A missing price becomes 0.00, which equals NO_PRICE. Other prices are rounded half-up to
        // two decimals.
        this.price = BigDecimal.valueOf(jsonObject.optDouble("price", 0)).setScale(2, RoundingMode.HALF_UP);
        this.scanString = optStringIgnoreNull(jsonObject, "scan_string");
        this.pending = jsonObject.optBoolean("pending", false);
        this.note = optStringIgnoreNull(jsonObject, "note");
        // A missing key yields Long.MIN_VALUE, the same value as NO_PARENT.
        this.parent_inventory_id = jsonObject.optLong("parent_task_inventory_id", Long.MIN_VALUE);

        if (jsonObject.has(PARAM_NAME_COC_TYPE)) {
            Object opt = jsonObject.opt(PARAM_NAME_COC_TYPE);
            this.cocType = opt != null && opt instanceof Integer ? (Integer) opt : null;
        }

        // A missing key gives false.
        this.scanned = jsonObject.optBoolean("scanned");

        this.assignedScanString = optStringIgnoreNull(jsonObject, PARAM_NAME_ASSIGNED_SCAN_STRING);
        this.rejectedQuantity = jsonObject.optInt(PARAM_NAME_REJECTED_QUANTITY);
        this.actionsConfigurationId = jsonObject.optLong(PARAM_NAME_ACTIONS_CONFIGURATION_ID);

        this.image = optStringIgnoreNull(jsonObject, PARAM_NAME_IMAGE);
        this.width = (float) jsonObject.optDouble(PARAM_NAME_WIDTH, NO_DIMENSION);
        this.height = (float) jsonObject.optDouble(PARAM_NAME_HEIGHT, NO_DIMENSION);
        this.length = (float) jsonObject.optDouble(PARAM_NAME_LENGTH, NO_DIMENSION);
        this.weight = (float) jsonObject.optDouble(PARAM_NAME_WEIGHT, NO_DIMENSION);
        this.groupUUID = optStringIgnoreNull(jsonObject, PARAM_NAME_GROUP_UUID);
        this.sku = optStringIgnoreNull(jsonObject, PARAM_NAME_SKU);
        // The origin tag appears only in toString, where it tells a parsed item from a copy or a
        // rebuilt one.
        this.origin = "json";
    }

    /**
     * Field-by-field constructor used by the copy constructor. Strings passed through nonNull are
     * normalized; sku and groupUUID are stored as given. Price is rounded to two decimals.
     * Children and done-question ids are copied into this item's own collections. Level and the
     * edit and approve flags keep their defaults until someone sets them.
     */
    public InventoryItem(long id, long inventory_id, String name, int quantity, int originalQuantity, int quantityBeforeChange,
                         int originalQuantityBeforeChange, long wayPointId, long task_id, long parent_inventory_id, @NonNull String scanString,
                         boolean pending, @NonNull String note, @NonNull Collection<InventoryItem> subInventoriesList,
                         Integer cocType, boolean scanned, @Nullable String assignedScanString, int rejectedQuantity, long actionsConfigurationId,
                         Collection<Long> doneQuestionsIds, @NonNull String externalId, @NonNull BigDecimal price,
                         String image, float width, float height, float length, @Nullable String groupUUID, @NonNull String sku,
                         float weight, @NonNull String origin) {
        this.id = id;
        this.inventory_id = inventory_id;
        this.name = name;
        this.quantity = quantity;
        this.original_quantity = originalQuantity;
        this.quantityBeforeChange = quantityBeforeChange;
        this.originalQuantityBeforeChange = originalQuantityBeforeChange;
        this.way_point_id = wayPointId;
        this.task_id = task_id;
        this.parent_inventory_id = parent_inventory_id;
        this.scanString = nonNull(scanString);
        this.pending = pending;
        this.note = nonNull(note);
        this.cocType = cocType;
        this.scanned = scanned;
        this.assignedScanString = nonNull(assignedScanString);
        this.rejectedQuantity = rejectedQuantity;
        this.actionsConfigurationId = actionsConfigurationId;
        this.externalId = nonNull(externalId);
        // A null collection of done ids is accepted and leaves the set empty.
        if (doneQuestionsIds != null) this.doneQuestionsIds.addAll(doneQuestionsIds);
        this.price = price.setScale(2, RoundingMode.HALF_UP);
        this.image = nonNull(image);
        this.width = width;
        this.height = height;
        this.length = length;
        this.groupUUID = groupUUID;
        this.origin = origin;
        // Children are added directly, not through addSubInventory, so their own behaviour flags
        // are left unchanged here.
        this.subInventoriesList.addAll(subInventoriesList);
        this.sku = sku;
        this.weight = weight;
    }

    /**
     * Copies the fields, but the children are the same instances as the source's children, since
     * getSubInventory returns the original objects. Changing a child of the copy also changes the
     * source's tree.
     */
    public InventoryItem(@NonNull InventoryItem inventoryItem) {
        this(inventoryItem.getId(), inventoryItem.getInventoryId(), inventoryItem.getTitle(), inventoryItem.getCurrentQuantity(),
                inventoryItem.getOriginalQuantity(),
                inventoryItem.getQuantityBeforeChange(), inventoryItem.getOriginalQuantityBeforeChange(),
                inventoryItem.getWayPointId(), inventoryItem.getTaskId(), inventoryItem.getParentInventoryId(),
                inventoryItem.getScanString(), inventoryItem.isPending(), inventoryItem.getNote(),
                inventoryItem.getSubInventory(), inventoryItem.getCOCType(), inventoryItem.wasScanned(),
                inventoryItem.getAssignedScanString(), inventoryItem.getRejectedQuantity(),
                inventoryItem.getActionsConfigurationId(), inventoryItem.getDoneQuestionIds(), inventoryItem.getExternalId(),
                inventoryItem.getPrice(), inventoryItem.getImage(), inventoryItem.getWidth(), inventoryItem.getHeight(),
                inventoryItem.getLength(), inventoryItem.getGroupUUID(),
                inventoryItem.getSku(), inventoryItem.getWeight(), "copy from " + inventoryItem.id);
        // Applied after the delegated constructor. Because the children are shared, this also
        // rewrites the flags on the source's children.
        this.setInventoryBehavior(inventoryItem.isEditingAllowed(), inventoryItem.mustApprove(), inventoryItem.isAllowEditOriginalQuantity());
        this.scanned = inventoryItem.wasScanned();
        // Level is not a constructor parameter, so it is copied by hand.
        this.level = inventoryItem.getLevel();
    }

    @NonNull
    public static List<InventoryItem> parseJsonInventories(@Nullable JSONArray jsonInventory) {
        // Null or empty input returns an immutable empty list, so callers must not add to the
        // result.
        if (jsonInventory != null && jsonInventory.length() > 0) {
            LinkedHashMap<Long, InventoryItem> inventoryItems = new LinkedHashMap<Long, InventoryItem>();
            for (int i = 0; i < jsonInventory.length(); i++) {
                InventoryItem item = new InventoryItem(jsonInventory.optJSONObject(i));
                // Keyed by server id. A later entry with the same id replaces the earlier item but
                // keeps the first one's position.
                inventoryItems.put(item.id, item);
            }
            List<InventoryItem> actualInventories = new ArrayList<InventoryItem>();
            for (InventoryItem i : inventoryItems.values()) {
                long pid = i.getParentInventoryId();
                // Second pass: attach each child to its parent through the map. Any nesting depth
                // works, since every item is already in the map before linking starts.
                if (i.isRoot()) {
                    actualInventories.add(i);
                } else {
                    InventoryItem parentInventory = inventoryItems.get(pid);
                    if (parentInventory != null) {
                        parentInventory.addSubInventory(i);
                    } else {
                        // A child whose parent id is not in this array is logged and dropped. It
                        // appears neither as a root nor under any parent.
                        BringgLog.error("create inventory hierarchy", "invalid parent inventory " + pid + " for inventory " + i.id);
                    }
                }
            }
            // Only roots are returned; children are reachable through getSubInventory.
            return actualInventories;
        }

        return Collections.emptyList();
    }

    /**
     * Returns false at the first item that needs approval and still has remaining quantity.
     * forceMustApprove makes every item count as needing approval. An empty collection returns
     * true.
     */
    public static boolean wasInventoryFullyApplied(@NonNull Collection<? extends Inventory> inventoryItems, boolean forceMustApprove) {
        for (Inventory item : inventoryItems) {
            boolean mustApprove = forceMustApprove || item.mustApprove();
            if (mustApprove && item.hasRemainingQty()) {
                BringgLog.error("INVENTORY_APPLY_CHECK",
                        "un approved item found, item=" + item.flatten());
                return false;
            }
        }
        return true;
    }

    /**
     * Gives each not-yet-applied direct child the same rejection ratio. Truncation favours
     * acceptance: ratio 0.25 on a child with original 10 gives rejected (int)2.5 = 2 and accepted
     * 8. Each child's applyQuantity repeats this for its own children. Returns true if any child
     * actually changed.
     */
    public final boolean applyRejectionRatioToSubItems(double rejectionRatio) {
        if (hasSubInventory()) {
            boolean somethingChanged = false;
            for (InventoryItem inventoryItem : getSubInventory()) {
                // Children already fully applied keep their quantities even if the parent's ratio
                // changes.
                if (inventoryItem.isFullyApplied()) {
                    continue;
                }
                int originalQty = inventoryItem.getOriginalQuantity();
                int rejectedQty = (int) (originalQty * rejectionRatio);
                int acceptedQuantity = originalQty - rejectedQty;

                if (!inventoryItem.isValidQuantity(acceptedQuantity)) {
                    BringgLog.error("inventory_sub_item_update_error",
                            "trying to apply sub-inventory change by ratio with" +
                                    " invalid calculated acceptedQuantity=" + acceptedQuantity
                                    + " calculated rejectedQty=" + rejectedQty + ", originalQty=" + originalQty + ", rejectionRatio=" + rejectionRatio);
                    continue;
                }

                // Skips applyQuantity when the child already holds these exact values, so
                // unchanged children do not count as a change.
                boolean changed = inventoryItem.getRejectedQuantity() != rejectedQty
                        || inventoryItem.getCurrentQuantity() != acceptedQuantity;
                if (changed) {
                    boolean appliedQuantity = inventoryItem.applyQuantity(acceptedQuantity);
                    if (appliedQuantity) {
                        somethingChanged = true;
                    }
                }
            }
            return somethingChanged;
        } else {
            return false;
        }
    }


    /**
     * Pre-order depth-first walk. It adds each item to the collector and stamps it with its depth,
     * starting from the given level. The receiver is not used; only the delivery argument is
     * walked.
     */
    public final void flattenInto(InventoryItem delivery, List<InventoryItem> inventoryCollector, int level) {
        if (delivery == null) return;

        delivery.level = level;
        inventoryCollector.add(delivery);

        if (delivery.hasSubInventory()) {
            for (InventoryItem inventoryItem : delivery.subInventoriesList) {
                flattenInto(inventoryItem, inventoryCollector, level + 1);
            }
        }
    }

    /**
     * Writes only this item's own row. Children, level, the behaviour flags, origin and
     * done-question ids are not included.
     */
    @NonNull
    public ContentValues serializeToDB() {
        ContentValues values = new ContentValues();
        values.put("id", this.getId());
        values.put("external_id", this.getExternalId());
        values.put("inventory_id", this.getInventoryId());
        values.put("task_id", this.getTaskId());
        values.put("parent_inventory_id", this.getParentInventoryId());
        values.put("name", this.getTitle());
        values.put("quantity", this.getCurrentQuantity());
        values.put("original_quantity", this.getOriginalQuantity());
        values.put("quantity_before_change", this.getQuantityBeforeChange());
        values.put("original_quantity_before_change", this.getOriginalQuantityBeforeChange());
        values.put("waypoint_id", this.getWayPointId());
        values.put("scan_string", this.getScanString());
        values.put("pending", this.isPending());
        values.put("note", this.getNote());
        values.put(PARAM_NAME_COC_TYPE, this.getCOCType());
        values.put("scanned", this.wasScanned());
        values.put("assigned_scan_string", this.getAssignedScanString());
        values.put(PARAM_NAME_REJECTED_QUANTITY, this.getRejectedQuantity());
        values.put(PARAM_NAME_ACTIONS_CONFIGURATION_ID, this.getActionsConfigurationId());
        // Stored as a double after rounding to two decimals.
        values.put("price", this.getPrice().setScale(2, RoundingMode.HALF_UP).doubleValue());
        values.put(PARAM_NAME_IMAGE, this.getImage());
        values.put(PARAM_NAME_WIDTH, this.getWidth());
        values.put(PARAM_NAME_HEIGHT, this.getHeight());
        values.put(PARAM_NAME_LENGTH, this.getLength());
        values.put(PARAM_NAME_GROUP_UUID, this.getGroupUUID());
        values.put(PARAM_NAME_SKU, this.getSku());
        values.put(PARAM_NAME_WEIGHT, this.getWeight());
        return values;
    }

    @Override
    public int getCurrentQuantity() {
        return quantity;
    }

    public int getQuantity() {
        return quantity;
    }

    @Override
    public int getOriginalQuantity() {
        return original_quantity;
    }

    /**
     * Sets quantity and, when there are children and the original is non-zero, gives each child a
     * share. The zero check avoids dividing by zero. Each child's share comes from its parsed
     * original and is truncated: parent 100 of 150, child parsed at 10 gives (int)6.67 = 6.
     * Children apply the same rule to their own children.
     */
    public void setQuantity(int quantity) {
        BringgLog.info(LogTag.INVENTORY_QTY_CHANGE, "applying Quantity change to [" + quantity + "], currentItem=" + this);

        this.quantity = quantity;

        if (hasSubInventory() && getOriginalQuantity() != 0) {
            /*we now have a hierarchy where quantity is defined at the highest level (parent) and original quantity at the lowest (child)
                  * quantity should be distributed among children in comparison to their share of the original quantity of the parent
                  * e.g parent's quantity is 100, parent's original quantity is 150
                                    each child will take as quantity 2/3 of it's original quantity
                  *
                  * */
            float ratio = ((float) this.quantity) / original_quantity;
            for (InventoryItem child : subInventoriesList) {
                child.setQuantity((int) (child.getOriginalQuantityBeforeChange() * ratio));
            }
        }
    }

    public void setOriginalQuantity(int original_quantity) {
        // Logs only a real change, but the children below are rescaled even when the value is the
        // same.
        if (original_quantity != this.original_quantity) {
            BringgLog.info(LogTag.INVENTORY_QTY_CHANGE, "applying OriginalQuantity change to [" + original_quantity + "], currentItem=" + this);
        }
        // The ratio is taken against this item's parsed originalQuantityBeforeChange. Children are
        // scaled from their parsed originalQuantityBeforeChange, so repeated calls do not compound:
        // 150 -> 75 gives ratio 0.5 and a child parsed at 30 gets 15.
        if (hasSubInventory() && this.originalQuantityBeforeChange != 0) {
            //scale each child's original quantity by the ratio of the new to the parsed original quantity
            float ratio = ((float) original_quantity) / this.originalQuantityBeforeChange;
            for (InventoryItem child : subInventoriesList) {
                child.setOriginalQuantity((int) (child.getOriginalQuantityBeforeChange() * ratio));
            }
        }
        this.original_quantity = original_quantity;
    }

    public void setQuantityBeforeChange(int quantityBeforeChange) {
        this.quantityBeforeChange = quantityBeforeChange;
    }

    @NonNull
    @Override
    public List<InventoryItem> getSubInventory() {
        // Returns a read-only snapshot. Callers can loop over it while children are added, but
        // cannot change the tree through it.
        return Collections.unmodifiableList(new ArrayList<InventoryItem>(subInventoriesList));
    }

    public void addSubInventory(@NonNull InventoryItem subInventory) {
        // The child takes this item's edit and approve flags, and so do its own children, before
        // it is added.
        subInventory.setInventoryBehavior(allowedEdit, mustApprove, allowEditOriginalQuantity);
        subInventoriesList.add(subInventory);
    }

    @Override
    public String getTitle() {
        return name;
    }

    /**
     * True after setQuantity alone. It turns false again once applyQuantity or a reset sets the
     * baseline.
     */
    public boolean wasQuantityEdited() {
        return this.quantity != this.quantityBeforeChange;
    }

    @Override
    public boolean isRoot() {
        // Zero, NO_PARENT and any other non-positive parent id all count as root.
        return getParentInventoryId() <= 0;
    }

    @Override
    public boolean belongsToWayPoint() {
        return getWayPointId() != 0;
    }

    @Override
    public boolean isPending() {
        return pending;
    }

    @Override
    public long getTaskId() {
        return task_id;
    }

    @Override
    public long getWayPointId() {
        return way_point_id;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public long getInventoryId() {
        return inventory_id;
    }

    @NonNull
    @Override
    public String getScanString() {
        return scanString;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public long getActionsConfigurationId() {
        return this.actionsConfigurationId;
    }

    @Override
    public boolean hasActions() {
        // Needs a positive original quantity, a configured actions id above zero, and not being
        // fully rejected.
        return this.original_quantity > 0 && !isFullyRejected() && getActionsConfigurationId() > 0;
    }

    public void setAsScanned() {
        this.scanned = true;
    }

    //a scannable item is an item on which it is possible to scan barcode to attach it to the waypoint
    @Override
    public boolean isScannable() {
        return nonEmpty(scanString);
    }

    @Override
    public boolean wasScannedOrHasAssignedScan() {
        return wasScanned() || hasAssignedScan();
    }

    public boolean isPackage() {
        // A waypoint item with no original quantity and no scan string.
        return belongsToWayPoint() && getOriginalQuantity() == 0 && isNullOrEmpty(getScanString());
    }

    @Override
    public boolean wasScanned() {
        return scanned;
    }

    @Override
    public boolean hasSubInventory() {
        return !subInventoriesList.isEmpty();
    }

    public void setCocType(Integer cocType) {
        this.cocType = cocType;
    }

    /**
     * Takes one unit off through applyQuantity, which also moves that unit into rejectedQuantity.
     * Going from 1 to 0 also marks the item unloaded. Returns true whenever the quantity was
     * positive, whatever applyQuantity decided.
     */
    public boolean unload() {
        int cur = getCurrentQuantity();
        if (cur > 0) {
            cur--;
            applyQuantity(cur);
            if (cur == 0) {
                markUnloaded();
            }
            return true;
        }
        return false;
    }

    /**
     * Clears the scanned mark and sets cocType to COC_UNLOAD.
     */
    public void markUnloaded() {
        scanned = false;
        cocType = COC_UNLOAD;
    }

    /**
     * reject(original) becomes applyQuantity(0), which sets rejected to the full original and
     * gives the children ratio 1.0. The explicit zeroing and the recursion then also cover cases
     * applyQuantity refuses, such as an original of 0.
     */
    public void rejectAllInventory() {
        int originalQuantity = getOriginalQuantity();
        reject(originalQuantity);
        setQuantity(0);
        setQuantityBeforeChange(0);
        List<InventoryItem> subInventory = getSubInventory();
        for (InventoryItem inventoryItem : subInventory) {
            inventoryItem.rejectAllInventory();
        }
    }

    /**
     * setQuantity(original) gives ratio 1 to the children. The recursion then sets each child to
     * its own full original and clears its rejection.
     */
    public void acceptAll() {
        int originalQuantity = getOriginalQuantity();
        setQuantity(originalQuantity);
        setQuantityBeforeChange(originalQuantity);
        rejectedQuantity = 0;
        List<InventoryItem> subInventory = getSubInventory();
        for (InventoryItem inventoryItem : subInventory) {
            inventoryItem.acceptAll();
        }
    }

    /**
     * Sets accepted and rejected so they add up to the original. Example: original 10, accepted 7
     * gives rejected 3 and ratio 0.3, which is passed to the children before this item's own
     * fields are written. Returns false for an original of 0, for an accepted value outside
     * 0..original, or when nothing changes.
     */
    public boolean applyQuantity(int acceptedQuantity) {
        int originalQuantity = getOriginalQuantity();

        boolean hasPairItem = originalQuantity != 0;

        if (!hasPairItem) {
            return false;
        }

        if (!isValidQuantity(acceptedQuantity)) {
            BringgLog.error("acceptPartially", "invalid accepted quantity=" + acceptedQuantity +
                    "(original quantity=" + originalQuantity + ")");
            return false;
        }

        int rejectedQty = originalQuantity - acceptedQuantity;

        boolean quantityChanged = getRejectedQuantity() != rejectedQty || getCurrentQuantity() != acceptedQuantity;

        double rejectionRatio = (double) rejectedQty / (double) originalQuantity;
        boolean somethingChanged = applyRejectionRatioToSubItems(rejectionRatio);

        // Nothing is written when neither this item nor any child changed.
        if (!(quantityChanged || somethingChanged)) {
            String oldIgnoredDesc = "ignoring inventory qty change since all quantities are already applied, "
                    + "rejectedQty=" + rejectedQty + ", item=" + this;
            return false;
        }

        // Written directly rather than through setQuantity. The children were already set by ratio
        // above, and setQuantity would share them out again.
        this.quantity = acceptedQuantity;
        this.quantityBeforeChange = acceptedQuantity;
        this.rejectedQuantity = rejectedQty;

        return true;
    }

    /**
     * Resets only the children and their subtrees; this item keeps its own quantities.
     */
    public void resetSubItemQuantities() {
        for (InventoryItem item : getSubInventory()) {
            item.resetAppliedQuantity();
        }
    }

    /**
     * Zeroes accepted, baseline and rejected for the whole subtree. setQuantity(0) already zeroes
     * the children's quantity, and the recursion then clears their baseline and rejection too.
     */
    public void resetAppliedQuantity() {
        setQuantity(0);
        setQuantityBeforeChange(0);
        setRejectedQuantity(0);

        if (hasSubInventory()) {
            for (InventoryItem subItem : getSubInventory()) {
                subItem.resetAppliedQuantity();
            }
        }
    }

    @Override
    public boolean isPartiallyAccepted() {
        // Partial means strictly between 0 and the original, either here or anywhere in the
        // subtree.
        if (getCurrentQuantity() > 0 && getCurrentQuantity() < getOriginalQuantity()) {
            return true;
        }

        for (InventoryItem inventoryItem : getSubInventory()) {
            if (inventoryItem.isPartiallyAccepted()) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when every child is fully applied and the children are a mix. One accepted and one
     * rejected child gives true; all accepted, or all rejected, gives false. A child that is
     * neither counts toward neither total. An item without children gives false.
     */
    @Override
    public boolean allSubInventoriesFullyApplied() {
        if (!hasSubInventory()) {
            return false;
        }

        int fullyRejected = 0;
        int fullyAccepted = 0;

        List<InventoryItem> subInventory = getSubInventory();
        for (InventoryItem inventoryItem : subInventory) {
            if (!inventoryItem.isFullyApplied()) { //none of the sub-items may have remaining qty
                return false;
            }

            if (inventoryItem.isFullyAccepted()) {
                fullyAccepted++;
            } else if (inventoryItem.isFullyRejected()) {
                fullyRejected++;
            }
        }

        //ensure that not all sub-inventoryItems are fully accepted or fully rejected
        if (fullyAccepted >= subInventory.size()) return false;
        //noinspection RedundantIfStatement
        if (fullyRejected >= subInventory.size()) return false;

        return true;
    }

    @Override
    public long getParentInventoryId() {
        return parent_inventory_id;
    }

    @Override
    public int getQuantityBeforeChange() {
        return quantityBeforeChange;
    }

    @Override
    public int getOriginalQuantityBeforeChange() {
        return originalQuantityBeforeChange;
    }

    @NonNull
    @Override
    public String getNote() {
        return note;
    }

    @Nullable
    @Override
    public Integer getCOCType() {
        return cocType;
    }

    @NonNull
    @Override
    public String getSku() {
        return sku;
    }

    @NonNull
    @Override
    public String getExternalId() {
        return externalId;
    }

    /**
     * Falls back to the numeric id when there is no external id.
     */
    public String getExternalIdOrId() {
        if (isNullOrEmpty(externalId)) {
            return String.valueOf(id);
        } else {
            return externalId;
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Calls isFullyApplied, which walks the whole subtree, so logging a large tree costs a
        // full walk.
        return "id=" + id
                + ", pending=" + pending
                + ", scanned=" + scanned
                + ", qty=" + quantity
                + ", originalQty=" + original_quantity
                + ", rejectedQty=" + rejectedQuantity
                + ", externalId=" + externalId
                + ", scanString=" + (TextUtils.isEmpty(scanString) ? "" : scanString)
                + ", parentId=" + (parent_inventory_id != NO_PARENT ? parent_inventory_id : "")
                + ", name=" + name
                + ", taskId=" + task_id
                + ", waypointId=" + way_point_id
                + ", fullyApplied=" + isFullyApplied()
                + ", cocType=" + cocType
                + ", actionConfig=" + actionsConfigurationId
                + ", assignedScan=" + assignedScanString
                + ", note=" + note
                + ", inventoryId=" + inventory_id
                + ", sku=" + sku
                + ", origin=" + origin
                + ", allowEdit=" + allowedEdit
                + ", editOrigQty=" + allowEditOriginalQuantity
                + ", inventoryUuid=" + (TextUtils.isEmpty(groupUUID) ? "" : groupUUID);
    }

    /**
     * Compares quantities, behaviour flags and the whole child set recursively. level, origin,
     * groupUUID and doneQuestionsIds do not take part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InventoryItem that = (InventoryItem) o;

        if (inventory_id != that.inventory_id) return false;
        if (way_point_id != that.way_point_id) return false;
        if (task_id != that.task_id) return false;
        if (parent_inventory_id != that.parent_inventory_id) return false;
        if (!sku.equals(that.sku)) return false;
        if (quantity != that.quantity) return false;
        if (original_quantity != that.original_quantity) return false;
        if (quantityBeforeChange != that.quantityBeforeChange) return false;
        if (originalQuantityBeforeChange != that.originalQuantityBeforeChange)
            return false;
        if (id != that.id) return false;
        if (rejectedQuantity != that.rejectedQuantity) return false;
        if (pending != that.pending) return false;
        if (scanned != that.scanned) return false;
        if (allowedEdit != that.allowedEdit) return false;
        if (mustApprove != that.mustApprove) return false;
        if (allowEditOriginalQuantity != that.allowEditOriginalQuantity) return false;
        if (!getPrice().equals(that.getPrice())) return false;
        if (actionsConfigurationId != that.actionsConfigurationId) return false;
        if (Float.compare(that.width, width) != 0) return false;
        if (Float.compare(that.height, height) != 0) return false;
        if (Float.compare(that.length, length) != 0) return false;
        if (Float.compare(that.weight, weight) != 0) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        //noinspection SimplifiableIfStatement
        if (!externalId.equals(that.externalId)) return false;
        if (!scanString.equals(that.scanString)) return false;
        if (!note.equals(that.note)) return false;
        if (cocType != null ? !cocType.equals(that.cocType) : that.cocType != null)
            return false;
        if (assignedScanString != null ? !assignedScanString.equals(that.assignedScanString) : that.assignedScanString != null)
            return false;
        if (image != null ? !image.equals(that.image) : that.image != null) return false;
        return subInventoriesList.equals(that.subInventoriesList);
    }

    /**
     * Hashing the child set hashes every descendant, so the cost grows with tree size. It changes
     * whenever a quantity changes.
     */
    @Override
    public int hashCode() {
        int result = (int) (inventory_id ^ (inventory_id >>> 32));
        result = 31 * result + (int) (way_point_id ^ (way_point_id >>> 32));
        result = 31 * result + (int) (task_id ^ (task_id >>> 32));
        result = 31 * result + (int) (parent_inventory_id ^ (parent_inventory_id >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + quantity;
        result = 31 * result + original_quantity;
        result = 31 * result + quantityBeforeChange;
        result = 31 * result + originalQuantityBeforeChange;
        result = 31 * result + externalId.hashCode();
        result = 31 * result + (int) (id ^ (id >>> 32));
        result = 31 * result + rejectedQuantity;
        result = 31 * result + (pending ? 1 : 0);
        result = 31 * result + scanString.hashCode();
        result = 31 * result + (scanned ? 1 : 0);
        result = 31 * result + (allowedEdit ? 1 : 0);
        result = 31 * result + (mustApprove ? 1 : 0);
        result = 31 * result + (allowEditOriginalQuantity ? 1 : 0);
        result = 31 * result + getPrice().hashCode();
        result = 31 * result + note.hashCode();
        result = 31 * result + subInventoriesList.hashCode();
        result = 31 * result + (cocType != null ? cocType.hashCode() : 0);
        result = 31 * result + (assignedScanString != null ? assignedScanString.hashCode() : 0);
        result = 31 * result + (int) (actionsConfigurationId ^ (actionsConfigurationId >>> 32));
        result = 31 * result + (image != null ? image.hashCode() : 0);
        result = 31 * result + (sku != null ? sku.hashCode() : 0);
        result = 31 * result + (width != NO_DIMENSION ? Float.floatToIntBits(width) : 0);
        result = 31 * result + (height != NO_DIMENSION ? Float.floatToIntBits(height) : 0);
        result = 31 * result + (length != NO_DIMENSION ? Float.floatToIntBits(length) : 0);
        result = 31 * result + (weight != NO_DIMENSION ? Float.floatToIntBits(length) : 0);
        return result;
    }

    /**
     * Orders by id alone, so two items with the same id compare as 0 even when equals returns
     * false.
     */
    @Override
    public int compareTo(@NonNull InventoryItem another) {
        //ascending order according to id
        return id < another.id ? -1 : (id == another.id ? 0 : 1);
    }

    @Nullable
    @Override
    public String getAssignedScanString() {
        return assignedScanString;
    }

    public void setAssignedScanString(@Nullable String assignedScanString) {
        this.assignedScanString = assignedScanString;
    }

    /**
     * True only for a non-empty assigned scan.
     */
    @Override
    public boolean hasAssignedScan() {
        return nonEmpty(getAssignedScanString());
    }

    @Override
    public int getRejectedQuantity() {
        return this.rejectedQuantity;
    }

    @VisibleForTesting
    public void setRejectedQuantity(int rejectedQuantity) {
        this.rejectedQuantity = rejectedQuantity;
    }

    @Override
    public int getTargetQuantity() {
        // Example: original 10 with 3 rejected gives a target of 7.
        return getOriginalQuantity() - getRejectedQuantity();
    }

    @Override
    public int getRemainingQuantity() {
        // Clamped at zero, so accepting more than the target never gives a negative remainder.
        return Math.max(getTargetQuantity() - getCurrentQuantity(), 0);
    }

    /**
     * An item with a parent id other than 0 and NO_PARENT, or one with no children, is flattened
     * by plain recursion without stamping levels. A root with children goes through flattenInto,
     * which stamps levels from 0. Both give the item first, then its children in pre-order.
     */
    @NonNull
    @Override
    public List<InventoryItem> flatten() {

        if ((this.parent_inventory_id != 0
                && this.parent_inventory_id != NO_PARENT)
                || !hasSubInventory()) {
            List<InventoryItem> flat = new LinkedList<InventoryItem>();
            flat.add(this);
            for (InventoryItem subItem : subInventoriesList) {
                List<InventoryItem> subItemFlat = subItem.flatten();
                flat.addAll(subItemFlat);
            }
            return flat;
        } else {
            List<InventoryItem> flat = new LinkedList<InventoryItem>();
            flattenInto(this, flat, 0);
            return flat;
        }
    }

    public boolean isEditingAllowed() {
        return allowedEdit;
    }


    /**
     * Returns false when the id was already recorded.
     */
    public boolean markQuestionAsDone(long actionId) {
        return doneQuestionsIds.add(actionId);
    }

    @Override
    public boolean isQuestionDone(long actionId) {
        return doneQuestionsIds.contains(actionId);
    }

    @NonNull
    @Override
    public Set<Long> getDoneQuestionIds() {
        // Returns the live set, so callers that add to it change this item.
        return doneQuestionsIds;
    }

    /**
     * Turns a rejected amount into an accepted one: original 10 rejecting 4 calls
     * applyQuantity(6). Rejecting more than the original gives a negative accepted value, which
     * applyQuantity logs and ignores.
     */
    public void reject(int rejectedQuantity) {
        BringgLog.info(LogTag.INVENTORY_QTY_CHANGE, "applying rejectedQuantity change to [" + rejectedQuantity + "], currentItem=" + this);

        applyQuantity(getOriginalQuantity() - rejectedQuantity);

    }

    /**
     * Passing this same instance returns false at once. Otherwise non-quantity fields are merged,
     * and if any of current, rejected or original differs, all three are copied. setQuantity runs
     * before setOriginalQuantity, so children are first scaled against the old original and then
     * have their originals rescaled.
     */
    public boolean updateFrom(@NonNull Inventory updatedInventoryItem) {
        if (updatedInventoryItem != this) {
            boolean somethingChanged = updateFields(updatedInventoryItem);
            boolean quantityChanged = updatedInventoryItem.getCurrentQuantity() != this.getCurrentQuantity()
                    || updatedInventoryItem.getRejectedQuantity() != this.getRejectedQuantity()
                    || updatedInventoryItem.getOriginalQuantity() != this.getOriginalQuantity();

            if (quantityChanged) {
                int currentQuantity = updatedInventoryItem.getCurrentQuantity();
                this.setQuantity(currentQuantity);
                this.setQuantityBeforeChange(currentQuantity);
                this.setRejectedQuantity(updatedInventoryItem.getRejectedQuantity());
                this.setOriginalQuantity(updatedInventoryItem.getOriginalQuantity());
                somethingChanged = true;
            }

            return somethingChanged;
        } else {
            return false;
        }
    }

    /**
     * Copies only values that carry content: non-empty strings, non-null coc type and price,
     * positive dimensions, a true scanned flag. An update can therefore set or change a field but
     * never blank it, and scanned never goes back to false. Returns whether anything was written.
     */
    public boolean updateFields(@NonNull Inventory updatedInventoryItem) {
        boolean somethingChanged = false;
        String tempString;
        if (nonEmpty(tempString = updatedInventoryItem.getTitle()) && !tempString.equals(this.name)) {
            this.name = tempString;
            somethingChanged = true;
        }

        if (nonEmpty(tempString = updatedInventoryItem.getScanString()) && !tempString.equals(this.scanString)) {
            this.scanString = tempString;
            somethingChanged = true;
        }

        if (nonEmpty(tempString = updatedInventoryItem.getAssignedScanString()) && !tempString.equals(this.assignedScanString)) {
            this.assignedScanString = tempString;
            somethingChanged = true;
        }

        if (nonEmpty(tempString = updatedInventoryItem.getNote()) && !tempString.equals(this.note)) {
            this.note = tempString;
            somethingChanged = true;
        }

        Integer tempInteger;
        if ((tempInteger = updatedInventoryItem.getCOCType()) != null && !tempInteger.equals(this.cocType)) {
            this.cocType = tempInteger;
            somethingChanged = true;
        }

        if (updatedInventoryItem.wasScanned() && !wasScanned()) {
            this.scanned = true;
            somethingChanged = true;
        }

        // Merges by union. It reports a change whenever the two sets differ, even if the local set
        // already holds every incoming id.
        if (!this.doneQuestionsIds.equals(updatedInventoryItem.getDoneQuestionIds())) {
            this.doneQuestionsIds.addAll(updatedInventoryItem.getDoneQuestionIds());
            somethingChanged = true;
        }

        float tempFloat;
        if ((tempFloat = (updatedInventoryItem.getWeight())) > NO_DIMENSION && tempFloat != this.weight) {
            this.weight = tempFloat;
            somethingChanged = true;
        }

        if ((tempFloat = (updatedInventoryItem.getWidth())) > NO_DIMENSION && tempFloat != this.width) {
            this.width = tempFloat;
            somethingChanged = true;
        }

        if ((tempFloat = (updatedInventoryItem.getHeight())) > NO_DIMENSION && tempFloat != this.height) {
            this.height = tempFloat;
            somethingChanged = true;
        }

        if ((tempFloat = (updatedInventoryItem.getLength())) > NO_DIMENSION && tempFloat != this.length) {
            this.length = tempFloat;
            somethingChanged = true;
        }

        if (nonEmpty(tempString = updatedInventoryItem.getSku()) && !tempString.equals(this.sku)) {
            this.sku = tempString;
            somethingChanged = true;
        }

        BigDecimal tempBigDecimal;
        // A zero price in the update counts as no price and is ignored. Comparison uses compareTo,
        // so 2.5 and 2.50 are treated as equal.
        if ((tempBigDecimal = updatedInventoryItem.getPrice()) != null && tempBigDecimal.compareTo(NO_PRICE) != 0 && tempBigDecimal.compareTo(this.price) != 0) {
            this.price = tempBigDecimal;
            somethingChanged = true;
        }

        return somethingChanged;
    }

    /**
     * True for a non-pending item whose original and current quantities are both zero, with every
     * child matching too. A pending item never matches.
     */
    @Override
    public boolean isDropOffInventoryRejectedByPickupItem() {
        if (isPending()) {
            return false;
        }

        if (hasSubInventory()) {
            Set<InventoryItem> subInventoryList = subInventoriesList;
            for (InventoryItem inventoryItem : subInventoryList) {
                if (!inventoryItem.isDropOffInventoryRejectedByPickupItem()) {
                    return false;
                }
            }
        }

        return getOriginalQuantity() == 0 && getCurrentQuantity() == 0;
    }

    /**
     * Zeroes all four quantities across the whole subtree. For non-pending items this makes
     * isDropOffInventoryRejectedByPickupItem return true.
     */
    public void markAsRejectedDropOffInventory() {
        setQuantity(0);
        setQuantityBeforeChange(0);
        setOriginalQuantity(0);
        setRejectedQuantity(0);

        if (hasSubInventory()) {
            Set<InventoryItem> subInventoryList = subInventoriesList;
            for (InventoryItem inventoryItem : subInventoryList) {
                inventoryItem.markAsRejectedDropOffInventory();
            }
        }
    }

    @NonNull
    @Override
    public BigDecimal getPrice() {
        return price;
    }

    @VisibleForTesting
    public void setPrice(@NonNull BigDecimal price) {
        // Rounded to two decimals so hasPrice and equals behave as they do for parsed prices.
        this.price = price.setScale(2, RoundingMode.HALF_UP);
    }

    public boolean hasPrice() {
        return !getPrice().equals(NO_PRICE);
    }

    @Override
    public boolean hasGroupUUID() {
        return !TextUtils.isEmpty(groupUUID);
    }

    @NonNull
    @Override
    public BigDecimal getCost() {
        // Price times target quantity: 2.50 with a target of 7 gives 17.50.
        return getPrice()
                .multiply(BigDecimal.valueOf(getTargetQuantity()))
                .setScale(2, RoundingMode.HALF_UP);
    }

    @Nullable
    @Override
    public String getImage() {
        return image;
    }

    @Override
    public boolean hasImage() {
        // Validity is decided by Utils.isValidUrl.
        return Utils.isValidUrl(getImage());
    }

    @Override
    public int getSubItemsCount() {
        return subInventoriesList.size();
    }

    @Override
    public int getRemainingSubItemsCount() {
        // Counts direct children only, skipping those that are fully rejected.
        int subItemsCount = 0;

        for (InventoryItem inventoryItem : getSubInventory()) {
            if (!inventoryItem.isFullyRejected()) {
                subItemsCount++;
            }
        }

        return subItemsCount;
    }


    @Override
    public boolean mustApprove() {
        return mustApprove;
    }

    public boolean isAllowEditOriginalQuantity() {
        return allowEditOriginalQuantity;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }

    @Override
    public float getLength() {
        return length;
    }

    @NonNull
    @Override
    public String getGroupUUID() {
        return groupUUID;
    }

    public boolean hasWidth() {
        return this.width > 0;
    }

    public boolean hasHeight() {
        return this.height > 0;
    }

    public boolean hasLength() {
        return this.length > 0;
    }

    public boolean hasSomeDimension() {
        return hasWidth() || hasHeight() || hasLength();
    }

    @Override
    public float getWeight() {
        return this.weight;
    }

    public boolean hasWeight() {
        return this.weight > 0;
    }

    @NonNull
    @Override
    public BigDecimal getPricingOnRejection() {
        // For a leaf, price times rejected quantity: 2.50 with 3 rejected gives 7.50. A leaf
        // without a price gives NO_PRICE. For a parent, the children's rejection totals are added
        // up and multiplied by this item's own rejected quantity. The parent's price is not used,
        // and the result is not rounded.
        if (!hasSubInventory()) {
            if (!hasPrice()) return NO_PRICE;
            return this.getPrice().multiply(BigDecimal.valueOf(getRejectedQuantity()));
        } else {
            BigDecimal result = BigDecimal.ZERO;
            for (InventoryItem subInventory : getSubInventory()) {
                result = result.add(subInventory.getPricingOnRejection());
            }
            return result.multiply(BigDecimal.valueOf(getRejectedQuantity()));
        }
    }

    public boolean isValidQuantity(int quantity) {
        // The accepted range is 0 to the original quantity inclusive, so an item with original 0
        // accepts only 0.
        return quantity >= 0 && quantity <= getOriginalQuantity();
    }

    /**
     * Applies the flags to this item and its whole subtree.
     */
    public void setInventoryBehavior(boolean allowEdit, boolean mustApprove, boolean allowEditOriginalQuantity) {
        allowedEdit = allowEdit;
        this.mustApprove = mustApprove;
        this.allowEditOriginalQuantity = allowEditOriginalQuantity;
        for (InventoryItem subInventory : subInventoriesList) {
            subInventory.setInventoryBehavior(allowEdit, mustApprove, allowEditOriginalQuantity);
        }
    }

    /**
     * Unlike setInventoryBehavior, this and setAllowEdit change only this item, not its children.
     */
    public void setMustApprove(boolean mustApprove) {
        this.mustApprove = mustApprove;
    }

    public void setAllowEdit(boolean allowEdit) {
        this.allowedEdit = allowEdit;
    }

    @Override
    public boolean hasRemainingQty() {
        return !isFullyApplied();
    }

    @Override
    public boolean isFullyApplied() {
        // A parent is judged only by its children, and its own quantity is ignored. For a leaf:
        // original 10, rejected 3 and quantity 7 counts as applied. A leaf with original 0 is
        // always applied.
        if (hasSubInventory()) {
            List<InventoryItem> subInventory = getSubInventory();
            for (Inventory item : subInventory) {
                if (!item.isFullyApplied()) {
                    return false;
                }
            }

            return true;
        }
        return this.quantity >= getTargetQuantity();
    }

    @Override
    public boolean isFullyAccepted() {
        // A zeroed drop-off item is never fully accepted. A parent needs every child fully
        // accepted; a leaf needs quantity to reach the original.
        if (isDropOffInventoryRejectedByPickupItem()) {
            return false;
        }

        if (hasSubInventory()) {
            List<InventoryItem> subInventory = getSubInventory();
            for (Inventory item : subInventory) {
                if (!item.isFullyAccepted()) {
                    return false;
                }
            }

            return true;
        }

        return this.quantity >= getOriginalQuantity();
    }

    @Override
    public boolean isFullyRejected() {
        if (isDropOffInventoryRejectedByPickupItem()) {
            return false;
        }


        if (hasSubInventory()) {
            List<InventoryItem> subInventory = getSubInventory();
            for (Inventory item : subInventory) {
                if (!item.isFullyRejected()) {
                    return false;
                }
            }

            return true;
        }

        // A leaf needs a positive rejection equal to its original, so a leaf with original 0 is
        // never fully rejected.
        return rejectedQuantity > 0 && rejectedQuantity == getOriginalQuantity();
    }

    @Override
    public boolean hasAnyAppliedQty() {
        // True if any item in the subtree has both a positive original and a positive current
        // quantity.
        if (hasSubInventory()) {
            List<InventoryItem> subInventory = getSubInventory();
            for (InventoryItem item : subInventory) {
                if (item.hasAnyAppliedQty()) {
                    return true;
                }
            }
        }

        return getOriginalQuantity() > 0 && getCurrentQuantity() > 0;
    }

    /**
     * Looks at direct children only. Zeroed drop-off children are skipped even though they would
     * count as applied.
     */
    public boolean hasAppliedSubItems() {
        if (hasSubInventory()) {
            List<InventoryItem> subInventory = getSubInventory();
            for (InventoryItem item : subInventory) {
                if (!item.isDropOffInventoryRejectedByPickupItem() && item.isFullyApplied()) {
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * Leaves decide, and a parent is true only when all its children are. A zeroed drop-off leaf
     * counts as applied.
     */
    public boolean allQtyApplied() {
        if (hasSubInventory()) {
            List<InventoryItem> subInventory = getSubInventory();
            for (InventoryItem item : subInventory) {
                if (!item.allQtyApplied()) {
                    return false;
                }
            }

            return true;
        }

        return isDropOffInventoryRejectedByPickupItem() || isFullyApplied() || isFullyRejected();
    }

    /**
     * Excludes items that are fully rejected or zeroed by pickup.
     */
    public boolean isValidForActions() {
        return !(isFullyRejected() || isDropOffInventoryRejectedByPickupItem());
    }
}
